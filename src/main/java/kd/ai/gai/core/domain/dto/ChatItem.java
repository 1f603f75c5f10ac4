/*
 * An immutable chat record that pairs a role code with its text.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 一条聊天记录：role 0 为用户，1 为助手。
 */
public class ChatItem {

    /**
     * Only the assistant role has a constant; user records pass the literal 0.
     */
    public static final int ROLE_ASSISTANT = 1;

    private final int role;
    private final String content;

    public ChatItem(int role, String content) {
        this.role = role;
        this.content = content;
    }

    public int getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
