package kd.ai.gai.core.domain.llm.base;

/**
 * 调用大模型的结果：AICC 的错误码和消息、任务id，以及回复内容（同步调用时为解析后的文本）。
 * code "0" means success.
 */
public class Result2User {

    private String code;
    private String errMsg;
    private String taskId;
    private String content;

    public Result2User() {
    }

    public Result2User(String code, String errMsg, String taskId, String content) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
