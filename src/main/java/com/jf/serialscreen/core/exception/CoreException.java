package com.jf.serialscreen.core.exception;

/**
 * Unchecked so it can leave lambdas and Runnables; the error code is copied into
 * OperateStatus.setStatus by the callers.
 */
public class CoreException extends RuntimeException {

    /**
     * 默认错误码，与 OperateStatus 的失败状态相同
     */
    public static final int DEFAULT_ERROR_CODE = 1;

    private final int errorCode;

    public CoreException(String message) {
        this(DEFAULT_ERROR_CODE, message);
    }

    public CoreException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
