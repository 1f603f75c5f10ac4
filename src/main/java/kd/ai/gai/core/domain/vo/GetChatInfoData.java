package kd.ai.gai.core.domain.vo;

/**
 * 聊天信息：模型编码、提示模板和模型风格。
 * The constructor takes the template before the style.
 */
public class GetChatInfoData {

    private String llm;
    private String promptTemplate;
    private String llmStyle;

    public GetChatInfoData() {
    }

    public GetChatInfoData(String llm, String promptTemplate, String llmStyle) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }

    public void setPromptTemplate(String promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    public String getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(String llmStyle) {
        this.llmStyle = llmStyle;
    }
}
