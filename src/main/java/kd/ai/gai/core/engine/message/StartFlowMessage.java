/*
 * Request to start a new run of a process definition. It gives the process id, the start node's
 * input parameters as a string map, and the user's text. processId reads 0 when never set.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * 启动流程：流程ID即流程定义(process)的ID，inParams 为开始节点的输入参数
 */
public class StartFlowMessage extends Message {

    private long processId;

    /**
     * Null until set, and returned by reference.
     */
    private Map<String, String> inParams;

    private String userInput;

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public Map<String, String> getInParams() {
        return inParams;
    }

    public void setInParams(Map<String, String> inParams) {
        this.inParams = inParams;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
