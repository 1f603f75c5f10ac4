/*
 * Registers a handler and callback for confirm messages whose bodies do nothing: process returns a
 * null Result and callback ignores its message.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ConfirmCallbackMessage;
import kd.ai.gai.core.engine.message.ConfirmMessage;

public class ConfirmHandler implements IMessageHandler<ConfirmMessage>, IActionCallBack<ConfirmCallbackMessage> {

    @Override
    public Result process(Context context, ConfirmMessage message) {
        return null;
    }

    @Override
    public void callback(ConfirmCallbackMessage msg) {
    }
}
