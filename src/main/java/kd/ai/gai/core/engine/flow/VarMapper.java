/*
 * Serializable mapping from an input variable name to a named output variable on the node with the
 * given ID, as the field comments describe.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

public class VarMapper implements Serializable {

    // 输入参数/变量名称
    private String inVarName;
    // 输出参数所在节点ID
    private int outNodeId;
    // 输出参数名称
    private String outVarName;

    public String getInVarName() {
        return inVarName;
    }

    public void setInVarName(String inVarName) {
        this.inVarName = inVarName;
    }

    /**
     * A node ID from the flow's shared counter; the default of 0 is also the ID initNewFlow gives
     * Start in a fresh Flow.
     */
    public int getOutNodeId() {
        return outNodeId;
    }

    public void setOutNodeId(int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return outVarName;
    }

    public void setOutVarName(String outVarName) {
        this.outVarName = outVarName;
    }
}
