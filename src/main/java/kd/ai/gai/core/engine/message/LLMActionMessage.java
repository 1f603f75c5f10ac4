/*
 * Request to run a model node of a flow. It carries the flow and node ids, whether the answer
 * streams, the prompt id and the user's text. It also carries whether the output merges into the
 * last message card, and the node's string parameters. It has no page field; only the inherited
 * chat session id identifies where it belongs.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * 执行大模型节点
 */
public class LLMActionMessage extends Message {

    private long flowId;
    private int nodeId;
    private boolean stream;
    /**
     * A primitive long, so an unset prompt id reads as 0.
     */
    private long promptId;
    private String userInput;
    /**
     * Same flag name as on LLMActionCallbackMessage, which also carries a merge flag for the
     * node's callback.
     */
    private boolean mergeLastMessageCard;
    /**
     * Stored by reference and null until set.
     */
    private Map<String, String> params;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
