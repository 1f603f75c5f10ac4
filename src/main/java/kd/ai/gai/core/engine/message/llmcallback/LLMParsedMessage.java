/*
 * Shared state of a parsed model answer. It holds the flow and node ids, the task id, error code
 * and text, and the stream, end and chunk-order fields. It also holds the raw text, the variables
 * parsed from it and the cited file ids. Being abstract, only a subclass can be created, and that
 * subclass decides which callback handler gets it. A streamed answer arrives as several of these,
 * numbered by seqNo. The end and parseOutput fields mark when the output variables are parsed.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * 解析后的大模型回调消息。发起调用时按子类型缓存，回调时由子类型决定交给哪个处理器。
 */
public abstract class LLMParsedMessage extends Message {

    /**
     * flowId and nodeId are primitives, so they read 0 unless a flow node set them.
     */
    private long flowId;
    private int nodeId;
    /**
     * Held as a String here, while LLMRawMessage carries its task id as a long.
     */
    private String taskId;
    /**
     * Error code as plain text, unlike Result and FlowErrorMessage, which use ErrorCode.
     */
    private String errCode;
    private String errMsg;
    private boolean stream;
    /**
     * Stays false on every chunk until set, so handlers must not treat a missing flag as the end.
     */
    private boolean end;
    // 流式分块的序号
    private int seqNo;
    /**
     * Model text of this message; with streaming it holds one chunk, and the chunks are ordered by
     * seqNo.
     */
    private String llmValue;
    // 按提示输出参数解析出的变量
    private Map<String, String> jsonValue;
    // 回复引用的知识库文件
    private List<Long> fileIdList;
    // 是否在结束时解析输出变量
    private boolean parseOutput;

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

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public Map<String, String> getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(Map<String, String> jsonValue) {
        this.jsonValue = jsonValue;
    }

    public List<Long> getFileIdList() {
        return fileIdList;
    }

    public void setFileIdList(List<Long> fileIdList) {
        this.fileIdList = fileIdList;
    }

    public boolean isParseOutput() {
        return parseOutput;
    }

    public void setParseOutput(boolean parseOutput) {
        this.parseOutput = parseOutput;
    }
}
