/*
 * Carries what is needed to run one Java plugin node. This is the flow and node ids, the business
 * page and app it runs under, the class and action name to invoke, and the node inputs as a string
 * map. Every field is a plain mutable property, and the primitive ids read as 0 until set.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * 执行Java插件节点：className 的 actionName 操作，params 为节点的输入数据
 */
public class JavaActionMessage extends Message {

    private String pageId;
    private long flowId;
    private int nodeId;
    private String appId;
    private String className;
    /**
     * Operation name within className, kept as a plain string with no check here.
     */
    private String actionName;
    // 前端操作：结果推送到页面，由页面回传 ForwardMessage 继续流程
    private boolean frontOperation;
    /**
     * Node input values; the map is stored and returned by reference, so later changes to it show
     * through this message.
     */
    private Map<String, String> params;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public boolean isFrontOperation() {
        return frontOperation;
    }

    public void setFrontOperation(boolean frontOperation) {
        this.frontOperation = frontOperation;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
