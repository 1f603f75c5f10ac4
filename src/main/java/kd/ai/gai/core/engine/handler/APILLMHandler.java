/*
 * Bridges the OpenAPI path to the LLM handler. process wraps the API request in an LLMMessage
 * whose callback message is an APICallbackMessage tied to the current chat session, runs it
 * through HandlerFactory and flags the result as callback-driven. When the LLM answers, callback
 * receives that APICallbackMessage, takes a counter for its task id from GaiCache, and stores the
 * answer in the cache as JSON APILLMData.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.engine.APILLMData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class APILLMHandler implements IMessageHandler<APILLMMessage>, IActionCallBack<APICallbackMessage> {

    private static final Log logger = LogFactory.getLog(APILLMHandler.class);

    @Override
    public void callback(APICallbackMessage msg) {

        String msgStr = JSON.toJSONString(msg);
        logger.info("【GPT提示-OpenApi服务】API回调，回调信息：{} ", msgStr);
        String chatSessionId = msg.getChatSessionId();

        String taskId = msg.getTaskId();
        // The counter value goes both into the stored bean and into the cache key, so an entry is
        // located by task id plus counter rather than by task id alone.
        long counter = GaiCache.counter(taskId);
        APILLMData llmCallbackBean = new APILLMData(msg.getTaskId(), msg.getErrCode(), msg.getErrMsg(), counter,
                msg.isStream(), msg.isEnd(), msg.getLlmValue());
        String key = GaiCache.buildOpenApiKey(taskId, counter);

        String llmValue = JSON.toJSONString(llmCallbackBean);
        GaiCache.put(key, llmValue);
        logger.info("【GPT提示-OpenApi服务】API回调,写入：chatSessionId :{}, 计数器：{}, key:{} ,msg: {}", chatSessionId, counter,
                key, llmValue);
    }

    @Override
    public Result process(Context context, APILLMMessage msg) {

        APICallbackMessage callbackMsg = new APICallbackMessage();
        callbackMsg.setChatSessionId(context.getChatSessionId());

        // Stream flag, prompt id, user input and parameter map are copied unchanged from the API
        // request; only the chat session id comes from the context.
        LLMMessage message = new LLMMessage();
        message.setCallbackMessage(callbackMsg);
        message.setUserInput(msg.getUserInput());
        message.setPromptId(msg.getPromptId());
        message.setStream(msg.isStream());
        message.setParamMap(msg.getParamMap());

        Result result = HandlerFactory.runHandler(context, message);
        // The result is marked as a callback result because the LLM answer arrives later through
        // callback, not in this return value.
        result.setCallback(true);
        return result;
    }
}
