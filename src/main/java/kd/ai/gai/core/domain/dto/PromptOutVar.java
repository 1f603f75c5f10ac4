package kd.ai.gai.core.domain.dto;

/**
 * 提示词输出变量。var 是从大模型返回的 JSON 中取值的键；对预置的 prompt_output，jsonAnalysis
 * 决定保存解析后的 JSON 还是原文。
 */
public class PromptOutVar {

    private String var;
    private String varName;
    private String varType;
    private boolean jsonAnalysis;

    public PromptOutVar() {
    }

    public PromptOutVar(String var, String varName, String varType, boolean jsonAnalysis) {
        this.var = var;
        this.varName = varName;
        this.varType = varType;
        this.jsonAnalysis = jsonAnalysis;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public String getVarType() {
        return varType;
    }

    public void setVarType(String varType) {
        this.varType = varType;
    }

    public boolean getJsonAnalysis() {
        return jsonAnalysis;
    }

    public void setJsonAnalysis(boolean jsonAnalysis) {
        this.jsonAnalysis = jsonAnalysis;
    }
}
