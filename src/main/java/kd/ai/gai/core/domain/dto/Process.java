/*
 * A mutable bean for a process row: its id, its number and the encoded flow.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 流程（技能）定义。flowData 是编排好的流程，存为 JsonUtil.toBase64String(flow) 的文本。
 */
public class Process {

    private long id;
    private String number;
    /**
     * FlowCacheData.createFlow rejects an empty value and otherwise decodes it with
     * JsonUtil.fromBase64String.
     */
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

    public String getFlowData() {
        return flowData;
    }

    public void setFlowData(String flowData) {
        this.flowData = flowData;
    }
}
