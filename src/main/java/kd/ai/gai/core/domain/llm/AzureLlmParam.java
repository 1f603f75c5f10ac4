/*
 * Request parameters for a chat-style model call: the sampling settings temperature, top_p,
 * presence_penalty and frequency_penalty, a user string, a list of MessageItem4AzureBaidu messages
 * and an input token count. Each constructor applies an LlmStyle preset through setLlmStyle, using
 * BALANCE when none is given. The plain setters can then override single values afterwards.
 * toString renders the object as JSON with fastjson.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaidu;
import kd.ai.gai.core.enuz.LlmStyle;

public class AzureLlmParam extends LlmParam {

    private float top_p;
    private float frequency_penalty;
    private float presence_penalty;
    private float temperature;
    private String user;
    private List<MessageItem4AzureBaidu> messages;
    /**
     * serialize = false keeps the token count out of the fastjson output, so toString and any JSON
     * built the same way omit it.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    /**
     * With no style given, the BALANCE preset applies: temperature 0.5, top_p 0.95 and both
     * penalties 0.
     */
    public AzureLlmParam() {
        this.setLlmStyle(LlmStyle.BALANCE);
    }

    /**
     * A null llmStyle makes the switch in setLlmStyle throw NullPointerException rather than reach
     * the default branch.
     */
    public AzureLlmParam(LlmStyle llmStyle) {
        this.setLlmStyle(llmStyle);
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
    }

    public float getFrequency_penalty() {
        return frequency_penalty;
    }

    public void setFrequency_penalty(float frequency_penalty) {
        this.frequency_penalty = frequency_penalty;
    }

    public float getPresence_penalty() {
        return presence_penalty;
    }

    public void setPresence_penalty(float presence_penalty) {
        this.presence_penalty = presence_penalty;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public List<MessageItem4AzureBaidu> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaidu> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    @Override
    public int getInPutToken() {
        return inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    /**
     * final, so the call from the constructors can never run a subclass override on a half-built
     * object. Each case writes all four sampling fields, so a later style call fully replaces an
     * earlier one. For example, PRECISION gives temperature 0, top_p 0.95 and both penalties 0.5.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle) {
        switch (llmStyle) {
            case CREATIVITY:
                temperature = 0.8f;
                top_p = 0.9f;
                presence_penalty = 0.1f;
                frequency_penalty = 0.1f;
                break;
            case PRECISION:
                temperature = 0f;
                top_p = 0.95f;
                presence_penalty = 0.5f;
                frequency_penalty = 0.5f;
                break;
            case BALANCE:
            // Any style not listed above falls through to the same preset as BALANCE.
            default:
                temperature = 0.5f;
                top_p = 0.95f;
                presence_penalty = 0f;
                frequency_penalty = 0.0f;
                break;
        }
    }
}
