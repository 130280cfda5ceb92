/*
 * Wraps every public method of types in controller packages under io.wellazo, timing each call and
 * logging its URL, client address and outcome. A failure is unwrapped from NestedServletException
 * and mapped to a Result. SystemException and ApplicationException keep their own code and
 * message, and anything else gets code 60000. That Result is returned in place of the method's
 * value. The finally block adds end time and duration and logs the record once per call.
 */
package io.wellazo.gateway.boot.starter.logging;

import io.wellazo.core.Result;
import io.wellazo.core.exception.ApplicationException;
import io.wellazo.core.exception.SystemException;
import io.wellazo.gateway.boot.starter.logging.model.RequestLogging;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.NestedServletException;

/**
 * 切面日志记录
 *
 * 异常统一捕获，并处理日志
 */
@Aspect
@Order(-2)
public class LogAspect {

    private static Logger logger =  LoggerFactory.getLogger(LogAspect.class);

    /**
     * DateTimeFormatter is immutable and thread-safe, so this one instance serves concurrent
     * calls; it renders epoch instants to the second in the JVM's default zone.
     */
    private DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * 定义切点
     */
    @Pointcut("execution(public * io.wellazo..controller..*(..))")
    public void jpMethod() {
    }

    /**
     * 处理异常
     */
    @Around("jpMethod()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {

        // Assumes a servlet request is bound to the current thread, as it is while Spring MVC
        // dispatches a request.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        HttpServletRequest httpServletRequest = attributes.getRequest();

        RequestLogging requestLog = new RequestLogging();

        //获取请求的路径url
        String requestUrl = httpServletRequest.getRequestURI();
        requestLog.setRequestUrl(requestUrl);

        //获取请求的ip地址
        String remoteHost = getRemoteIP(httpServletRequest);
        requestLog.setRemoteAddress(remoteHost);

        // Wall-clock milliseconds, used both for the duration and for the formatted timestamps.
        long beginTime = System.currentTimeMillis();

        requestLog.setBeginTime(df.format(Instant.ofEpochMilli(beginTime)));

        try {
            // On a normal return only the finally block runs, adding timing and logging the record
            // with no error code set in this method.
            return joinPoint.proceed();
        } catch (Throwable e) {

            Throwable throwable = e;
            // Removes one level of servlet wrapping, so a SystemException wrapped by the servlet
            // layer is still mapped by its own code.
            if(e instanceof NestedServletException){
                throwable = throwable.getCause();
            }

            Result result = null;

            // Known gateway exceptions keep their own error code and message; any other throwable
            // falls back to code 60000 with its message.
            if (throwable instanceof SystemException) {
                SystemException systemException = (SystemException) throwable;
                result = Result.error(systemException.getErrorCode(), systemException.getMessage());
            }else if(throwable instanceof ApplicationException){
                ApplicationException applicationException = (ApplicationException) throwable;
                result = Result.error(applicationException.getErrorCode(), applicationException.getMessage());
            }else {
                result = Result.error(60000, throwable.getMessage());
            }

            requestLog.setErrorCode(result.getCode());
            requestLog.setErrorMsg(result.getMsg());
            // The unwrapped throwable is logged, so the stack trace shows the underlying cause.
            requestLog.setThrowable(throwable);

            // Returning the Result ends the exception here, so it does not propagate past this
            // advice to ControllerExceptionAdvice or LogFilter.
            return result;

        }finally {
            long endTime = System.currentTimeMillis();
            // Example: a begin of 1000 ms and an end of 1250 ms give a useTime of 250 ms.
            long useTime = endTime - beginTime;
            requestLog.setEndTime(df.format(Instant.ofEpochMilli(endTime)));
            requestLog.setUseTime(useTime);

            // Being in finally, this writes one log line per call whether the method returned or
            // failed.
            printLog(requestLog);
        }
    }

    void printLog(RequestLogging log){
        // Zero is treated as success; any other code is logged at error with the throwable
        // appended as the stack-trace argument.
        if(log.getErrorCode() == 0){
            logger.info("request success,request url:{},remote:{}",log.getRequestUrl(),log.getRemoteAddress());
        }else{
            logger.error("request error,request url:{},remote:{},errorCode:{},errorMsg:{}",
                    log.getRequestUrl(),log.getRemoteAddress(),log.getErrorCode(),log.getErrorMsg(),log.getThrowable());
        }
    }

    /**
     * 请求远程主机 IP 地址
     */
    public static String getRemoteIP(HttpServletRequest request){
        // This is the address of the direct peer as the container sees it; no forwarding headers
        // are read.
        return request.getRemoteAddr();
    }
}
