package kd.ai.gai.core.domain.dto;

/**
 * 提示词输入变量：模板中以 {{变量名}} 引用。
 */
public class PromptInVar {

    private String varName;
    private String varType;

    public PromptInVar() {
    }

    public PromptInVar(String varName, String varType) {
        this.varName = varName;
        this.varType = varType;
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
}
