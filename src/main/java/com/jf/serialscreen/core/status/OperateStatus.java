/*
 * Builds operation results through static factories. success stores the data with status 0 and no
 * message. failure stores a message with status 1 and no data. defaultFailure fills that message
 * with the OperationFailure text in the current thread's language. setStatus can overwrite the
 * status afterwards, so a caller can put a CoreException's own code into a failure.
 */
package com.jf.serialscreen.core.status;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.service.lang.Language;

/**
 * Result of an operation: status 0 is success, anything else a failure.
 */
public class OperateStatus {

    public static final int SUCCESS = 0;

    private int status;

    private String message;

    private Object data;

    public static OperateStatus success(Object data) {
        OperateStatus operateStatus = new OperateStatus();
        operateStatus.status = SUCCESS;
        operateStatus.data = data;
        return operateStatus;
    }

    public static OperateStatus failure(String message) {
        OperateStatus operateStatus = new OperateStatus();
        operateStatus.status = CoreException.DEFAULT_ERROR_CODE;
        operateStatus.message = message;
        return operateStatus;
    }

    public static OperateStatus defaultFailure() {
        return failure(Language.getInstance().OperationFailure);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
