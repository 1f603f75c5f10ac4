/*
 * An Action that adds a single long plugin ID to the inherited input mappings.
 */
package kd.ai.gai.core.engine.flow;

public class JavaPluginAction extends Action {

    // 插件ID
    private long actionId;

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }
}
