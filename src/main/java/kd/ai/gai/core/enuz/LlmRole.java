package kd.ai.gai.core.enuz;

/**
 * 对话消息的角色。常量名即请求中的 role 取值（fastjson 按名称输出枚举），所以保持小写。
 */
public enum LlmRole {
    system,
    user,
    assistant
}
