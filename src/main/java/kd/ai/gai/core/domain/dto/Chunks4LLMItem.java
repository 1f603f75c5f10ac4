/*
 * An immutable knowledge chunk that fastjson writes with fixed JSON names in a fixed order.
 */
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 送给大模型的知识片段，按提示中描述的结构输出为 {"doc_id":111,"content":"..."}。
 * 大模型按 doc_id 标注引用，所以 JSON 中的名称不能改动。
 */
public class Chunks4LLMItem {

    /**
     * ordinal 1 and 2 put doc_id before content in the output, so every chunk has the same field
     * order.
     */
    @JSONField(name = "doc_id", ordinal = 1)
    private final long docId;

    @JSONField(name = "content", ordinal = 2)
    private final String content;

    public Chunks4LLMItem(long docId, String content) {
        this.docId = docId;
        this.content = content;
    }

    public long getDocId() {
        return docId;
    }

    public String getContent() {
        return content;
    }
}
