/*
 * Base class for every engine message; it carries only the chat session id, so each subclass adds
 * its own payload fields.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;

/**
 * 交互引擎消息的基类，HandlerFactory 按消息的实际类型找到对应的处理器
 */
public abstract class Message implements Serializable {

    /**
     * 会话ID
     */
    private String chatSessionId;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }
}
