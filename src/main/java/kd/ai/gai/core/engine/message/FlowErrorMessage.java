/*
 * Reports that the flow identified by flowId failed, with the ErrorCode as the cause; unlike
 * EndFlowMessage it has no separate error flag.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.exception.ErrorCode;

/**
 * 流程执行出错
 */
public class FlowErrorMessage extends Message {

    private long flowId;

    private ErrorCode errorCode;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
