package com.belribex.anycam.entity;

/**
 * Answer of bind.php and getBindInfo.php: code "0" is success; data.binded "true" once the account
 * is bound, data.isBind the account state ("1".."5"), data.retcode "3" when the account is taken.
 */
public class BindingResult {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String binded;
        private String msg;
        private String isBind;
        private String retcode;

        public String getBinded() {
            return binded;
        }

        public String getMsg() {
            return msg;
        }

        public String getIsBind() {
            return isBind;
        }

        public String getRetcode() {
            return retcode;
        }
    }
}
