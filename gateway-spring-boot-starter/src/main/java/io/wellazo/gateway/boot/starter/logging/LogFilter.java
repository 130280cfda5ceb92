/*
 * A servlet filter that times each request and logs its URL, client address and outcome. Component
 * scanning picks it up, and its order of -10 puts it ahead of the gateway filter at -1. Any
 * exception from the rest of the chain is unwrapped from NestedServletException and mapped to a
 * Result. That Result is written to the response as JSON instead of being rethrown. The finally
 * block records end time and duration and logs once per request.
 */
package io.wellazo.gateway.boot.starter.logging;

import com.alibaba.fastjson.JSON;

import io.wellazo.core.Result;
import io.wellazo.core.exception.ApplicationException;
import io.wellazo.core.exception.SystemException;
import io.wellazo.gateway.boot.starter.logging.model.RequestLogging;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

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
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.util.NestedServletException;

@Component
@Order(-10)
public class LogFilter implements Filter {

    public static final Logger logger =  LoggerFactory.getLogger(LogFilter.class);

    /**
     * Immutable and thread-safe, so one formatter serves all concurrent requests; output is in the
     * JVM's default zone, to the second.
     */
    private DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Needs no setup; nothing is read from the filter config.
     */
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {

        // The casts assume an HTTP servlet container.
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        RequestLogging requestLog = new RequestLogging();

        //获取请求的路径url
        String requestUrl = httpServletRequest.getRequestURI();
        requestLog.setRequestUrl(requestUrl);

        //获取请求的ip地址
        String remoteHost = getRemoteIP(httpServletRequest);
        requestLog.setRemoteAddress(remoteHost);

        // Taken before the chain runs, so the duration covers every downstream filter and the
        // dispatcher.
        long beginTime = System.currentTimeMillis();

        requestLog.setBeginTime(df.format(Instant.ofEpochMilli(beginTime)));

        try {
            // All downstream processing, including the gateway filter, runs inside this call, so
            // its exceptions land in the catch below.
            filterChain.doFilter(servletRequest, servletResponse);
        } catch (Throwable e) {

            Throwable throwable = e;

            // Removes one level of servlet wrapping so the mapping below sees the exception thrown
            // by the handler.
            if(e instanceof NestedServletException){
                throwable = throwable.getCause();
            }

            Result result = null;

            if (throwable instanceof SystemException) {
                SystemException systemException = (SystemException) throwable;
                result = Result.error(systemException.getErrorCode(), systemException.getMessage());
            }else if(throwable instanceof ApplicationException){
                ApplicationException applicationException = (ApplicationException) throwable;
                result = Result.error(applicationException.getErrorCode(), applicationException.getMessage());
            }else {
                // Fallback: for example, an IllegalStateException with message "x" becomes code
                // 60000 with message "x".
                result = Result.error(60000, throwable.getMessage());
            }

            requestLog.setErrorCode(result.getCode());
            requestLog.setErrorMsg(result.getMsg());
            requestLog.setThrowable(throwable);

            // Only the body and content type carry the error; writeResult leaves the HTTP status
            // as it is.
            writeResult(httpServletResponse,result);

            // The exception is not rethrown, so containers and outer filters see a normal
            // completion; the finally block still runs first.
            return;
        }finally {
            long endTime = System.currentTimeMillis();
            long useTime = endTime - beginTime;
            requestLog.setEndTime(df.format(Instant.ofEpochMilli(endTime)));
            requestLog.setUseTime(useTime);

            // Runs for both outcomes, so each request produces exactly one log line.
            printLog(requestLog);
        }
    }

    void printLog(RequestLogging log){
        // Zero means success at info level; otherwise the error line gets the throwable as a
        // trailing argument, printed as a stack trace.
        if(log.getErrorCode() == 0){
            logger.info("request success,request url:{},remote:{}",log.getRequestUrl(),log.getRemoteAddress());
        }else{
            logger.error("request error,request url:{},remote:{},errorCode:{},errorMsg:{}",
                    log.getRequestUrl(),log.getRemoteAddress(),log.getErrorCode(),log.getErrorMsg(),log.getThrowable());
        }
    }

    /**
     * Content type and UTF-8 are set before getWriter, because the writer's encoding is fixed once
     * it is obtained. Closing the writer completes the response body. An IOException is only
     * logged, so the client may then get an empty or partial body.
     */
    void writeResult(HttpServletResponse httpServletResponse,Object result){
        httpServletResponse.setContentType("application/json;charset=utf-8");
        httpServletResponse.setCharacterEncoding("UTF-8");
        try {
            PrintWriter out = httpServletResponse.getWriter();
            out.println(JSON.toJSONString(result));
            out.flush();
            out.close();
        } catch (IOException e) {
            logger.error("output error.",e);
        }
    }

    /**
     * No resources to release.
     */
    public void destroy() {

    }


    /**
     * 请求远程主机 IP 地址
     */
    public static String getRemoteIP(HttpServletRequest request){
        // Returns the direct peer's address; forwarding headers are not consulted.
        return request.getRemoteAddr();
    }
}
