/*
 * Base for flow steps placed between the start and end nodes, adding a list of input variable
 * mappings that stays null until set.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public abstract class Action extends Node{
    // 输入变量映射
    private List<VarMapper> inParamMap;

    public List<VarMapper> getInParamMap() {
        return inParamMap;
    }

    public void setInParamMap(List<VarMapper> inParamMap) {
        this.inParamMap = inParamMap;
    }
}
