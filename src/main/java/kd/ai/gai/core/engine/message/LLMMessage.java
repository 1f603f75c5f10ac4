/*
 * General request to call the model, bundling the text, a prompt given whole or by id, stream and
 * sync flags, parameters and a callback template. callbackMessage is typed as the abstract
 * LLMParsedMessage. Any concrete subclass, such as ChatCallbackMessage, APICallbackMessage or
 * MserviceLLMCallbackMessage, can be placed there, and it then brings its own flowId, nodeId and
 * other shared fields.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

/**
 * 调用大模型。异步调用的结果经 callbackMessage 的类型交给对应的回调处理器；
 * sync 为 true 时同步返回结果。prompt 为空时按 promptId 加载。
 */
public class LLMMessage extends Message {

    private LLMParsedMessage callbackMessage;
    private String userInput;
    /**
     * Read when prompt is null. As a primitive it reads 0 when never set.
     */
    private long promptId;
    private Prompt prompt;
    private boolean stream;
    /**
     * Independent of stream. Both flags default to false, so an unset message asks for an
     * asynchronous, non-streamed call.
     */
    private boolean sync;
    /**
     * Stored by reference and null until set.
     */
    private Map<String, String> paramMap;

    public LLMParsedMessage getCallbackMessage() {
        return callbackMessage;
    }

    public void setCallbackMessage(LLMParsedMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
