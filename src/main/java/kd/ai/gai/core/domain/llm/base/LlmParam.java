/*
 * Abstract base for model request parameters: it holds a stream flag and an input token count, and
 * subclasses must implement setLlmStyle. The inPutToken count is left out when fastjson serializes
 * the object, so only the stream flag and subclass fields are written.
 */
package kd.ai.gai.core.domain.llm.base;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.enuz.LlmStyle;

public abstract class LlmParam {
    /**
     * 是否流式响应
     */
    private boolean stream;

    /**
     * 本次输入的Token数
     * 不需要前端序列化
     */
    @JSONField(serialize = false)
    private int inPutToken;

    /**
     * 设置大模型类型
     *
     * @param llmStyle 大模型类型
     */
    protected abstract void setLlmStyle(LlmStyle llmStyle);

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }


    public int getInPutToken() {
        return inPutToken;
    }

    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }
}
