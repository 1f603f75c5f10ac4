/*
 * An immutable result of one model call, read through its getters.
 */
package kd.ai.gai.core.domain.llm.base;

/**
 * 调用大模型的结果：AICC 的错误码和消息、任务id，以及回复内容（同步调用时为解析后的文本）。
 * code "0" means success.
 */
public class Result2User {

    /**
     * A String, so success is tested as "0".equals(code) rather than as a number.
     */
    private final String code;
    private final String errMsg;
    /**
     * AICC task id of the call.
     */
    private final String taskId;
    private final String content;

    public Result2User(String code, String errMsg, String taskId, String content) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getContent() {
        return content;
    }
}
