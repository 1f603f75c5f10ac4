/*
 * A serializable bean for one process as shown to pages and to the assistant. It has a no-argument
 * constructor and setters alongside a four-argument constructor.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 页面和助手使用的流程信息：id（流程id的文本）、编码、名称和技能描述。保存在缓存的 Context 中，
 * 所以保持为普通的 bean。
 */
public class ProcessData implements Serializable {

    /**
     * The process id as decimal text, for example 1001 becomes "1001".
     */
    private String id;
    private String number;
    private String name;
    /**
     * 技能描述，供大模型选择流程
     */
    private String serviceDes;

    public ProcessData() {
    }

    /**
     * The order is id, number, name, description; all four are Strings, so a swapped pair still
     * compiles.
     */
    public ProcessData(String id, String number, String name, String serviceDes) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.serviceDes = serviceDes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getServiceDes() {
        return serviceDes;
    }

    public void setServiceDes(String serviceDes) {
        this.serviceDes = serviceDes;
    }
}
