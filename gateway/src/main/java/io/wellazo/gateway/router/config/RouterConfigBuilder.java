/*
 * Fluent builder kept in static state: one shared instance and one shared RouterConfig that every
 * route and preRoute call appends to, with one RouterItem per URL and all of them using the same
 * target. get returns that shared config itself.
 */
package io.wellazo.gateway.router.config;

public class RouterConfigBuilder {

    private static RouterConfigBuilder instance = new RouterConfigBuilder();

    public static RouterConfig routerConfig = new RouterConfig();

    public static RouterConfigBuilder instance(){
        return instance;
    }

    public RouterConfigBuilder route(String[] urls, String target){
        for(String url: urls){
            routerConfig.route(new RouterItem(url, target));
        }
        return instance;
    }

    public RouterConfigBuilder preRoute(String[] urls, String target){
        for(String url: urls){
            routerConfig.preRoute(new RouterItem(url, target));
        }
        return instance;
    }

    public RouterConfig get(){
        return routerConfig;
    }

}
