/*
 * Servlet entry point of the gateway: every HTTP request first passes through each registered
 * pre-routing hook in insertion order, then the Router decides whether to forward it to a
 * configured backend or let the rest of the servlet chain handle it. The Router and the hook list
 * are set with chained setters before the filter serves requests; with the default Router, whose
 * config is null, nothing is forwarded.
 */
package io.wellazo.gateway;

import io.wellazo.gateway.router.Router;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayFilter implements Filter {

    public final static Logger logger = LoggerFactory.getLogger(GatewayFilter.class);

    Router router = new Router();

    /**
     * Live list: getFilters returns this list itself, so callers can add hooks to it directly.
     */
    List<io.wellazo.gateway.filter.Filter> filters = new ArrayList<>();

    public GatewayFilter setRouter(Router router) {
        this.router = router;
        return this;
    }

    public List<io.wellazo.gateway.filter.Filter> getFilters() {
        return filters;
    }

    public GatewayFilter addFilter(io.wellazo.gateway.filter.Filter filter){
        filters.add(filter);
        return this;
    }

    public GatewayFilter addFilters(List<io.wellazo.gateway.filter.Filter> filters){
        this.filters.addAll(filters);
        return this;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        // These casts assume an HTTP container; any other request type fails here with
        // ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse)servletResponse;

        List<io.wellazo.gateway.filter.Filter> filterList = getFilters();
        for(io.wellazo.gateway.filter.Filter handler: filterList){
            handler.handle(httpRequest, httpResponse);
        }

        boolean isNeedDispatch = router.isNeedDispatch(httpRequest, httpResponse);

        // Forwarded requests end here and never reach the downstream chain.
        if(isNeedDispatch) {
            router.handle(httpRequest, httpResponse);
        }else{
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }


    @Override
    public void destroy() {

    }


}
