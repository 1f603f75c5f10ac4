package kd.ai.gai.core.enuz;

/**
 * 转发给前端处理的操作类型，前端按名称（toString）分派。
 */
public enum ForwardType {
    /**
     * 前端业务操作：前端取出 actionKey 对应的结果执行，完成后回传 forwardMsgKey 对应的消息继续流程
     */
    javaAction
}
