/*
 * Stateless helper with one static method that builds Spring headers from an incoming servlet
 * request.
 */
package io.wellazo.gateway.router.util;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;

/**
 * 请求头构建
 */
public class HeaderBuilders {

    /**
     * copy请求的所有请求头及其全部取值
     */
    public static HttpHeaders buildRequestHeaders(HttpServletRequest request){
        HttpHeaders headers = new HttpHeaders();
        Enumeration<String> names = request.getHeaderNames();
        while(names.hasMoreElements()){
            String name = names.nextElement();
            // addAll keeps every value of a repeated header; names are matched ignoring case, so
            // ones differing only in case merge.
            headers.addAll(name, Collections.list(request.getHeaders(name)));
        }
        return headers;
    }
}
