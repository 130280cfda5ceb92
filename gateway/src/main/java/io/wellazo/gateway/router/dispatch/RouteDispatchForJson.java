/*
 * Forwards a request body byte for byte: the raw input stream, the incoming headers, the method
 * and the original query string are packed into one RequestEntity and sent through the
 * RestTemplate bean. The backend's status, content type and body are then copied back to the
 * client, and any failure is rethrown wrapped in SystemException.
 */
package io.wellazo.gateway.router.dispatch;

import io.wellazo.core.context.BeanFactoryContext;
import io.wellazo.core.exception.SystemException;
import io.wellazo.gateway.router.util.HeaderBuilders;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 请求转发
 * 请求体原样转发
 */
public class RouteDispatchForJson {

    private static Logger logger = LoggerFactory.getLogger(RouteDispatchForJson.class);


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
            RequestEntity<byte[]> requestEntity = buildRequestEntityForJson(request, dispatchUrl);

            // The entity already carries the method and URI, so this exchange overload needs
            // neither.
            ResponseEntity<byte[]> responseEntity= getRestTemplate().exchange(requestEntity, byte[].class);

            HttpHeaders httpHeaders = responseEntity.getHeaders();

            response.setStatus(responseEntity.getStatusCodeValue());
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
    RequestEntity<byte[]> buildRequestEntityForJson(HttpServletRequest request, String url) throws URISyntaxException, IOException {
        String method = request.getMethod();
        // The method is resolved straight from its name rather than through RouterUtils; an
        // unknown name yields null.
        HttpMethod httpMethod = HttpMethod.resolve(method);

        //copy请求头
        MultiValueMap<String, String> headers = HeaderBuilders.buildRequestHeaders(request);

        // Reads the stream to its end, so the body is consumed here and an empty body becomes a
        // zero-length array.
        InputStream inputStream = request.getInputStream();
        byte[] body = StreamUtils.copyToByteArray(inputStream);


        return new RequestEntity<byte[]>(body, headers, httpMethod, new URI(request.getQueryString() == null ? url : url + "?" + request.getQueryString()));
    }
}
