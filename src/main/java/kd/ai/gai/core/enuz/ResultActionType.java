package kd.ai.gai.core.enuz;

/**
 * 推送给页面的动作类型（ActionVO.type），页面按常量名分派，所以名称不能改动。
 */
public enum ResultActionType {
    /**
     * 助手初始化
     */
    initial,
    /**
     * 聊天回复
     */
    chat,
    /**
     * 多条消息
     */
    multiMsg,
    /**
     * 获取聊天信息（模型、风格、提示模板）
     */
    getChatInfo,
    /**
     * 注入变量值
     */
    injectInfo,
    /**
     * 转发给前端执行的操作
     */
    forward,
    /**
     * 错误消息
     */
    error,
    /**
     * 服务端处理中
     */
    waiting,
    /**
     * 服务端处理完成
     */
    waitingDone,
    /**
     * 改变助手配置
     */
    changeConfig,
    /**
     * 流式输出完成
     */
    streamDone,
    /**
     * 流式输出开始
     */
    streamStart,
    /**
     * 可执行流程列表
     */
    processList,
    /**
     * 聊天底栏（参考文件等）
     */
    chatBottom,
    /**
     * 用户协议
     */
    userAgree
}
