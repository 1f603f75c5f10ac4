/*
 * Request to end the flow identified by flowId. The error flag and errorCode are separate fields:
 * setting one leaves the other as it was, so callers set both when ending on an error.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.exception.ErrorCode;

/**
 * 结束流程；error 为 true 时 errorCode 为结束的原因
 */
public class EndFlowMessage extends Message {

    private long flowId;

    private boolean error;

    private ErrorCode errorCode;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
