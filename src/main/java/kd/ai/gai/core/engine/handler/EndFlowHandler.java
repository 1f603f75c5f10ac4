/*
 * Finishes a flow for a chat session. It tells the page the waiting state is over, then drops the
 * flow's cached data, and it returns an OK result even when the flow was not in the cache.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EndFlowHandler implements IMessageHandler<EndFlowMessage> {

    private static final Log log = LogFactory.getLog(EndFlowHandler.class);

    @Override
    public Result process(Context context, EndFlowMessage message) {

        // 通知流程结束
        WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId());

        clearFlowCacheData(context, message);

        return new Result(Errors.OK);
    }

    /**
     * 清除本次会话中流程运行产生的数据
     */
    private void clearFlowCacheData(Context context, EndFlowMessage message) {

        String chatSessionId = context.getChatSessionId();
        long flowId = message.getFlowId();

        // Node ids come from the cached flow itself, so the start node and every action node are
        // cleared before the flow entry is removed; a missing flow is only logged.
        Flow flow = FlowCacheData.getFlowById(chatSessionId, flowId);
        if (flow != null) {
            // 清除开始节点缓存
            FlowCacheData.clearFlowNodeData(chatSessionId, flowId, flow.getStart().getId());
            // 清除各操作节点缓存
            for (Action action : flow.getActions()) {
                FlowCacheData.clearFlowNodeData(chatSessionId, flowId, action.getId());
            }
            // 清除流程缓存
            FlowCacheData.clearFlow(chatSessionId, flowId);
        } else {
            log.error("流程{}没有找到缓存", flowId);
        }
    }
}
