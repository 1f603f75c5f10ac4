/*
 * Terminal node of a flow, holding output variable definitions and a list of variable mappings;
 * both lists remain null until their setters are called.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class End extends Node{
    // Parameters 输出参数
    private List<Var> outputVars;
    private List<VarMapper> outParamMap;

    public List<Var> getOutputVars() {
        return outputVars;
    }

    public void setOutputVars(List<Var> outputVars) {
        this.outputVars = outputVars;
    }

    public List<VarMapper> getOutParamMap() {
        return outParamMap;
    }

    public void setOutParamMap(List<VarMapper> outParamMap) {
        this.outParamMap = outParamMap;
    }
}
