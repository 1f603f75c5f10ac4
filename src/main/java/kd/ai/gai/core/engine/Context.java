/*
 * Per-chat state for the flow engine: user, session and page identifiers, the assistant, and the
 * flow list. The three static create overloads fill every field and hand the finished object to
 * FlowCacheData.putContext under its chatSessionId before returning it. They differ only in where
 * the session id and assistant come from: generated or supplied id, and bare id or full Assistant.
 * User id and global session id are always read from the platform's current RequestContext, never
 * passed in.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.ProcessData;
import kd.bos.context.RequestContext;

/**
 * 流程执行引擎的上下文类
 *
 */
public class Context implements Serializable {

    /**
     * 用户ID
     */
    private long userId;
    /**
     * 全域会话ID
     */
    private String globalSessionId;

    /**
     * 确认跟web会话关联的一个ID
     */
    private String chatSessionId;

    /**
     * 助手页面ID
     */
    private String assistantPageId;

    /**
     * 业务页面ID
     */
    private String bizPageId;

    /**
     * These accessors sit above the rootPageId field declaration; every create overload sets the
     * field.
     */
    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    /**
     * 业务页面的根ID
     */
    private String rootPageId;

    /**
     * 对应的助手实例
     */
    private Assistant assistant;

    /**
     * 执行的流程的列表
     */
    private List<ProcessData> flowList;


    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getAssistantPageId() {
        return assistantPageId;
    }

    public void setAssistantPageId(String assistantPageId) {
        this.assistantPageId = assistantPageId;
    }

    public String getBizPageId() {
        return bizPageId;
    }

    public void setBizPageId(String bizPageId) {
        this.bizPageId = bizPageId;
    }

    public Assistant getAssistant() {
        return assistant;
    }

    public void setAssistant(Assistant assistant) {
        this.assistant = assistant;
    }

    public List<ProcessData> getFlowList() {
        return flowList;
    }

    public void setFlowList(List<ProcessData> flowList) {
        this.flowList = flowList;
    }


    /**
     * 创建一个新的Context实例，会话ID随机生成
     *
     * @param assistantId   要使用的助手ID
     * @param rootPageId    助手根容器所在的页面ID
     * @param assistantPageId 助手容器所在的页面ID
     * @param bizPageId     业务页面ID
     * @param processData   流程
     * @return 上下文
     */

    public static Context create(long assistantId, String rootPageId, String assistantPageId, String bizPageId, List<ProcessData> processData) {
        Context context = new Context();
        // A random UUID with its four hyphens stripped: 36 characters become 32 hex digits, of
        // which EngineCache.getAppCache keys on the first four.
        String chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        // Global session and user id are read from the platform's current RequestContext at
        // creation time, not passed in.
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        // This Assistant carries only its id; no other assistant configuration is set here.
        Assistant assistant = new Assistant();
        assistant.setId(assistantId);
        context.setAssistant(assistant);
        context.setRootPageId(rootPageId);
        context.setAssistantPageId(assistantPageId);
        context.setBizPageId(bizPageId);
        context.setFlowList(processData);
        // Caching is the last step, after every field is set, in all three overloads.
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * 创建一个新的Context实例
     *
     * @param chatSessionId 会话ID
     * @param assistantPageId 助手容器所在的页面ID
     * @param bizPageId     业务页面ID
     * @param processData   流程
     * @return 上下文
     */

    public static Context create(String chatSessionId, String rootPageId, long assistantId, String assistantPageId, String bizPageId, List<ProcessData> processData) {
        // The chatSessionId comes from the caller here, so a repeat call with the same id passes a
        // new Context to putContext under an existing key.
        Context context = new Context();
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        Assistant assistant = new Assistant();
        assistant.setId(assistantId);
        context.setRootPageId(rootPageId);
        context.setAssistant(assistant);
        context.setAssistantPageId(assistantPageId);
        context.setBizPageId(bizPageId);
        context.setFlowList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * 创建一个新的Context实例
     *
     * @param assistant       要使用的助手的配置
     * @param assistantPageId 助手容器所在的页面ID
     * @param bizPageId       业务页面ID
     * @param processData     流程
     * @return 上下文
     */
    public static Context create(Assistant assistant, String rootPageId, String assistantPageId, String bizPageId, List<ProcessData> processData) {
        // Takes a full Assistant instead of building one from an id; the session id is generated
        // as in the first overload.
        Context context = new Context();
        String chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        context.setAssistant(assistant);
        context.setAssistantPageId(assistantPageId);
        context.setRootPageId(rootPageId);
        context.setBizPageId(bizPageId);
        context.setFlowList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }


}
