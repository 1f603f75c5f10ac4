/*
 * A mutable bean for one role-and-content message in a request's message list.
 */
package kd.ai.gai.core.domain.llm.base;

import kd.ai.gai.core.enuz.LlmRole;

/**
 * Azure 与百度请求中的一条消息。role 按枚举名输出，即 "system"、"user" 或 "assistant"。
 */
public class MessageItem4AzureBaidu {

    /**
     * An enum rather than a free string, so only LlmRole values can be sent.
     */
    private LlmRole role;
    private String content;

    public MessageItem4AzureBaidu() {
    }

    public LlmRole getRole() {
        return role;
    }

    public void setRole(LlmRole role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
