/*
 * A mutable bean for the input section of a request, holding the current prompt separately from
 * the earlier turns.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * 通义千问请求的 input 部分：本次用户输入、历史对话和调试开关。
 */
public class AliLlmParamInput {

    /**
     * The current user input only; earlier turns go in history.
     */
    private String prompt;
    private List<AliHistory> history;
    /**
     * false unless set.
     */
    private boolean debug;

    public AliLlmParamInput() {
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public List<AliHistory> getHistory() {
        return history;
    }

    public void setHistory(List<AliHistory> history) {
        this.history = history;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
