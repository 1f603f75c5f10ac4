package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * 确认消息
 */
public class ConfirmMessage extends Message {
}
