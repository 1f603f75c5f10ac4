package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * 确认消息的回调
 */
public class ConfirmCallbackMessage extends Message {
}
