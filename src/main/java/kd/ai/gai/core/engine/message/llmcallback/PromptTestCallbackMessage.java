package kd.ai.gai.core.engine.message.llmcallback;

/**
 * 提示词测试(playground)的回调
 */
public class PromptTestCallbackMessage extends LLMParsedMessage {
}
