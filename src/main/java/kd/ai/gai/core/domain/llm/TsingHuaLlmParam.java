/*
 * Request parameters for a single-query model call: a query string, temperature, max_length and a
 * stream flag that starts false. Constructors apply an LlmStyle preset through the final
 * setLlmStyle, using BALANCE when none is given.
 */
package kd.ai.gai.core.domain.llm;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;

public class TsingHuaLlmParam extends LlmParam {
    private int max_length;
    private float temperature;
    private String query;

    private boolean stream = false;

    public TsingHuaLlmParam() {
        this.setLlmStyle(LlmStyle.BALANCE);
    }

    public TsingHuaLlmParam(LlmStyle llmStyle) {
        this.setLlmStyle(llmStyle);
    }

    public int getMax_length() {
        return max_length;
    }

    public void setMax_length(int max_length) {
        this.max_length = max_length;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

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

    /**
     * Every preset sets max_length to 2048; only temperature changes. It is 0.8 for CREATIVITY,
     * 0.01 for PRECISION, and 0.5 for BALANCE or any other value. A null style throws
     * NullPointerException in the switch.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle) {
        switch (llmStyle) {
            case CREATIVITY:
                this.temperature = 0.8f;
                this.max_length = 2048;
                break;
            case PRECISION:
                this.temperature = 0.01f;
                this.max_length = 2048;
                break;
            case BALANCE:
            default:
                this.temperature = 0.5f;
                this.max_length = 2048;
                break;
        }
    }

}
