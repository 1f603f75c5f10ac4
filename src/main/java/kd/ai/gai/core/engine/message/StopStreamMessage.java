/*
 * One request that can stop a running task, a flow, or both. Each target is chosen on its own by
 * its own field.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * 停止任务和/或流程：taskId 为空不停任务，flowId 为 0 不停流程
 */
public class StopStreamMessage extends Message {

    private String taskId;

    private long flowId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }
}
