package io.wellazo.gateway.router.util;

import io.wellazo.core.exception.SystemException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;

/**
 * 网关路由工具类
 */
public class RouterUtils {

    /**
     * 获取请去方式
     */
    public static HttpMethod getMehtod(HttpServletRequest request){
        // Lowercased so the checks below match whatever case the client sent, e.g. "Get" or "GET"
        // both map to GET.
        String metnod = request.getMethod().toLowerCase();

        if ("get".equals(metnod)){
            return HttpMethod.GET;
        }
        if ("post".equals(metnod)){
            return HttpMethod.POST;
        }
        if ("head".equals(metnod)){
            return HttpMethod.HEAD;
        }
        if ("put".equals(metnod)){
            return HttpMethod.PUT;
        }
        if ("patch".equals(metnod)){
            return HttpMethod.PATCH;
        }
        if ("delete".equals(metnod)){
            return HttpMethod.DELETE;
        }
        if ("options".equals(metnod)){
            return HttpMethod.OPTIONS;
        }
        if ("trace".equals(metnod)){
            return HttpMethod.TRACE;
        }
        // Any other method, such as CONNECT, is rejected here, and the message shows the
        // lowercased name.
        throw new SystemException("not support http method type:"+metnod);
    }
}
