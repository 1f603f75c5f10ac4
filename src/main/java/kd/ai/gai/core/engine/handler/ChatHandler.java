/*
 * Dispatches a chat turn for an assistant. process either starts a flow the user already picked,
 * or validates the assistant setup and asks the LLM, in a non-streaming call, which of the
 * assistant's flows fits the input, passing the flows as a skill list. callback then receives the
 * LLM reply and looks up the session context from FlowCacheData. An error reply is pushed to the
 * page, a reply containing a known flow id starts that flow through a StartFlowMessage, and any
 * other reply is pushed as a plain chat answer.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.vo.ProcessData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ChatHandler implements IMessageHandler<ChatMessage>, IActionCallBack<ChatCallbackMessage> {

    private static final Log log = LogFactory.getLog(ChatHandler.class);

    @Override
    public Result process(Context context, ChatMessage message) {

        // A non-zero process id skips validation and the LLM call entirely, and the flow starts
        // with an empty input parameter map.
        if (message.getProcessId() != 0) {
            // 用户选择流程，直接启动流程
            log.info("用户选择流程{},直接启动流程", message.getProcessId());
            return startFlow(context, message.getProcessId(), message.getUserInput(), Collections.emptyMap());
        }

        // On a validation failure the error is both pushed over WebSocket and returned, so no LLM
        // call is made.
        ErrorCode errorCode = verifyData(context, message);
        if (errorCode != null) {
            sendError(context, errorCode);
            return new Result(errorCode);
        }

        List<ProcessData> flowList = context.getFlowList();
        List<Map<String, String>> flowMapList = new ArrayList<>(flowList.size());
        // Each flow becomes a map with keys ID and DESCRIPTION; two flows yield a JSON array of
        // two such objects in flow-list order.
        for (ProcessData processData : flowList) {
            Map<String, String> skillMap = new HashMap<>();
            skillMap.put("ID", processData.getId());
            skillMap.put("DESCRIPTION", processData.getServiceDes());

            flowMapList.add(skillMap);
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Map<String, String> paraMap = new HashMap<>();
        paraMap.put("NAME", context.getAssistant().getName());
        paraMap.put("SKILL_LIST", JSON.toJSONString(flowMapList));
        // The only assistant context given to the prompt is the current server time, formatted to
        // the second.
        String assistantContext = "-当前时间: " + format.format(new Date()) + "\n";
        paraMap.put("ASSISTANT_CONTEXT", assistantContext);

        ChatCallbackMessage callbackMsg = new ChatCallbackMessage();
        callbackMsg.setParseOutput(false);
        callbackMsg.setChatSessionId(context.getChatSessionId());
        // The user input rides on the callback message so that callback can hand it to the started
        // flow without the original request.
        callbackMsg.setUserInput(message.getUserInput());

        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMsg);

        llmMessage.setUserInput(message.getUserInput());
        llmMessage.setPromptId(context.getAssistant().getPromptId());

        llmMessage.setStream(false);

        llmMessage.setParamMap(paraMap);
        llmMessage.setChatSessionId(context.getChatSessionId());

        Result result = HandlerFactory.runHandler(context, llmMessage);
        result.setCallback(true);

        // The waiting indicator is pushed after the LLM call is dispatched, using the task id from
        // its result.
        WebSocketService.pushWaiting(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), 0, result.getTaskId());

        return result;
    }

    /**
     * Checks run in a fixed order and the first failure wins: missing assistant, null or empty
     * flow list, zero prompt id, then empty user input.
     */
    private ErrorCode verifyData(Context context, ChatMessage chatMessage) {
        if (context.getAssistant() == null) {
            return Errors.ASSISTANT_NOT_INIT;
        }

        List<ProcessData> flowList = context.getFlowList();
        if (flowList == null || flowList.isEmpty()) {
            return Errors.ASSISTANT_NO_FLOW;
        }

        if (context.getAssistant().getPromptId() == 0) {
            return Errors.ASSISTANT_NO_PROMPT;
        }

        if (StringUtils.isEmpty(chatMessage.getUserInput())) {
            return Errors.noUserInputError();
        }

        return null;
    }

    private void sendError(Context context, ErrorCode errorCode) {
        log.error("code: {} message: {}", errorCode.getCode(), errorCode.getMessage());
        WebSocketService.pushErrMsg(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), errorCode.getCode(), errorCode.getMessage());
    }

    @Override
    public void callback(ChatCallbackMessage callbackMessage) {
        // The context is re-read from the flow cache by chat session id, since the callback
        // receives no Context of its own.
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        if (context == null) {
            log.error("chat session id [{}] , context is null", callbackMessage.getChatSessionId());
            return;
        }

        String errCode = callbackMessage.getErrCode();
        // Any error code other than the OK code, including null, is treated as a failure and
        // pushed to the page.
        if (!Errors.OK.getCode().equals(errCode)) {
            log.error("回调错误,{}", callbackMessage);
            WebSocketService.pushErrMsg(null, context.getAssistantPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(),
                    callbackMessage.getErrCode(),
                    callbackMessage.getErrMsg());
            return;
        }
        long processId = getProcessId(context, callbackMessage.getLlmValue());
        // Zero means no flow id matched, so the LLM text is shown as an ordinary chat reply.
        if (processId == 0) {
            WebSocketService.pushChat(
                    null,
                    context.getAssistantPageId(),
                    callbackMessage.getTaskId(),
                    context.getRootPageId(),
                    context.getGlobalSessionId(),
                    context.getChatSessionId(),
                    callbackMessage.getLlmValue());
            return;
        }

        log.info("中控启动流程{}", processId);
        // 根据processId启动流程
        startFlow(context, processId, callbackMessage.getUserInput(), Collections.emptyMap());
    }

    /**
     * 根据LLM返回的信息提取流程ID
     */
    private long getProcessId(Context context, String llmValue) {
        // Matching is a plain substring test in flow-list order and the first hit wins: with ids
        // 12 and 123 in that order, a reply of 123 returns 12. The matched id must parse as a
        // long.
        List<ProcessData> list = context.getFlowList();
        if (list == null || list.isEmpty()) {
            return 0;
        }

        for (ProcessData processData : list) {
            if (llmValue.contains(processData.getId())) {
                return Long.parseLong(processData.getId());
            }
        }

        return 0;
    }

    /**
     * Both callers pass an empty parameter map; the message runs through HandlerFactory and its
     * Result is returned as is.
     */
    private Result startFlow(Context context,
                             long processId,
                             String userInput,
                             Map<String, String> inParaMap) {
        StartFlowMessage message = new StartFlowMessage();
        message.setProcessId(processId);
        message.setChatSessionId(context.getChatSessionId());
        message.setInParams(inParaMap);
        message.setUserInput(userInput);
        return HandlerFactory.runHandler(context, message);
    }

}
