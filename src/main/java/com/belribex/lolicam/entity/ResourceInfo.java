package com.belribex.lolicam.entity;

/**
 * Reply of checkResourceStatus.php: {"data":{"enabled":"1"}}; "1" means the resource may still be used.
 */
public class ResourceInfo {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String enabled;

        public String getEnabled() {
            return enabled;
        }
    }
}
