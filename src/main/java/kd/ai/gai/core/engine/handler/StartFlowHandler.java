/*
 * Starts a flow for a chat session. It creates the flow from the process id and fills the start
 * node's data from the inputs. It stores that data under the flow and start node ids, tells the
 * page the flow is waiting, and then passes control to FlowNextHandler from the start node. The
 * data is stored before next is called.
 */
package kd.ai.gai.core.engine.handler;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.service.WebSocketService;

/**
 * 启动流程
 *
 */
public class StartFlowHandler implements IMessageHandler<StartFlowMessage> {

    @Override
    public Result process(Context context, StartFlowMessage message) {
        //创建流程
        Flow flow = FlowCacheData.createFlow(message.getChatSessionId(), message.getProcessId());
        Start start = flow.getStart();
        Map<String, String> initData = new HashMap<>();
        // Only the start node's declared input variables are copied; extra params are ignored, and
        // a declared variable whose value is null is left out. For inputs a and b with params
        // {a:"1", c:"2"}, the result is {a:"1"}.
        if (start.getInputVars() != null && !start.getInputVars().isEmpty()
                && message.getInParams() != null) {
            for (Var var : start.getInputVars()) {
                String val = message.getInParams().get(var.getName());
                if (val != null) {
                    initData.put(var.getName(), val);
                }
            }
        }
        // The user input key is always written, as "" when no input was given, so the stored map
        // holds it in every case.
        if( message.getUserInput() == null) {
            initData.put(Constant.ENGINE.USER_INPUT, "");
        } else {
            initData.put(Constant.ENGINE.USER_INPUT, message.getUserInput());
        }
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), flow.getId(),
                start.getId(), initData);
        // 推送流程启动信息
        WebSocketService.pushWaiting(null, context.getAssistantPageId(), context.getRootPageId(),
               context.getGlobalSessionId(), flow.getId(), null);
        // 继续推送开始节点
        return FlowNextHandler.next(context, flow.getId(), start.getId());
    }
}
