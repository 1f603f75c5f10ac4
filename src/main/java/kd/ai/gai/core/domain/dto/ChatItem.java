package kd.ai.gai.core.domain.dto;

/**
 * 一条聊天记录：role 0 为用户，1 为助手。
 */
public class ChatItem {

    public static final int ROLE_USER = 0;
    public static final int ROLE_ASSISTANT = 1;

    private int role;
    private String content;

    public ChatItem() {
    }

    public ChatItem(int role, String content) {
        this.role = role;
        this.content = content;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
