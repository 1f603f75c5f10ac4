/*
 * Routes each engine message to a handler class found in one of two static tables by the message's
 * exact runtime class. runHandler looks in the message table and calls process with the Context;
 * callback looks in the callback table and calls callback with the message alone. The tables are
 * filled once in the static block and only read after that. Each call builds a new handler through
 * its no-argument constructor, so handler fields hold no state from one message to the next. A
 * class missing from a table, or a constructor that fails, becomes a KDBizException.
 */
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.handler.APILLMHandler;
import kd.ai.gai.core.engine.handler.ChatHandler;
import kd.ai.gai.core.engine.handler.ConfirmHandler;
import kd.ai.gai.core.engine.handler.EndFlowHandler;
import kd.ai.gai.core.engine.handler.FlowErrorHandler;
import kd.ai.gai.core.engine.handler.FlowNextHandler;
import kd.ai.gai.core.engine.handler.JavaActionHandler;
import kd.ai.gai.core.engine.handler.LLMActionHandler;
import kd.ai.gai.core.engine.handler.LLMHandler;
import kd.ai.gai.core.engine.handler.MessageHandler;
import kd.ai.gai.core.engine.handler.MserviceLLMHandler;
import kd.ai.gai.core.engine.handler.PromptTestHandler;
import kd.ai.gai.core.engine.handler.StartFlowHandler;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ConfirmCallbackMessage;
import kd.ai.gai.core.engine.message.ConfirmMessage;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.FlowNextMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.bos.exception.KDBizException;

/**
 * 按消息的实际类型找到处理器：消息交给 IMessageHandler，回调消息交给 IActionCallBack。
 * 每次调用新建一个处理器实例。
 */
public class HandlerFactory {

    /**
     * Maps each message class to the handler class whose process method runs it.
     */
    private static final Map<Class<? extends Message>, Class<?>> MESSAGE_HANDLERS = new HashMap<>();

    /**
     * Maps each callback message class to the handler whose callback method runs it; LLMHandler,
     * ChatHandler and some others appear in both tables in their two roles.
     */
    private static final Map<Class<? extends Message>, Class<?>> CALLBACK_HANDLERS = new HashMap<>();

    static {
        // The lookup uses getClass(), so a subclass of a listed message finds no entry unless it
        // is listed itself.
        MESSAGE_HANDLERS.put(ChatMessage.class, ChatHandler.class);
        MESSAGE_HANDLERS.put(StartFlowMessage.class, StartFlowHandler.class);
        MESSAGE_HANDLERS.put(FlowNextMessage.class, FlowNextHandler.class);
        MESSAGE_HANDLERS.put(EndFlowMessage.class, EndFlowHandler.class);
        MESSAGE_HANDLERS.put(FlowErrorMessage.class, FlowErrorHandler.class);
        MESSAGE_HANDLERS.put(JavaActionMessage.class, JavaActionHandler.class);
        MESSAGE_HANDLERS.put(LLMActionMessage.class, LLMActionHandler.class);
        MESSAGE_HANDLERS.put(LLMMessage.class, LLMHandler.class);
        MESSAGE_HANDLERS.put(MsgNodeMessage.class, MessageHandler.class);
        MESSAGE_HANDLERS.put(StopStreamMessage.class, StopStreamHandler.class);
        MESSAGE_HANDLERS.put(APILLMMessage.class, APILLMHandler.class);
        MESSAGE_HANDLERS.put(ConfirmMessage.class, ConfirmHandler.class);

        // PromptTestHandler and MserviceLLMHandler are found only in this table, so they run only
        // as callbacks; ForwardMessage goes to JavaActionHandler.
        CALLBACK_HANDLERS.put(LLMRawMessage.class, LLMHandler.class);
        CALLBACK_HANDLERS.put(LLMActionCallbackMessage.class, LLMActionHandler.class);
        CALLBACK_HANDLERS.put(ChatCallbackMessage.class, ChatHandler.class);
        CALLBACK_HANDLERS.put(APICallbackMessage.class, APILLMHandler.class);
        CALLBACK_HANDLERS.put(PromptTestCallbackMessage.class, PromptTestHandler.class);
        CALLBACK_HANDLERS.put(MserviceLLMCallbackMessage.class, MserviceLLMHandler.class);
        CALLBACK_HANDLERS.put(ForwardMessage.class, JavaActionHandler.class);
        CALLBACK_HANDLERS.put(ConfirmCallbackMessage.class, ConfirmHandler.class);
    }

    private HandlerFactory() {
    }

    /**
     * 执行消息对应的处理器
     */
    @SuppressWarnings("unchecked")
    public static Result runHandler(Context context, Message message) {
        // A table entry that is not an IMessageHandler fails at this cast with ClassCastException;
        // the handler's Result is returned unchanged.
        IMessageHandler<Message> handler = (IMessageHandler<Message>) newHandler(MESSAGE_HANDLERS, message);
        return handler.process(context, message);
    }

    /**
     * 执行回调消息对应的回调处理器
     */
    @SuppressWarnings("unchecked")
    public static void callback(Message message) {
        // No Context is passed in here; the callback handler gets only the message.
        IActionCallBack<Message> callBack = (IActionCallBack<Message>) newHandler(CALLBACK_HANDLERS, message);
        callBack.callback(message);
    }

    private static Object newHandler(Map<Class<? extends Message>, Class<?>> handlers, Message message) {
        // For example, a ChatMessage finds ChatHandler in the message table, but passed to
        // callback it finds no entry and the KDBizException below is thrown.
        Class<?> handlerClass = handlers.get(message.getClass());
        if (handlerClass == null) {
            throw new KDBizException(Errors.handlerNotExistedError(message.getClass().getName()));
        }
        try {
            // Each handler needs a no-argument constructor; a private one throws
            // IllegalAccessException, which is caught below.
            return handlerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Every reflection failure, including an exception thrown inside the constructor,
            // becomes one KDBizException naming the handler class and the exception's message.
            throw new KDBizException(Errors.instanceHandlerError(handlerClass.getName() + ": " + e.getMessage()));
        }
    }
}
