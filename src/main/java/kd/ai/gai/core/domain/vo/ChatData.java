/*
 * A mutable bean for one chat reply, or one piece of a streamed reply, tied to its session, task
 * and flow.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 聊天回复数据。index 是流式片段的序号；concatLast 为 true 时页面把本段接在上一条回复后面。
 */
public class ChatData {

    /**
     * 会话id
     */
    private String id;
    /**
     * Task id of the reply.
     */
    private String taskId;
    /**
     * Flow id as text.
     */
    private String flowId;
    /**
     * 0 when unset, as in a reply that is not streamed.
     */
    private int index;
    /**
     * The example client treats a chat push whose data has stream false as the complete answer and
     * stops waiting.
     */
    private boolean stream;
    private String message;
    /**
     * false by default, so a piece starts a new reply unless this is set.
     */
    private boolean concatLast;

    public ChatData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isConcatLast() {
        return concatLast;
    }

    public void setConcatLast(boolean concatLast) {
        this.concatLast = concatLast;
    }
}
