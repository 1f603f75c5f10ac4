/*
 * Fields of one notification as received: the task id as a long, a status string, an error code
 * and text, the stream flag, the model's raw text and a chunk number. It extends Message directly,
 * not LLMParsedMessage, so it holds no flow, node, parsed-variable or file data.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import kd.ai.gai.core.engine.Message;

/**
 * AICC 异步通知的原始内容：一次通知对应一个流式分块或一次完整回复
 */
public class LLMRawMessage extends Message {

    // 任务ID
    private long id;
    // 任务状态，"stopped" 表示已停止
    private String status;
    /**
     * Error code as plain text, as in LLMParsedMessage.
     */
    private String errCode;
    private String errMsg;
    /**
     * True when this notification is one chunk of a streamed reply, not a whole reply.
     */
    private boolean stream;
    // 模型返回的原始内容
    private String result;
    /**
     * Chunk number of a streamed notification; named streamSeqNO here, while LLMParsedMessage
     * names its chunk number seqNo.
     */
    private int streamSeqNO;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getStreamSeqNO() {
        return streamSeqNO;
    }

    public void setStreamSeqNO(int streamSeqNO) {
        this.streamSeqNO = streamSeqNO;
    }
}
