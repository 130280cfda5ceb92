/*
 * Forwards URL-encoded form requests: every request parameter is sent as a form body and again in
 * the query string of the target URL. Headers are copied from the incoming request and the method
 * comes from RouterUtils.getMethod. The backend's status, content type and body are written back,
 * and any failure is wrapped in SystemException.
 */
package io.wellazo.gateway.router.dispatch;

import com.alibaba.fastjson.JSON;

import io.wellazo.core.context.BeanFactoryContext;
import io.wellazo.core.exception.SystemException;
import io.wellazo.gateway.router.util.HeaderBuilders;
import io.wellazo.gateway.router.util.RouterUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * 表单请求转发
 * 请求参数同时拼接到转发地址的查询串和请求体中
 */
public class RouteDispatchForFormUrl {

    private static Logger logger = LoggerFactory.getLogger(RouteDispatchForFormUrl.class);


    public RestTemplate getRestTemplate(){
        return BeanFactoryContext.getBeanFactory().getBean(RestTemplate.class);
    }

    /**
     * 转发
     * @param request
     * @param response
     * @param dispatchUrl
     */
    public void dispatch(HttpServletRequest request, HttpServletResponse response, String dispatchUrl){
        try{
            // The body entity carries the raw parameter values; the query built below carries
            // percent-encoded copies.
            HttpEntity<MultiValueMap<String, String>> requestEntity = buildRequestEntityForFormUrl(request, dispatchUrl);

            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            // For a form POST the servlet container includes body fields in this map, so fields
            // posted in the body also appear in the query.
            Map<String,String[]> parameterMap = request.getParameterMap();
            for(Map.Entry<String, String[]> entry: parameterMap.entrySet()){
                String key = entry.getKey();
                String[] values = entry.getValue();
                for(String value: values){
                    // Names and values are encoded with UTF-8 before building: "a b&c" becomes
                    // "a%20b%26c", so reserved characters cannot split or end a pair.
                    params.add(UriUtils.encode(key, StandardCharsets.UTF_8), UriUtils.encode(value, StandardCharsets.UTF_8));
                }
            }
            // build(true) declares the components already encoded, so the values above are not
            // encoded a second time. fromHttpUrl rejects a URL that is not http or https with
            // IllegalArgumentException, which the catch below wraps.
            URI requestUrl = UriComponentsBuilder.fromHttpUrl(dispatchUrl).queryParams(params).build(true).toUri();

            HttpMethod httpMethod = RouterUtils.getMethod(request);

            ResponseEntity<byte[]> responseEntity= getRestTemplate().exchange(requestUrl, httpMethod, requestEntity, byte[].class);

            HttpHeaders httpHeaders = responseEntity.getHeaders();

            response.setStatus(responseEntity.getStatusCodeValue());
            if (httpHeaders.getContentType() != null) {
                response.setContentType(httpHeaders.getContentType().toString());
            }

            if (responseEntity.hasBody()) {
                // Status and content type must be set before the body is written, because writing
                // commits the response.
                ServletOutputStream outputStream = response.getOutputStream();
                outputStream.write(responseEntity.getBody());
                outputStream.flush();
            }
        }catch (Exception e){

            throw new SystemException(e);
        }
    }


    void output(HttpServletResponse response){
        Map data = new HashMap();
        data.put("name", "jack");
        String rel = JSON.toJSONString(data);
        try{
            response.getWriter().println(rel);
        }catch (IOException e){
            throw new SystemException(e);
        }
    }

    /**
     * 构建转发请求
     * @param request
     * @param url
     * @return
     */
    HttpEntity<MultiValueMap<String, String>> buildRequestEntityForFormUrl(HttpServletRequest request, String url) throws URISyntaxException, IOException {
        //copy请求头
        HttpHeaders headers = HeaderBuilders.buildRequestHeaders(request);

        //请求参数
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // Repeated names keep every value in order, e.g. "id=1&id=2" gives id→[1, 2].
        Map<String,String[]> parameterMap = request.getParameterMap();
        for(Map.Entry<String, String[]> entry: parameterMap.entrySet()){
            String key = entry.getKey();
            String[] values = entry.getValue();
            for(String value: values){
                params.add(key, value);
            }
        }

        return new HttpEntity(params, headers);
    }


}
