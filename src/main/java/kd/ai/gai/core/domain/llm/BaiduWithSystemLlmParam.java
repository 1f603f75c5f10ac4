/*
 * Request parameters for a chat call that takes a separate system text besides the message list.
 * They also carry user_id, a stream flag that starts false, and three sampling values:
 * temperature, top_p and penalty_score. Constructors apply an LlmStyle preset through the final
 * setLlmStyle, with BALANCE as the default. Field initializers such as stream = false run before
 * any constructor body. Their position after the constructors in the source therefore does not
 * change the result.
 */
package kd.ai.gai.core.domain.llm;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaidu;
import kd.ai.gai.core.enuz.LlmStyle;

public class BaiduWithSystemLlmParam extends LlmParam {
    private String system;

    public BaiduWithSystemLlmParam() {
        this.setLlmStyle(LlmStyle.BALANCE);
    }

    /**
     * A null llmStyle makes the switch in setLlmStyle throw NullPointerException.
     */
    public BaiduWithSystemLlmParam(LlmStyle llmStyle) {
        this.setLlmStyle(llmStyle);
    }

    private boolean stream = false;
    private String user_id;
    private List<MessageItem4AzureBaidu> messages;
    private float temperature;
    private float top_p;
    private float penalty_score;

    /**
     * Overrides the stream accessors to use this class's own field, which starts false.
     */
    @Override
    public boolean isStream() {
        return stream;
    }

    @Override
    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public List<MessageItem4AzureBaidu> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaidu> messages) {
        this.messages = messages;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
    }

    public float getPenalty_score() {
        return penalty_score;
    }

    public void setPenalty_score(float penalty_score) {
        this.penalty_score = penalty_score;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    /**
     * Every preset keeps top_p at 1 and differs only in temperature and penalty_score. CREATIVITY
     * gives 0.8 and 2, and PRECISION gives 0.2 and 1. BALANCE, or any other style, gives 0.5 and
     * 1.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle) {
        switch (llmStyle) {
            case CREATIVITY:
                this.temperature = 0.8f;
                this.top_p = 1f;
                this.penalty_score = 2f;
                break;
            case PRECISION:
                this.temperature = 0.2f;
                this.top_p = 1f;
                this.penalty_score = 1f;
                break;
            case BALANCE:
            default:
                this.temperature = 0.5f;
                this.top_p = 1f;
                this.penalty_score = 1f;
                break;
        }
    }
}
