// Stand-in for the maker's separate core library (io.wellazo.core), which no registry serves.
package io.wellazo.core.exception;

/**
 * 业务异常，带业务错误码
 */
public class ApplicationException extends RuntimeException {

    private final int errorCode;

    public ApplicationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
