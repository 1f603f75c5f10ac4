package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * Edge between two nodes, held by node ids. -1 marks an end that is not attached.
 */
public class Transfer implements Serializable {
    // 连线ID
    private int id;
    // 起点节点ID
    private int fromNodeId;
    // 终点节点ID
    private int toNodeId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFromNodeId() {
        return fromNodeId;
    }

    public void setFromNodeId(int fromNodeId) {
        this.fromNodeId = fromNodeId;
    }

    public int getToNodeId() {
        return toNodeId;
    }

    public void setToNodeId(int toNodeId) {
        this.toNodeId = toNodeId;
    }
}
