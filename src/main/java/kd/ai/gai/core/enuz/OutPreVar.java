/*
 * Maps each preset output variable to its variable name through getVar; only one preset variable
 * is declared.
 */
package kd.ai.gai.core.enuz;

/**
 * 预置的输出变量。GPT_OUTPUT 保存大模型的整段输出，变量名与 Constant.ENGINE.PROMPT_OUTPUT 相同。
 */
public enum OutPreVar {
    GPT_OUTPUT("prompt_output");

    private final String var;

    OutPreVar(String var) {
        this.var = var;
    }

    public String getVar() {
        return var;
    }
}
