package kd.ai.gai.core.domain.dto;

/**
 * 流程（技能）定义。flowData 是编排好的流程，存为 JsonUtil.toBase64String(flow) 的文本。
 */
public class Process {

    private long id;
    private String number;
    private String name;
    private String desc;
    private String appId;
    private String flowData;

    public Process() {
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFlowData() {
        return flowData;
    }

    public void setFlowData(String flowData) {
        this.flowData = flowData;
    }
}
