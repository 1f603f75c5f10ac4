/*
 * One model callback of an OpenAPI task, fixed at construction and read through getters.
 */
package kd.ai.gai.core.engine;

/**
 * OpenAPI 调用的一次大模型回调结果，按任务ID和计数器存入缓存
 */
public class APILLMData {

    private String taskId;
    private String errCode;
    private String errMsg;
    // 同一任务的第几次回调
    private long counter;
    /**
     * true when the task's reply arrives in several callbacks.
     */
    private boolean stream;
    /**
     * true on the callback that closes the task.
     */
    private boolean end;
    /**
     * Model text carried by this callback.
     */
    private String llmValue;

    public APILLMData(String taskId, String errCode, String errMsg, long counter, boolean stream, boolean end, String llmValue) {
        this.taskId = taskId;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.counter = counter;
        this.stream = stream;
        this.end = end;
        this.llmValue = llmValue;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public long getCounter() {
        return counter;
    }

    public boolean isStream() {
        return stream;
    }

    public boolean isEnd() {
        return end;
    }

    public String getLlmValue() {
        return llmValue;
    }
}
