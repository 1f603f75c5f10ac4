package kd.ai.gai.core.domain.vo;

/**
 * 聊天信息：模型编码、提示模板和模型风格。
 * The constructor takes the template before the style.
 */
public class GetChatInfoData {

    private final String llm;
    private final String promptTemplate;
    private final String llmStyle;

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
