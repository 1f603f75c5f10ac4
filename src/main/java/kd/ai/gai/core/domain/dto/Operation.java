/*
 * A mutable bean naming one operation for a Java plugin node, set field by field through its
 * setters. It records the app the operation lives in, the class that implements it, the
 * operation's name and the side that executes it.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.OperationType;

/**
 * Java插件节点调用的操作：所在应用、服务类名、操作名称和执行端。
 */
public class Operation {

    /**
     * Id of the app that holds the service class.
     */
    private String appid;
    /**
     * 实现操作的类名（系统操作为 SysOperateHandler 的类名）
     */
    private String serviceName;
    /**
     * 操作名称
     */
    private String action;
    /**
     * Which side executes the operation, as an OperationType value.
     */
    private OperationType operationType;

    public Operation() {
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }
}
