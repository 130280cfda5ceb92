/*
 * Re-sends an uploaded multipart request. Tomcat's bundled fileupload classes parse it, and each
 * parsed item, form fields included, is turned into an in-memory resource. All of them are posted
 * under the single part name "file" to the target URL with the original method. Only the backend's
 * status and body are copied back; a request that cannot be parsed, or one with no items, fails
 * with ServletException.
 */
package io.wellazo.gateway.router.dispatch;

import io.wellazo.core.context.BeanFactoryContext;
import io.wellazo.gateway.router.util.RouterUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.FileUploadException;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItemFactory;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.apache.tomcat.util.http.fileupload.servlet.ServletRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 上传文件转发
 * 解析出的每一项都作为文件放到 "file" 字段中转发
 */
public class RouteDispatchForUpload {

    private static Logger logger = LoggerFactory.getLogger(RouteDispatchForUpload.class);

    /**
     * Integer.MAX_VALUE widened to long, 2147483647 bytes, is used below as both the whole-request
     * limit and the per-file limit.
     */
    private final long MAX_SIZE = Integer.MAX_VALUE;

    public RestTemplate getRestTemplate(){
        return BeanFactoryContext.getBeanFactory().getBean(RestTemplate.class);
    }

    /**
     * 转发
     * @param req
     * @param res
     * @param toUrl 需要转发到的地址
     */
    public void dispatch(HttpServletRequest req, HttpServletResponse res, String toUrl) throws IOException, ServletException {
        //1、获取解析 request is FormData
        // 1.1、创建 DiskFileItemFactory 对象，设置缓冲区大小和临时文件目录
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Items up to 4096 bytes stay in memory; larger ones are spooled to temporary files in
        // ./uploadFileTemp, resolved against the process working directory.
        factory.setSizeThreshold(4096);
        factory.setRepository(new File("./uploadFileTemp"));
        // 1.2、创建 ServletFileUpload 核心对象
        ServletFileUpload fileUpload = new ServletFileUpload(factory);
        fileUpload.setHeaderEncoding("utf-8");
        fileUpload.setSizeMax(MAX_SIZE);
        fileUpload.setFileSizeMax(MAX_SIZE);
        // 2、解析 request 对象
        List<FileItem> fileItemList = null;
        try {
            fileItemList = fileUpload.parseRequest(new ServletRequestContext(req));
        } catch (FileUploadException e) {
            // Logs only the message, then rethrows with the cause attached.
            logger.error("上传文件解析错误,{}", e.getMessage());
            throw new ServletException(e);
        }
        // 3、判断文件是或多文件上传
        if (fileItemList != null && fileItemList.size() != 0) {
            List<Object> fileList = new ArrayList<>();
            for (FileItem fileItem : fileItemList) {
                // get() loads the whole item into memory, so each file must fit in a byte array.
                // The anonymous subclass exposes the original file name, which a plain
                // ByteArrayResource does not provide.
                ByteArrayResource byteArr = new ByteArrayResource(fileItem.get()) {
                    @Override
                    public String getFilename() throws IllegalStateException {
                        return fileItem.getName();
                    }
                };
                // 内容已读入内存，删除超过阈值时写下的临时文件
                fileItem.delete();
                fileList.add(byteArr);
            }
            // 4、转发上传
            MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
            // Both branches leave "file" mapped to a list of resources; a single upload becomes a
            // one-element list.
            if (fileList.size() == 1) {
                parts.add("file", fileList.get(0));
            } else {
                parts.put("file", fileList);
            }
            HttpHeaders headers = new HttpHeaders();
            // A fresh header set carrying only the multipart type is sent; none of the incoming
            // headers are copied.
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            HttpMethod httpMethod = RouterUtils.getMethod(req);
            HttpEntity<MultiValueMap<String, Object>> multipartRequest = new HttpEntity<>(parts,headers);
            // toUrl is passed as a string with an empty variable map, so RestTemplate treats it as
            // a URI template.
            ResponseEntity<byte[]> responseEntity = getRestTemplate().exchange(toUrl, httpMethod, multipartRequest, byte[].class, new HashMap<>());
            res.setStatus(responseEntity.getStatusCodeValue());
            if (responseEntity.hasBody()) {
                try {
                    ServletOutputStream outputStream = res.getOutputStream();
                    outputStream.write(responseEntity.getBody());
                    outputStream.flush();
                } catch (IOException e) {
                    throw new ServletException(e);
                }
            }
        } else {
            throw new ServletException("没有文件");
        }
    }
}
