/*
 * Stops LLM output and running flows. process stops one task when a task id is given. For a
 * nonzero flow id it also sets a stop flag in the session cache and ends the flow. isStopped reads
 * that flag, as MessageHandler does before pushing, and removeStopFlag clears it; all three build
 * the same key from the flow id.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.entity.cache.IAppCache;
import kd.bos.util.StringUtils;

/**
 * 停止流式生成
 *
 */
public class StopStreamHandler implements IMessageHandler<StopStreamMessage> {

    @Override
    public Result process(Context context, StopStreamMessage message) {
        if (StringUtils.isNotEmpty(message.getTaskId())) {
            // 停止指定任务
            stopTask(message.getTaskId());
        }
        // A flow id of 0 means no flow is stopped, so only the task, if any, is affected.
        if (message.getFlowId() != 0L) {
            IAppCache sessionCache = EngineCache.getAppCache(context.getChatSessionId());
            sessionCache.put(getFlowStopFlagKey(message.getFlowId()), Constant.ENGINE.STOPPED_FLAG);
            return FlowNextHandler.endFlow(context, message.getFlowId(), false, null);
        }
        return new Result(Errors.OK);
    }

    /**
     * Flow 42 gives "F_STOP_42". The key sits in the chat session's own cache, so the same flow id
     * in another session keeps running.
     */
    private static String getFlowStopFlagKey(long flowId) {
        return "F_STOP_" + flowId;
    }

    public static void stopTask(String taskId) {
        IAppCache taskCache = EngineCache.getAppCache(taskId);
        // The stop mark is written before LlmService is called. A task id that does not parse as a
        // long then throws NumberFormatException with the mark already set.
        taskCache.put(Constant.TaskCache.STOP_STREAM + taskId, Constant.ENGINE.STOPPED_FLAG);
        LlmService.stopGpt(Long.parseLong(taskId));
    }

    public static boolean isStopped(String chatSessionId, long flowId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        // The flag constant is on the left, so any other cached value, including null, reads as
        // not stopped.
        return Constant.ENGINE.STOPPED_FLAG.equals(sessionCache.get(getFlowStopFlagKey(flowId), String.class));
    }

    public static void removeStopFlag(String chatSessionId, long flowId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        sessionCache.remove(getFlowStopFlagKey(flowId));
    }

}
