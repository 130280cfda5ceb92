/*
 * Both values are set only by the constructor and never change; null is stored as given.
 */
package io.wellazo.gateway.router.config;

/**
 * 路由项：请求地址（或前缀）与转发目标
 */
public class RouterItem {

    private String url;

    private String target;

    public RouterItem(String url, String target) {
        this.url = url;
        this.target = target;
    }

    public String getUrl() {
        return url;
    }

    public String getTarget() {
        return target;
    }
}
