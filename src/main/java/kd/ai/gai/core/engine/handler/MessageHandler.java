/*
 * Pushes a flow message node's output to the chat page and keeps its text as chat history for
 * later context. It first checks the per-flow stop flag that StopStreamHandler sets, then sends
 * every element over WebSocket, then joins only the text elements into one history item.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 处理一般消息，输出到界面和追加为上下文
 *
 */
public class MessageHandler implements IMessageHandler<MsgNodeMessage> {

    private static final Log log = LogFactory.getLog(MessageHandler.class);

    @Override
    public Result process(Context context, MsgNodeMessage message) {
        // A flow stopped through StopStreamHandler gets no push and no history entry, yet the
        // result is still OK, so a stopped flow ends quietly.
        if (StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())) {
            log.warn("flow {} is stopped.", message.getFlowId());
            return new Result(Errors.OK);
        }
        List<MsgNodeMessage.MessageElement> messageElementList = message.getElementList();
        // 推送消息
        WebSocketService.pushMultiMsg(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), context.getChatSessionId(), message.isReplaceLastMessage(),
                messageElementList);
        // 追加到聊天记录
        // 目前只支持文本，过滤掉其它类型
        StringBuilder inputBuilder = new StringBuilder();
        // Every element reaches the page, but only text elements reach the history; for example,
        // text "A", an image, then text "B" give "A \r\n B \r\n".
        for (MsgNodeMessage.MessageElement item : messageElementList) {
            if (item.getType().equals(MessageType.Text.getValue())) {
                inputBuilder.append(item.getValue()).append(" \r\n");
            }
        }
        // When no element is text, nothing is saved, so a message with no text parts leaves the
        // history unchanged.
        if (inputBuilder.length() > 0) {
            ChatItem chatItem = new ChatItem(1, inputBuilder.toString());
            ChatHistoryService.save(context.getChatSessionId(), 0L, Collections.singletonList(chatItem));
        }
        return new Result(Errors.OK);
    }
}
