/*
 * Decides whether a request URI matches the gateway's routes and, if so, forwards it to a backend
 * chosen by the request's content type. isNeedDispatch must return true before handle is called,
 * because getDispatchUrl returns null when nothing matches and handle passes that value on. Exact
 * routes are checked before prefix routes, and the forwarding address is the backend base joined
 * to the full request URI.
 */
package io.wellazo.gateway.router;

import io.wellazo.core.exception.SystemException;
import io.wellazo.gateway.router.config.RouterConfig;
import io.wellazo.gateway.router.config.RouterItem;
import io.wellazo.gateway.router.dispatch.RouteDispatchForFormData;
import io.wellazo.gateway.router.dispatch.RouteDispatchForFormUrl;
import io.wellazo.gateway.router.dispatch.RouteDispatchForJson;
import io.wellazo.gateway.router.dispatch.RouteDispatchForUpload;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 路由处理
 * 接受请求，检查是否在路由配置中，如果在就进行dispatch
 */
public class Router {

    private static Logger logger = LoggerFactory.getLogger(Router.class);

    /**
     * Null until setRouterConfig is called; while it is null, isNeedDispatch reports no match.
     */
    RouterConfig routerConfig;

    //form_urlencoded 提交
    RouteDispatchForFormUrl routeDispatchForFormUrl = new RouteDispatchForFormUrl();

    RouteDispatchForFormData routeDispatchForFormData = new RouteDispatchForFormData();

    RouteDispatchForJson routeDispatchForJson = new RouteDispatchForJson();

    RouteDispatchForUpload routeDispatchForUpload = new RouteDispatchForUpload();


    public Router setRouterConfig(RouterConfig routerConfig) {
        this.routerConfig = routerConfig;
        return this;
    }

    public RouterConfig getRouterConfig() {
        return routerConfig;
    }

    public void handle(HttpServletRequest request, HttpServletResponse response){

        String dispatchUrl = getDispatchUrl(request, response);

        String contentType = request.getContentType();
        // Without this default, a request with no Content-Type would fail the test below; instead
        // it reaches the URL-encoded dispatcher.
        if(contentType==null){
            contentType = "application/x-www-form-urlencoded";
        }

        // Matching is a case-insensitive substring test in this order, so parameters are
        // tolerated: "Application/JSON; charset=UTF-8" reaches the JSON branch and
        // "multipart/form-data; boundary=x" reaches the form-data one.
        if(contentType.toLowerCase().contains("application/x-www-form-urlencoded")){
            //表单提交，数据在请求参数中，或者可能在post的body中
            routeDispatchForFormUrl.dispatch(request, response, dispatchUrl);

        }else if(contentType.toLowerCase().contains("multipart/form-data")){
            //上传
            routeDispatchForFormData.dispatch(request, response, dispatchUrl);
        }else if(contentType.toLowerCase().contains("application/json")){
            //json提交，数据在post的body中
            routeDispatchForJson.dispatch(request, response, dispatchUrl);
        }else{
            // Any other type, such as text/plain, fails the request with an unchecked exception.
            throw new SystemException("unsupport request contentType:" + contentType);
        }
    }



    /**
     * Returns at the first exact or prefix hit. Prefix matching is a plain startsWith, so a prefix
     * "/api" also matches "/apiv2/x".
     */
    public boolean isNeedDispatch(HttpServletRequest request, HttpServletResponse response){
        if(routerConfig == null){
            return false;
        }
        String url = request.getRequestURI();
        List<RouterItem> routers = routerConfig.getRouterItems();

        List<RouterItem> preRouters = routerConfig.getPreRouterItems();

        if(CollectionUtils.isEmpty(routers) && CollectionUtils.isEmpty(preRouters)){
            return false;
        }

        for(RouterItem router:routers){
            if(url.equals(router.getUrl())){
                return true;
            }
        }

        for(RouterItem preRouter:preRouters){
            if(url.startsWith(preRouter.getUrl())){
                return true;
            }
        }

        return false;
    }

    String getDispatchUrl(HttpServletRequest request, HttpServletResponse response){
        String url = request.getRequestURI();
        List<RouterItem> routers = routerConfig.getRouterItems();
        List<RouterItem> preRouters = routerConfig.getPreRouterItems();

        String target = null;
        for(RouterItem router:routers){
            if(url.equals(router.getUrl())){
                target = router.getTarget();
            }
        }
        //精确路由优先于前缀路由
        if(target!=null){
            return target.concat(url);
        }

        for(RouterItem preRouter:preRouters){
            if(url.startsWith(preRouter.getUrl())){
                target = preRouter.getTarget();
            }
        }

        if(target!=null){
            return target.concat(url);
        }
        return null;
    }

    public void destroy() {

    }
}
