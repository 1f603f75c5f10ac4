/*
 * Callback contract for one asynchronous Message subtype.
 */
package kd.ai.gai.core.engine;

/**
 * 异步回调处理器，处理一种回调消息
 */
public interface IActionCallBack<T extends Message> {

    void callback(T msg);
}
