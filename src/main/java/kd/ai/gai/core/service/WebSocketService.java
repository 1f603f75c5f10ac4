/*
 * The public methods differ only in which ResultVoHelper builder makes the data. push2RootPage
 * skips the builder and sends ready-made data. Every method goes through the private push, which
 * picks the control key, logs the target and hands the page id, root page id and global session id
 * unchanged to PushChannel.
 */
package kd.ai.gai.core.service;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.websocket.PushChannel;

/**
 * 把结果推送到页面。每个方法用 ResultVoHelper 构建数据，再经推送通道发给页面上的控件；
 * key 为 null 时发给助手控件（Constant.SELF_CONTROL_GAI）。
 */
public class WebSocketService {

    private static final Log log = LogFactory.getLog(WebSocketService.class);

    private WebSocketService() {
    }

    /**
     * 服务端处理中
     */
    public static void pushWaiting(String key, String pageId, String rootPageId, String globalSessionId,
                                   long flowId, String taskId) {
        // The flow and task ids are carried inside the data made by buildWaiting.
        push(key, pageId, rootPageId, globalSessionId, ResultVoHelper.buildWaiting(flowId, taskId));
    }

    /**
     * 服务端处理完成
     */
    public static void pushWaitingDone(String key, String pageId, String rootPageId, String globalSessionId) {
        // No ids are passed to the builder, so this data does not name the flow or task it ends.
        push(key, pageId, rootPageId, globalSessionId, ResultVoHelper.buildWaitingDone());
    }

    /**
     * 错误消息
     */
    public static void pushErrMsg(String key, String pageId, String rootPageId, String globalSessionId,
                                  String code, String msg) {
        push(key, pageId, rootPageId, globalSessionId, ResultVoHelper.buildErrMsg(code, msg));
    }

    /**
     * 一次性的完整回复（非流式），不属于任何流程
     */
    public static void pushChat(String key, String pageId, String taskId, String rootPageId, String globalSessionId,
                                String chatSessionId, String msg) {
        // This builds a standalone complete reply: stream false, index 0, concat false. This
        // overload of buildChat takes no flow id.
        push(key, pageId, rootPageId, globalSessionId,
                ResultVoHelper.buildChat(false, chatSessionId, taskId, 0, msg, false));
    }

    /**
     * 流式回复的一个片段：序号作为 index，concat 为 true 时接在上一张消息卡片后面
     */
    public static void pushStreamChat(String key, String pageId, String rootPageId, String globalSessionId,
                                      String chatSessionId, String taskId, String flowId, int seqNo, String msg,
                                      boolean concat) {
        // Stream is true and the sequence number becomes the index. For example, fragments 1, 2
        // and 3 sent with concat true build up one card.
        push(key, pageId, rootPageId, globalSessionId,
                ResultVoHelper.buildChat(true, chatSessionId, taskId, flowId, seqNo, msg, concat));
    }

    /**
     * 流式回复结束
     */
    public static void pushStreamDown(String key, String pageId, String rootPageId, String globalSessionId,
                                      String chatSessionId, String taskId, String flowId, String msg) {
        // The chat session, task and flow ids go to buildStreamDone as given, together with the
        // closing text.
        push(key, pageId, rootPageId, globalSessionId,
                ResultVoHelper.buildStreamDone(chatSessionId, taskId, flowId, msg));
    }

    /**
     * 消息节点的多条消息
     */
    public static void pushMultiMsg(String key, String pageId, String rootPageId, String globalSessionId,
                                    String chatSessionId, boolean replaceLast,
                                    List<MsgNodeMessage.MessageElement> msgList) {
        // replaceLast and the message elements are passed to buildMultiMsg unchanged.
        push(key, pageId, rootPageId, globalSessionId,
                ResultVoHelper.buildMultiMsg(chatSessionId, replaceLast, msgList));
    }

    /**
     * 转发给前端执行的操作
     */
    public static void pushForward(String key, String pageId, String rootPageId, String globalSessionId,
                                   String chatSessionId, ForwardType type, String actionKey, String forwardMsgKey) {
        // The forward type and the two keys tell the page which action result to run and which
        // message to send back. ForwardType declares only javaAction.
        push(key, pageId, rootPageId, globalSessionId,
                ResultVoHelper.buildForward(chatSessionId, type, actionKey, forwardMsgKey));
    }

    /**
     * 推送已构建好的数据（如 ResultVoHelper.buildChatBottom 的参考文件卡片）到根页面下的助手页面
     */
    public static void push2RootPage(String key, String pageId, String rootPageId, String globalSessionId,
                                     Map<String, Object> data) {
        // Unlike the other methods, the data is sent as given, with no ResultVoHelper step.
        push(key, pageId, rootPageId, globalSessionId, data);
    }

    private static void push(String key, String pageId, String rootPageId, String globalSessionId,
                             Map<String, Object> data) {
        // Only null falls back to the assistant control; any other value, including an empty
        // string, is used as the control key.
        String controlKey = key == null ? Constant.SELF_CONTROL_GAI : key;
        // This logs at info level on every push, stream fragments included, so a long streamed
        // reply writes one line per fragment.
        log.info("推送页面 pageId:{}, rootPageId:{}, controlKey:{}", pageId, rootPageId, controlKey);
        // All pushes share this one call, so a change to the channel or its arguments affects
        // every message type at once.
        PushChannel.push(pageId, rootPageId, globalSessionId, controlKey, data);
    }
}
