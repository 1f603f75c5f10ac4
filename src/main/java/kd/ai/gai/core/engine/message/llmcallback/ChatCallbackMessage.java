/*
 * Adds only the user's original text to the shared LLMParsedMessage callback fields.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * 中控选择流程的回调，带回用户的原始输入
 */
public class ChatCallbackMessage extends LLMParsedMessage {

    private String userInput;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
