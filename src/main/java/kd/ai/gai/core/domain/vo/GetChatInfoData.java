/*
 * An immutable triple of model code, prompt template and model style.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 聊天信息：模型编码、提示模板和模型风格。
 * 构造方法的参数中提示模板在模型风格之前。
 */
public class GetChatInfoData {

    private final String llm;
    private final String promptTemplate;
    private final String llmStyle;

    /**
     * All three parameters are Strings, so swapping the template and the style still compiles and
     * stores each in the wrong field.
     */
    public GetChatInfoData(String llm, String promptTemplate, String llmStyle) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
    }

    public String getLlm() {
        return llm;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }

    public String getLlmStyle() {
        return llmStyle;
    }
}
