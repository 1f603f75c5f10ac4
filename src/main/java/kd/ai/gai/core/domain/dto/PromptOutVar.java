/*
 * A mutable bean for one prompt output variable, with a no-argument constructor for building it
 * empty.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 提示词输出变量。var 是从大模型返回的 JSON 中取值的键；对预置的 prompt_output，jsonAnalysis
 * 决定保存解析后的 JSON 还是原文。
 */
public class PromptOutVar {

    private String var;
    private boolean jsonAnalysis;

    public PromptOutVar() {
    }

    /**
     * The no-argument constructor leaves var null and jsonAnalysis false, so prompt_output then
     * keeps the raw text.
     */
    public PromptOutVar(String var, boolean jsonAnalysis) {
        this.var = var;
        this.jsonAnalysis = jsonAnalysis;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public boolean getJsonAnalysis() {
        return jsonAnalysis;
    }

    public void setJsonAnalysis(boolean jsonAnalysis) {
        this.jsonAnalysis = jsonAnalysis;
    }
}
