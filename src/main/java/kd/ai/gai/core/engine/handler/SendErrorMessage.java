/*
 * Static helper that shows an ErrorCode's code and message on the assistant page named by the
 * Context's ids.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.exception.ErrorCode;

/**
 * 错误信息输出到界面
 *
 */
public class SendErrorMessage {

    /**
     * The private constructor blocks instances.
     */
    private SendErrorMessage() {
    }

    public static void send(Context context, ErrorCode error) {
        WebSocketService.pushErrMsg(null,
                context.getAssistantPageId(),
                context.getRootPageId(),
                context.getGlobalSessionId(),
                error.getCode(),
                error.getMessage());
    }

}
