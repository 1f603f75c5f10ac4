package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * A variable of a node. An input variable carries its configured value; the others are filled
 * through the node's mappers.
 */
public class Var implements Serializable {
    // 变量名称
    private String name;
    // 变量类型
    private String type;
    // 是否为配置的输入值
    private boolean input;
    // 配置的值
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
