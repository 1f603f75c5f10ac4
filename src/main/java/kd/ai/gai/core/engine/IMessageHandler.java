/*
 * Handles one Message subtype per call, with a Context, returning a Result.
 */
package kd.ai.gai.core.engine;

/**
 * 消息处理器，处理一种消息并返回处理结果
 */
public interface IMessageHandler<T extends Message> {

    Result process(Context context, T message);
}
