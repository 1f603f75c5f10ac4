/*
 * One question-and-answer pair of earlier turns; a list of these forms AliLlmParamInput.history.
 */
package kd.ai.gai.core.domain.llm.base;

/**
 * 通义千问请求中的一轮历史对话：用户说的话和模型的回答。
 */
public class AliHistory {

    private String user;
    private String bot;

    public AliHistory() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBot() {
        return bot;
    }

    public void setBot(String bot) {
        this.bot = bot;
    }
}
