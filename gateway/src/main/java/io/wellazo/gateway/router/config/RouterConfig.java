/*
 * Holds the routing table as two mutable lists of RouterItem: exact-match URLs and prefix URLs,
 * which Router scans to decide whether and where to forward. route and preRoute append through the
 * getters, so they add to whatever list a setter last installed.
 */
package io.wellazo.gateway.router.config;

import java.util.ArrayList;
import java.util.List;

public class RouterConfig {

    private List<RouterItem> routerItems = new ArrayList<RouterItem>();

    private List<RouterItem> preRouterItems = new ArrayList<RouterItem>();

    public List<RouterItem> getRouterItems() {
        return routerItems;
    }

    public void setRouterItems(List<RouterItem> routerItems) {
        this.routerItems = routerItems;
    }

    public void route(RouterItem router){
        getRouterItems().add(router);
    }

    public void preRoute(RouterItem router){
        getPreRouterItems().add(router);
    }


    public List<RouterItem> getPreRouterItems() {
        return preRouterItems;
    }

    public void setPreRouterItems(List<RouterItem> preRouterItems) {
        this.preRouterItems = preRouterItems;
    }
}
