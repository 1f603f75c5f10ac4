/*
 * Declares the element types a message node can carry, each with the text written to the element's
 * type field.
 */
package kd.ai.gai.core.enuz;

/**
 * 消息节点中元素的类型。getValue 是元素 type 字段的取值；目前只有文本会写入聊天记录。
 */
public enum MessageType {
    Text("text");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
