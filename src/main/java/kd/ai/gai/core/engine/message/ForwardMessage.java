/*
 * Sent back by a page after a front-end operation. It implements ActionCallbackMessage, so callers
 * read flowId and nodeId through that interface to find where the flow resumes.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;
import kd.ai.gai.core.engine.Message;

/**
 * 前端操作完成后由页面回传，流程从 nodeId 之后继续
 */
public class ForwardMessage extends Message implements ActionCallbackMessage {

    private long flowId;

    private int nodeId;

    @Override
    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    @Override
    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }
}
