package com.dalrerel.core;

/**
 * Thrown when the native library fails. It keeps the ErrorCode, and its message is the native
 * error text.
 */
public class GXunException extends Exception {
    private final ErrorCode errorCode;

    public GXunException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
