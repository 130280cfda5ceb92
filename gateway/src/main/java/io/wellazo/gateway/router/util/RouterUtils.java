/*
 * Converts the method name of a servlet request into Spring's HttpMethod constant, matching
 * case-insensitively and rejecting anything outside the eight listed methods.
 */
package io.wellazo.gateway.router.util;

import io.wellazo.core.exception.SystemException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;

/**
 * 网关路由工具类
 */
public class RouterUtils {

    /**
     * 获取请求方式
     */
    public static HttpMethod getMethod(HttpServletRequest request){
        // Lowercasing lets "GET", "Get" and "get" all match the literals below.
        String method = request.getMethod().toLowerCase();

        if ("get".equals(method)){
            return HttpMethod.GET;
        }
        if ("post".equals(method)){
            return HttpMethod.POST;
        }
        if ("head".equals(method)){
            return HttpMethod.HEAD;
        }
        if ("put".equals(method)){
            return HttpMethod.PUT;
        }
        if ("patch".equals(method)){
            return HttpMethod.PATCH;
        }
        if ("delete".equals(method)){
            return HttpMethod.DELETE;
        }
        if ("options".equals(method)){
            return HttpMethod.OPTIONS;
        }
        if ("trace".equals(method)){
            return HttpMethod.TRACE;
        }
        // Any other name, such as "connect", ends here with a SystemException carrying the
        // lowercased name.
        throw new SystemException("not support http method type:"+method);
    }
}
