/*
 * Creates a Router already wired to the given RouterConfig in one call.
 */
package io.wellazo.gateway.router;

import io.wellazo.gateway.router.config.RouterConfig;

public class RouterBuilder {

    public static Router newRouter(RouterConfig routerConfig){
        return new Router().setRouterConfig(routerConfig);
    }

}
