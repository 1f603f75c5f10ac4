/*
 * Static builders for the result maps returned to the assistant front end. Every public method
 * ends with one ActionVO in a single-element list stored under "actionList" in a new HashMap,
 * either directly or by delegating to another builder. The ActionVO is tagged with a
 * ResultActionType and carries a payload: a GaiInitConfig, a ChatData, a GetChatInfoData, a
 * caller's list, or a small string-keyed map. The list comes from Collections.singletonList and
 * cannot be changed in size. The outer HashMap can still take further keys.
 */
package kd.ai.gai.core.domain.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.bos.exception.ErrorCode;

public class ResultVoHelper {

    /**
     * Every builder uses this same key, so putting two results' maps together with putAll leaves
     * only the second list under it.
     */
    private static final String ACTION_LIST = "actionList";

    /**
     * 构建助手初始化成功返回数据
     *
     * @param gaiInitConfig 助手加载配置
     * @return Result Data
     */
    public static Map<String, Object> buildInitial(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        // buildChangeConfig and buildUserAgree send the same GaiInitConfig type as data, so only
        // the action type tells initial, changeConfig and userAgree apart.
        actionVO.setType(ResultActionType.initial);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建助手相关的提示消息的返回数据
     *
     * @param tips 提示消息内容
     * @return Result Data
     */
    public static Map<String, Object> buildTips(String chatId, String tips) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.chat);
        ChatData chatData = new ChatData();
        chatData.setId(chatId);
        // Tips are always non-streamed and set only id, stream and message; index, taskId, flowId
        // and the concat flag keep whatever ChatData starts with.
        chatData.setStream(false);
        chatData.setMessage(tips);
        actionVO.setData(chatData);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建助手回复 无后续类型
     *
     * @param stream      是否流式输出
     * @param chatId      回话id
     * @param chatMessage 消息内容
     * @param concat      是否拼接在上一条回复中
     * @return Result Data
     */
    public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId, int index, String chatMessage, boolean concat) {
        // Delegates with flowId "0", so buildChat(true, "c1", "t1", 2, "hi", false) yields the
        // same payload as the seven-argument form called with flowId "0".
        return buildChat(stream, chatId, taskId, "0", index, chatMessage, concat);
    }

    /**
     * 构建助手回复 可以有后续类型
     *
     * @param stream      是否流式输出
     * @param chatId      回话id
     * @param chatMessage 消息内容
     * @param concat      是否拼接在上一条回复中
     * @return Result Data
     */
    public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId, String flowId, int index, String chatMessage, boolean concat) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.chat);
        ChatData chatData = new ChatData();
        chatData.setMessage(chatMessage);
        // concat is stored as concatLast; index, taskId and flowId are copied as passed, with no
        // range or null checks.
        chatData.setConcatLast(concat);
        chatData.setId(chatId);
        chatData.setIndex(index);
        chatData.setTaskId(taskId);
        chatData.setFlowId(flowId);
        chatData.setStream(stream);
        actionVO.setData(chatData);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建多条聊天消息
     *
     * @param replaceLast 是否要将最后一条聊天消息覆盖
     * @param msgList     聊天消息列表
     * @return Result Data
     */
    public static Map<String, Object> buildMultiMsg(String chatSessionId, Boolean replaceLast, List<MsgNodeMessage.MessageElement> msgList) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.multiMsg);
        Map<String, Object> data = new HashMap<>();
        data.put("id", chatSessionId);
        // replaceLast is a boxed Boolean, so a null argument is stored as a null value, which
        // HashMap accepts.
        data.put("replaceLast", replaceLast);
        data.put("msgList", msgList);
        actionVO.setData(data);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建获取chat信息的返回数据
     *
     * @return Result Data
     */
    public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String promptTemplate) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.getChatInfo);
        // The constructor takes promptTemplate before llmStyle, the reverse of this method's
        // parameter order, so keep both in step when editing either.
        GetChatInfoData chatData = new GetChatInfoData(llm, promptTemplate, llmStyle);
        actionVO.setData(chatData);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建注入值类型
     *
     * @param varMap 注入内容
     * @return Result Data
     */
    public static Map<String, Object> buildInjectInfo(Map<String, String> varMap) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.injectInfo);
        // A null map is replaced by an empty HashMap, so injectInfo data is never null.
        actionVO.setData(varMap == null ? new HashMap<>() : varMap);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建转发操作
     *
     * @param forwardMsgKey  转发消息的Key
     * @param actionKey      操作Key
     * @param chatSessionId  会话ID
     * @return Result Data
     */
    public static Map<String, Object> buildForward(String chatSessionId, ForwardType type, String actionKey,
                                                   String forwardMsgKey) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.forward);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        // type must not be null because toString is called on it; the receiver gets the enum's
        // string form.
        dataMap.put("type", type.toString());
        dataMap.put("actionKey", actionKey);
        dataMap.put("forwardMsgKey", forwardMsgKey);
        actionVO.setData(dataMap);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建错误消息
     *
     * @param error 错误代码
     * @return Result Data
     */
    public static Map<String, Object> buildErrMsg(ErrorCode error) {
        // Unpacks the ErrorCode into code and message; for example Errors.FLOW_NOT_INIT gives code
        // "gai.engine.000001" with its loaded text.
        return ResultVoHelper.buildErrMsg(error.getCode(), error.getMessage());
    }

    /**
     * 构建错误消息
     *
     * @param code 错误代码
     * @param msg  错误消息
     * @return Result Data
     */
    public static Map<String, Object> buildErrMsg(String code, String msg) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.error);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("code", code);
        // The message is sent under the key "desc", not "msg".
        dataMap.put("desc", msg);
        actionVO.setData(dataMap);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建服务端处理中消息
     *
     * @param flowId 流程ID
     * @return Result Data
     */
    public static Map<String, Object> buildWaiting(long flowId, String taskId) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.waiting);
        Map<String, String> dataMap = new HashMap<>();
        // flowId is sent as a decimal string, e.g. 42 becomes "42", while taskId is passed as is.
        dataMap.put("flowId", String.valueOf(flowId));
        dataMap.put("taskId", taskId);
        actionVO.setData(dataMap);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 服务端完成
     *
     * @return Result Data
     */
    public static Map<String, Object> buildWaitingDone() {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.waitingDone);
        Map<String, String> dataMap = new HashMap<>();
        // An empty map, not null, is sent as data, so the receiver always gets an object.
        actionVO.setData(dataMap);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }


    /**
     * 构建改变配置的消息
     *
     * @param gaiInitConfig 助手加载配置
     * @return Result Data
     */
    public static Map<String, Object> buildChangeConfig(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.changeConfig);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }


    /**
     * 流式输出：数据输出完成
     *
     * @return Result Data
     */
    public static Map<String, Object> buildStreamDone(String chatId, String taskId, String flowId, String chatMsgJustRecord) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.streamDone);
        // Double-brace initialization: an anonymous HashMap subclass filled in its instance
        // initializer with the same id, taskId and flowId keys that buildStreamStart sends.
        actionVO.setData(new HashMap<String, String>() {{
            put("id", chatId);
            put("taskId", taskId);
            put("flowId", flowId);
        }});
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 流式输出：数据输出开始
     *
     * @return Result Data
     */
    public static Map<String, Object> buildStreamStart(String chatId, String taskId, String flowId) {
        ActionVO actionVO = new ActionVO();
        // Differs from buildStreamDone only in the action type.
        actionVO.setType(ResultActionType.streamStart);
        actionVO.setData(new HashMap<String, String>() {{
            put("id", chatId);
            put("taskId", taskId);
            put("flowId", flowId);
        }});
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }


    /**
     * 构建更新执行流程
     *
     * @param processDataList 前端流程数据
     * @return Result Data
     */
    public static Map<String, Object> buildProcessList(List<ProcessData> processDataList) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.processList);
        // The list is set as the data directly; a null list is passed through unchanged, unlike
        // buildInjectInfo's null handling.
        actionVO.setData(processDataList);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建聊天底栏容器数据
     *
     * @return Result Data
     */
    public static Map<String, Object> buildChatBottom(ContextData contextData) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.chatBottom);
        actionVO.setData(contextData);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }

    /**
     * 构建用户同意协议信息
     *
     * @param gaiInitConfig 助手加载配置
     * @return Result Data
     */
    public static Map<String, Object> buildUserAgree(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.userAgree);
        actionVO.setData(gaiInitConfig);
        Map<String, Object> rst = new HashMap<>();
        rst.put(ACTION_LIST, Collections.singletonList(actionVO));
        return rst;
    }
}
