/*
 * Request to call the model from the OpenAPI entry. It carries the user's text, the prompt id, a
 * stream flag and a string parameter map.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * OpenAPI 入口调用大模型，回调结果存入 GaiCache
 */
public class APILLMMessage extends Message {

    private String userInput;
    /**
     * Only an id is carried for the prompt, with no Prompt object as in LLMMessage; as a primitive
     * it reads 0 when unset.
     */
    private long promptId;
    private boolean stream;
    /**
     * Null until set; the getter returns the stored map, not a copy.
     */
    private Map<String, String> paramMap;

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

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
