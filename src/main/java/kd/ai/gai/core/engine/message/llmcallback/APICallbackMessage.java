package kd.ai.gai.core.engine.message.llmcallback;

/**
 * OpenAPI 调用的回调
 */
public class APICallbackMessage extends LLMParsedMessage {
}
