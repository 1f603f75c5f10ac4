/*
 * The three ids a node callback needs to find its session, its flow instance and the node after
 * which the flow resumes.
 */
package kd.ai.gai.core.engine;

/**
 * 节点回调消息：流程从 nodeId 之后的节点继续执行
 */
public interface ActionCallbackMessage {

    String getChatSessionId();

    long getFlowId();

    int getNodeId();
}
