/*
 * Entry node of a flow, holding input variable definitions; the list stays null until set.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class Start extends Node{
    // 输入参数定义
    private List<Var> inputVars;

    public List<Var> getInputVars() {
        return inputVars;
    }

    public void setInputVars(List<Var> inputVars) {
        this.inputVars = inputVars;
    }
}
