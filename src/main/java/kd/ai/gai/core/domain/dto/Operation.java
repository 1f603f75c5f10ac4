package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.OperationType;

/**
 * Java插件节点调用的操作：所在应用、服务类名、操作名称和执行端。
 */
public class Operation {

    private long id;
    private String number;
    private String name;
    private String appid;
    /**
     * 实现操作的类名（系统操作为 SysOperateHandler 的类名）
     */
    private String serviceName;
    /**
     * 操作名称
     */
    private String action;
    private OperationType operationType;

    public Operation() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
