/*
 * Forwards a request as form fields: it copies the incoming headers and every request parameter
 * into an entity, sends it with the RestTemplate bean to the dispatch URL using the request's
 * method, then copies the backend's status, content type and body back to the client. Other
 * backend response headers are not copied. Any failure is rethrown wrapped in SystemException.
 */
package io.wellazo.gateway.router.dispatch;

import io.wellazo.core.context.BeanFactoryContext;
import io.wellazo.core.exception.SystemException;
import io.wellazo.gateway.router.util.HeaderBuilders;
import io.wellazo.gateway.router.util.RouterUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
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

/**
 * 表单请求转发
 */
public class RouteDispatchForFormData {

    private static Logger logger = LoggerFactory.getLogger(RouteDispatchForFormData.class);


    /**
     * Fetches the RestTemplate bean from the factory held by BeanFactoryContext on every call
     * rather than caching it.
     */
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
            HttpEntity<MultiValueMap<String, String>> requestEntity = buildRequestEntityForFormData(request, dispatchUrl);

            HttpMethod httpMethod = RouterUtils.getMethod(request);

            // The URI is used as given and no query string is appended here, so parameters travel
            // only in the body.
            ResponseEntity<byte[]> responseEntity= getRestTemplate().exchange(URI.create(dispatchUrl), httpMethod, requestEntity, byte[].class);

            HttpHeaders httpHeaders = responseEntity.getHeaders();

            response.setStatus(responseEntity.getStatusCodeValue());
            // The content type is only set when the backend declared one; otherwise none is set
            // here.
            if (httpHeaders.getContentType() != null) {
                response.setContentType(httpHeaders.getContentType().toString());
            }

            if (responseEntity.hasBody()) {
                try {
                    ServletOutputStream outputStream = response.getOutputStream();
                    outputStream.write(responseEntity.getBody());
                    outputStream.flush();
                } catch (IOException e) {
                    throw new SystemException(e);
                }
            }
        }catch (Exception e){
            throw new SystemException(e);
        }

    }


    /**
     * 构建转发请求
     * @param request
     * @param url
     * @return
     */
    HttpEntity<MultiValueMap<String, String>> buildRequestEntityForFormData(HttpServletRequest request, String url) throws URISyntaxException, IOException {
        //copy请求头
        MultiValueMap<String, String> headers = HeaderBuilders.buildRequestHeaders(request);

        //请求参数
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // Each value of a repeated name is kept: "a=1&a=2" becomes a→[1, 2] in the forwarded body.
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
