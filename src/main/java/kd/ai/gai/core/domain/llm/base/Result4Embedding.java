package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * 向量化结果：错误码和消息、AICC 任务id，以及与输入文本一一对应的向量。
 * code "0" means success; otherwise vectorList is null.
 */
public class Result4Embedding {

    private String code;
    private String errMsg;
    private String taskId;
    private List<List<Float>> vectorList;

    public Result4Embedding() {
    }

    public Result4Embedding(String code, String errMsg, String taskId, List<List<Float>> vectorList) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.vectorList = vectorList;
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

    public List<List<Float>> getVectorList() {
        return vectorList;
    }

    public void setVectorList(List<List<Float>> vectorList) {
        this.vectorList = vectorList;
    }
}
