/*
 * Delivers a prompt test result to the playground page. Page and session ids come from the Context
 * cached for the chat session, so that context must be in FlowCacheData before the callback
 * arrives. An error code other than OK pushes only the error. Otherwise it pushes stream chunks,
 * the stream end or a whole non-stream reply, and then the reference file footer.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.service.WebSocketService;

public class PromptTestHandler implements IActionCallBack<PromptTestCallbackMessage> {
    @Override
    public void callback(PromptTestCallbackMessage callbackMessage) {
        // 流程数据从缓存取
        String chatSessionId = callbackMessage.getChatSessionId();
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        String assistantPageId = context.getAssistantPageId();
        String rootPageId = context.getRootPageId();
        String globalSessionId = context.getGlobalSessionId();
        String taskId = callbackMessage.getTaskId();
        // Chat and stream pushes below carry the fixed flow id "0", while the footer call uses the
        // message's own flow id.
        String flowId = "0";

        // 推送chat消息
        if (!Errors.OK.getCode().equals(callbackMessage.getErrCode())) {
            // This branch returns before any chat or footer push, so a failed test shows only its
            // error code and message.
            WebSocketService.pushErrMsg(Constant.SELF_CONTROL_PLAYGROUND, assistantPageId, rootPageId,
                    globalSessionId, callbackMessage.getErrCode(), callbackMessage.getErrMsg());
            return;
        }
        if (callbackMessage.isStream()) {
            // The final stream message goes through pushStreamDown with its value. Earlier chunks
            // go through pushStreamChat with their sequence number, so the page can place them in
            // order.
            if (callbackMessage.isEnd()) {
                WebSocketService.pushStreamDown(Constant.SELF_CONTROL_PLAYGROUND, assistantPageId, rootPageId,
                        globalSessionId, chatSessionId, taskId, flowId, callbackMessage.getLlmValue());
            } else {
                WebSocketService.pushStreamChat(Constant.SELF_CONTROL_PLAYGROUND, assistantPageId, rootPageId,
                        globalSessionId, chatSessionId, taskId, flowId, callbackMessage.getSeqNo(), callbackMessage.getLlmValue(), false);
            }
        } else {
            // Without streaming, the whole reply goes out as one chat push.
            WebSocketService.pushChat(Constant.SELF_CONTROL_PLAYGROUND, assistantPageId, taskId, rootPageId,
                    globalSessionId, chatSessionId, callbackMessage.getLlmValue());
        }
      // 发送底部消息，即 参考文件信息
        LLMActionHandler.sendChatBottomMsg(Constant.SELF_CONTROL_PLAYGROUND, assistantPageId, rootPageId,
                globalSessionId, chatSessionId, taskId,callbackMessage.getFlowId() + "", "参考文件", callbackMessage.getFileIdList());
    }
}
