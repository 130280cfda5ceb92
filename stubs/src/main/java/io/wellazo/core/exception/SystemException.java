// Stand-in for the maker's separate core library (io.wellazo.core), which no registry serves.
package io.wellazo.core.exception;

/**
 * 系统异常，错误码固定
 */
public class SystemException extends RuntimeException {

    private static final int ERROR_CODE = 50000;

    public SystemException(String message) {
        super(message);
    }

    public SystemException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return ERROR_CODE;
    }
}
