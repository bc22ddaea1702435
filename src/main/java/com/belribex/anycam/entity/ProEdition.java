package com.belribex.anycam.entity;

/**
 * Answer of getProEdition.php: the pro edition's price (and the price before the discount, empty
 * when there is none) and which pay methods are offered.
 */
public class ProEdition {
    private String code;
    private String msg;
    private ProEditionData data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public ProEditionData getData() {
        return data;
    }

    public static class ProEditionData {
        private String price;
        private String originPrice;
        private PaySwitch paySwitch;

        public String getPrice() {
            return price;
        }

        public String getOriginPrice() {
            return originPrice;
        }

        public PaySwitch getPaySwitch() {
            return paySwitch;
        }
    }

    /** The pay methods the server offers. */
    public static class PaySwitch {
        private boolean wechatPay;
        private boolean qqPay;
        private boolean alipay;

        public boolean isWechatPay() {
            return wechatPay;
        }

        public boolean isQqPay() {
            return qqPay;
        }

        public boolean isAlipay() {
            return alipay;
        }
    }
}
