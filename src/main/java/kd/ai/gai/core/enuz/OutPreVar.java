package kd.ai.gai.core.enuz;

/**
 * 预置的输出变量。GPT_OUTPUT 保存大模型的整段输出，变量名与 Constant.ENGINE.PROMPT_OUTPUT 相同。
 */
public enum OutPreVar {
    GPT_OUTPUT("prompt_output", "大模型输出");

    private final String var;
    private final String name;

    OutPreVar(String var, String name) {
        this.var = var;
        this.name = name;
    }

    public String getVar() {
        return var;
    }

    public String getName() {
        return name;
    }
}
