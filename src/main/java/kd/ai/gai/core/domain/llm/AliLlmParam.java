/*
 * Request parameters for a model call. They carry a model name that defaults to qwen-plus-v1, a
 * JSON object of extra parameters and an AliLlmParamInput. Unlike the other parameter classes
 * here, LlmStyle has no effect: setLlmStyle does nothing, and the constructor never calls it.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.llm.base.AliLlmParamInput;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;

public class AliLlmParam extends LlmParam {
    private String model = "qwen-plus-v1";
    private JSONObject parameters;
    private AliLlmParamInput input;


    /**
     * Seeds parameters with M6_SEARCH_IN_FIRST_QUERY and M6_NUM_WEB_SEARCH, both set to 0.
     * setParameters replaces the whole object, so those two keys are lost unless the new object
     * includes them.
     */
    public AliLlmParam() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("M6_SEARCH_IN_FIRST_QUERY", 0);
        jsonObject.put("M6_NUM_WEB_SEARCH", 0);
        this.parameters = jsonObject;
    }


    @Override
    protected void setLlmStyle(LlmStyle llmStyle) {
        // no style-dependent parameters for this model
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    public AliLlmParamInput getInput() {
        return input;
    }

    public void setInput(AliLlmParamInput input) {
        this.input = input;
    }
}
