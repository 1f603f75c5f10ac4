/*
 * A mutable pair of action type and payload pushed to the page.
 */
package kd.ai.gai.core.domain.vo;

import kd.ai.gai.core.enuz.ResultActionType;

/**
 * 推送给页面的一个动作：类型和该类型的数据。
 */
public class ActionVO {

    private ResultActionType type;
    /**
     * The payload's shape depends on type.
     */
    private Object data;

    public ActionVO() {
    }

    public ResultActionType getType() {
        return type;
    }

    public void setType(ResultActionType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
