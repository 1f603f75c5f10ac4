/*
 * Keeps per-session engine state in the EngineCache app cache for a partition key. It holds the
 * Context with the caller's RequestContext, flow instances as JSON text, each node's string output
 * map, and root-page links. createFlow builds a flow instance from the stored process and caches
 * it; later steps read it with getFlowById and read node results with getFlowNodeData. Keys join a
 * prefix and the ids with underscores, and a missing entry reads as null or as an empty map.
 */
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.service.ProcessService;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 流程运行数据的缓存：上下文、流程实例、节点数据和根页面映射，都存放在 EngineCache 中。
 * 会话数据按 chatSessionId 分区，根页面映射按 rootPageId 分区。
 */
public class FlowCacheData {

    /**
     * The five prefixes differ within their first two characters, so entries of different kinds
     * never share a key.
     */
    private static final String CONTEXT_PRE = "context_";
    private static final String REQUEST_CONTEXT_PRE = "request_context_";
    private static final String FLOW_PRE = "flow_";
    private static final String NODE_DATA_PRE = "node_data_";
    private static final String ROOT_PAGE_PRE = "root_page_";

    private FlowCacheData() {
    }

    /**
     * 缓存上下文，同时保存调用方的 RequestContext，回调线程中用 restoreRequestContext 恢复
     */
    public static void putContext(String chatSessionId, Context context) {
        // The RequestContext is saved only when the calling thread has one, so
        // restoreRequestContext can find nothing.
        IAppCache cache = EngineCache.getAppCache(chatSessionId);
        cache.put(CONTEXT_PRE + chatSessionId, context);
        RequestContext requestContext = RequestContext.get();
        // A later putContext for the same session keeps the older saved RequestContext when the
        // current thread has none.
        if (requestContext != null) {
            cache.put(REQUEST_CONTEXT_PRE + chatSessionId, requestContext);
        }
    }

    public static Context getContext(String chatSessionId) {
        return EngineCache.getAppCache(chatSessionId).get(CONTEXT_PRE + chatSessionId, Context.class);
    }

    /**
     * 恢复会话创建时的 RequestContext，没有保存时保持当前的不变
     */
    public static void restoreRequestContext(String chatSessionId) {
        RequestContext requestContext = EngineCache.getAppCache(chatSessionId)
                .get(REQUEST_CONTEXT_PRE + chatSessionId, RequestContext.class);
        // A saved context replaces the thread's current one outright; nothing is merged.
        if (requestContext != null) {
            RequestContext.set(requestContext);
        }
    }

    /**
     * 按流程定义创建流程实例：流程ID即流程定义的ID，并清除该流程此前的停止标识
     */
    public static Flow createFlow(String chatSessionId, long processId) {
        // A missing process and an empty flow-data field each raise their own KDBizException,
        // carrying the process id as text.
        Process process = ProcessService.getProcessById(processId);
        if (process == null) {
            throw new KDBizException(Errors.flowNotExistedError(String.valueOf(processId)));
        }
        if (StringUtils.isEmpty(process.getFlowData())) {
            throw new KDBizException(Errors.flowNotDataError(String.valueOf(processId)));
        }
        // The stored text is the JsonUtil.toBase64String form of a Flow, so the decode gives a
        // Flow with its nodes.
        Flow flow = JsonUtil.fromBase64String(process.getFlowData());
        // The process id becomes the flow id and so part of the cache key; for example, process 7
        // in session "s" is cached as "flow_s_7".
        flow.setId(processId);
        // Clearing the flag before caching means a stop left over from an earlier run of this
        // process in the session does not affect the new run.
        StopStreamHandler.removeStopFlag(chatSessionId, processId);
        // The key depends only on session and process id, so starting the same process again
        // replaces the cached instance.
        putFlow(chatSessionId, flow);
        return flow;
    }

    /**
     * 流程按 JsonUtil 序列化，节点保持各自的子类型
     */
    private static void putFlow(String chatSessionId, Flow flow) {
        // Stored as JsonUtil text rather than as the object; getFlowById reads it back with the
        // matching JsonUtil.fromJson.
        EngineCache.getAppCache(chatSessionId).put(flowKey(chatSessionId, flow.getId()), JsonUtil.toJson(flow));
    }

    /**
     * 流程不存在或已结束时返回 null
     */
    public static Flow getFlowById(String chatSessionId, long flowId) {
        String flowJson = EngineCache.getAppCache(chatSessionId).get(flowKey(chatSessionId, flowId), String.class);
        // clearFlow removes the entry, so a cleared flow and an unknown id both give null here.
        if (StringUtils.isEmpty(flowJson)) {
            return null;
        }
        return JsonUtil.fromJson(flowJson, Flow.class);
    }

    public static void clearFlow(String chatSessionId, long flowId) {
        EngineCache.getAppCache(chatSessionId).remove(flowKey(chatSessionId, flowId));
    }

    public static void setFlowNodeData(String chatSessionId, long flowId, int nodeId, Map<String, String> data) {
        // A second call for the same session, flow and node replaces the earlier map; nothing is
        // merged.
        EngineCache.getAppCache(chatSessionId).put(nodeDataKey(chatSessionId, flowId, nodeId), JSON.toJSONString(data));
    }

    /**
     * 节点没有输出数据时返回空集合
     */
    public static Map<String, String> getFlowNodeData(String chatSessionId, long flowId, int nodeId) {
        String dataJson = EngineCache.getAppCache(chatSessionId).get(nodeDataKey(chatSessionId, flowId, nodeId), String.class);
        // A missing entry gives a new empty HashMap, so callers can read or add to it without a
        // null check.
        if (StringUtils.isEmpty(dataJson)) {
            return new HashMap<>();
        }
        // The anonymous TypeReference keeps Map<String, String> at runtime so values come back as
        // Strings.
        return JSON.parseObject(dataJson, new TypeReference<Map<String, String>>() {
        });
    }

    public static void clearFlowNodeData(String chatSessionId, long flowId, int nodeId) {
        EngineCache.getAppCache(chatSessionId).remove(nodeDataKey(chatSessionId, flowId, nodeId));
    }

    /**
     * 维护业务根页面与会话(及跨页数据)的映射
     */
    public static void putRootPageId2ChatSessionId(String rootPageId, RootPageIdContext rootPageIdContext) {
        // Partitioned and keyed by the root page id, so a lookup needs only that id and no session
        // id.
        EngineCache.getAppCache(rootPageId).put(ROOT_PAGE_PRE + rootPageId, rootPageIdContext);
    }

    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        return EngineCache.getAppCache(rootPageId).get(ROOT_PAGE_PRE + rootPageId, RootPageIdContext.class);
    }

    /**
     * For example, session "s1" and flow 7 give "flow_s1_7".
     */
    private static String flowKey(String chatSessionId, long flowId) {
        return FLOW_PRE + chatSessionId + "_" + flowId;
    }

    /**
     * For example, session "s1", flow 7 and node 2 give "node_data_s1_7_2".
     */
    private static String nodeDataKey(String chatSessionId, long flowId, int nodeId) {
        return NODE_DATA_PRE + chatSessionId + "_" + flowId + "_" + nodeId;
    }
}
