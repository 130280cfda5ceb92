/*
 * Mutable holder for one request's log details: the URL and caller address, start and end times,
 * elapsed time, and an error code, message and throwable when the request failed. It does no work
 * itself; values are only stored as set.
 */
package io.wellazo.gateway.boot.starter.logging.model;

/**
 * 请求日志
 */
public class RequestLogging {

    private String requestUrl;

    private String remoteAddress;

    /**
     * Start and end times are kept as already formatted text; nothing here parses or orders them.
     */
    private String beginTime;

    private String endTime;

    private long useTime;

    /**
     * Stays 0 until set, the int default.
     */
    private int errorCode;

    private String errorMsg;

    private Throwable throwable;

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
