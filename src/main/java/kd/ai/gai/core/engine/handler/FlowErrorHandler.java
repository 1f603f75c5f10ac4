/*
 * Handles a flow failure by logging the error code, sending it to the client through
 * SendErrorMessage, and then ending the flow through FlowNextHandler.endFlow with the same code,
 * returning that call's result.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FlowErrorHandler implements IMessageHandler<FlowErrorMessage> {

    private static final Log log = LogFactory.getLog(FlowNextHandler.class);

    @Override
    public Result process(Context context, FlowErrorMessage msg) {

        long flowId = msg.getFlowId();

        ErrorCode errorCode = msg.getErrorCode();
        log.error("flow {} run error {} : {}", flowId, errorCode.getCode(), errorCode.getMessage());

        SendErrorMessage.send(context, errorCode);

        return FlowNextHandler.endFlow(context, flowId, true, errorCode);
    }
}
