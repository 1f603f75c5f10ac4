package kd.ai.gai.core.domain.llm;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * 金蝶大模型请求：系统提示（含上下文）、用户输入和继承的 stream 标志，输出为
 * {"system":...,"userInput":...,"stream":...}.
 */
public class KingdeeLlmParam extends LlmParam {

    private String system;
    private String userInput;

    public KingdeeLlmParam() {
    }

    /**
     * The style is ignored; this model takes no style-dependent parameters.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle) {
        // no style-dependent parameters for this model
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
