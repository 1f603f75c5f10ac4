/*
 * Asks the engine to continue flow flowId after node preNodeId; both ids are primitives, so an
 * unset id reads as 0.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * 执行流程中 preNodeId 之后的节点
 */
public class FlowNextMessage extends Message {

    private long flowId;

    private int preNodeId;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getPreNodeId() {
        return preNodeId;
    }

    public void setPreNodeId(int preNodeId) {
        this.preNodeId = preNodeId;
    }
}
