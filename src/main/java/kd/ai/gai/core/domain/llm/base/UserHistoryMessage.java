/*
 * One turn of history that holds either the user's words or the assistant's answer. The two
 * factories each set exactly one side.
 */
package kd.ai.gai.core.domain.llm.base;

/**
 * 一条历史消息：user 与 assistant 只有一个有值，分别是用户说的话或助手的回答。
 * 各模型服务在 assistant 不为空时把它作为助手消息放入请求，否则作为用户消息。
 */
public class UserHistoryMessage {

    private String user;
    private String assistant;

    public UserHistoryMessage() {
    }

    /**
     * Leaves assistant null, so model services send this entry as a user message.
     */
    public static UserHistoryMessage ofUser(String user) {
        UserHistoryMessage message = new UserHistoryMessage();
        message.setUser(user);
        return message;
    }

    /**
     * Sets only assistant; a non-null assistant makes model services send it as an assistant
     * message.
     */
    public static UserHistoryMessage ofAssistant(String assistant) {
        UserHistoryMessage message = new UserHistoryMessage();
        message.setAssistant(assistant);
        return message;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }
}
