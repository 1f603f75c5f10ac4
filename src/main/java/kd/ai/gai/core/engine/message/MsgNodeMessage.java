/*
 * Carries a message node's output to the chat. It holds the flow id, an ordered list of typed
 * string elements, and whether the output replaces the previous message instead of adding a new
 * one.
 */
package kd.ai.gai.core.engine.message;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.engine.Message;

/**
 * 消息节点输出给用户的消息
 */
public class MsgNodeMessage extends Message {

    private long flowId;

    /**
     * Elements keep list order; the list is null until set and is returned by reference.
     */
    private List<MessageElement> elementList;

    // 是否替换上一条消息
    private boolean replaceLastMessage;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public List<MessageElement> getElementList() {
        return elementList;
    }

    public void setElementList(List<MessageElement> elementList) {
        this.elementList = elementList;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }

    /**
     * 消息元素，type 为 MessageType 的值
     */
    public static class MessageElement implements Serializable {

        /**
         * String form of a MessageType value; nothing here checks that it is one.
         */
        private String type;

        /**
         * Raw string content, read according to type.
         */
        private String value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
