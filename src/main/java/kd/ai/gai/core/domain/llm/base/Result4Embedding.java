/*
 * An immutable embedding result, read through its getters.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * 向量化结果：错误码和消息、AICC 任务id，以及与输入文本一一对应的向量。
 * code "0" means success; otherwise vectorList is null.
 */
public class Result4Embedding {

    private final String code;
    private final String errMsg;
    private final String taskId;
    /**
     * Index i holds the vector for input text i; for example, two texts give two inner lists, each
     * holding one vector's components.
     */
    private final List<List<Float>> vectorList;

    public Result4Embedding(String code, String errMsg, String taskId, List<List<Float>> vectorList) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.vectorList = vectorList;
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

    public List<List<Float>> getVectorList() {
        return vectorList;
    }
}
