/*
 * Turns bean-validation and argument-binding failures raised in controllers into Result objects
 * with error code 60000, and logs each one. Both handlers read the request URI when the request is
 * a servlet request, then copy the built Result's code and message into a RequestLogging record.
 * That record is logged in a finally block, so a line is written even if building the result
 * throws.
 */
package io.wellazo.gateway.boot.starter.exception;

import io.wellazo.core.Result;
import io.wellazo.gateway.boot.starter.logging.model.RequestLogging;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;

/**
 * Applies these handlers across controllers and writes the returned Result as the response body.
 */
@RestControllerAdvice
public class ControllerExceptionAdvice {

    /**
     * Static, so both handlers share one logger.
     */
    private static Logger logger =  LoggerFactory.getLogger(ControllerExceptionAdvice.class);

 
    /**
     * JSR303异常拦截
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public Result violationException(ConstraintViolationException ex , WebRequest request) {

        // Created before the try so the finally block can always log it, even if a later step
        // fails.
        RequestLogging requestLog = new RequestLogging();
        try {
            //获取请求的路径url
            String requestUrl="";
            // For a non-servlet WebRequest the URL stays the empty string in the log.
            if (request instanceof ServletWebRequest) {
                ServletWebRequest servletWebRequest = (ServletWebRequest) request;
                HttpServletRequest servletRequest = servletWebRequest.getRequest();
                requestUrl = servletRequest.getRequestURI();

            }

            String errorMsg= ex.getMessage();
            // The raw exception message becomes the Result message; 60000 is also the code
            // LogAspect and LogFilter use for exceptions of no known gateway type.
            Result result = Result.error(60000, errorMsg);
            requestLog.setRequestUrl(requestUrl);
            requestLog.setErrorCode(result.getCode());
            requestLog.setErrorMsg(result.getMsg());
            requestLog.setThrowable(ex);

            return result;
        } finally {
            // The remote address is never set in this class, so the log shows whatever
            // RequestLogging holds by default.
            printLog(requestLog);
        }

    }

    /**
     * spring mvc 请求参数校验异常
     * 参数绑定到验证对象上如果有错误，将抛出此异常
     * 使用方式： 保护请求数据有效性和完整性
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public Result argumentNotValidException(MethodArgumentNotValidException ex, WebRequest request) {
        RequestLogging requestLog = new RequestLogging();
        try {
            //获取请求的路径url
            String requestUrl="";
            if (request instanceof ServletWebRequest) {
                ServletWebRequest servletWebRequest = (ServletWebRequest) request;
                HttpServletRequest servletRequest = servletWebRequest.getRequest();
                requestUrl = servletRequest.getRequestURI();

            }


            // Same shape as violationException: the exception's own message is returned under code
            // 60000 and copied into the log record.
            String errorMsg= ex.getMessage();
            Result result = Result.error(60000, errorMsg);
            requestLog.setRequestUrl(requestUrl);
            requestLog.setErrorCode(result.getCode());
            requestLog.setErrorMsg(result.getMsg());
            requestLog.setThrowable(ex);
            return result;
        } finally {
            printLog(requestLog);
        }
    }


    /**
     * A code of 0 is logged at info as success. Any other code is logged at error with the
     * throwable as an extra final argument, which SLF4J prints as a stack trace rather than using
     * it to fill a placeholder.
     */
    void printLog(RequestLogging log){
        if(log.getErrorCode() == 0){
            logger.info("request success,request url:{},remote:{}",log.getRequestUrl(),log.getRemoteAddress());
        }else{
            logger.error("request error,request url:{},remote:{},errorCode:{},errorMsg:{}",
                    log.getRequestUrl(),log.getRemoteAddress(),
                    log.getErrorCode(),log.getErrorMsg(),log.getThrowable());
        }
    }
}
