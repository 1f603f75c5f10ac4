/*
 * Runs one Java-plugin node of a flow and stores the returned string map in FlowCacheData as that
 * node's output, where later nodes read their inputs. There are three paths: operations naming
 * SysOperateHandler run in-process, while back-end and client operations are dispatched to the
 * app's IGPTService. A client operation that returns an actionresult is handed to the assistant
 * page over WebSocket, and the flow pauses. callback later resumes the flow through
 * FlowNextHandler.callBack.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class JavaActionHandler implements IMessageHandler<JavaActionMessage>, IActionCallBack<ForwardMessage> {

    private final static Log log = LogFactory.getLog(JavaActionHandler.class);


    @Override
    public Result process(Context context, JavaActionMessage message) {
        if (isSysOperation(message)) {
            Map<String, String> bizResult = callSysOperation(message);
            //传递给下一个节点的参数
            FlowCacheData.setFlowNodeData(context.getChatSessionId(),
                    message.getFlowId(),
                    message.getNodeId(),
                    bizResult);
            return new Result(Errors.OK);
        } else {
            if (message.isFrontOperation()) {
                // Client operations also receive the business page id as the first argument, ahead
                // of the action name and params.
                Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                        new Object[]{message.getPageId(), message.getActionName(), message.getParams()});

                String actionResultStr = bizResult.get("actionresult");
                Result result = new Result(Errors.OK);
                // Without an actionresult nothing is forwarded: only a warning is logged, the
                // result stays non-callback, and the flow moves straight on to the next node.
                if (StringUtils.isEmpty(actionResultStr)) {
                    log.warn("前端业务操作没有返回actionresult。 {}", JsonUtil.toJson(message));
                } else {
                    // The action result and the serialized ForwardMessage are both put in the
                    // assistant page's cache, under keys suffixed with the chat session id. The
                    // WebSocket push carries only those two keys.
                    PageCache pageCache = new PageCache(context.getAssistantPageId());
                    String actionKey = "action_result_" + context.getChatSessionId();
                    pageCache.put(actionKey, actionResultStr);
                    //组装消息
                    ForwardMessage forwardMessage = new ForwardMessage();
                    forwardMessage.setChatSessionId(message.getChatSessionId());
                    forwardMessage.setFlowId(message.getFlowId());
                    forwardMessage.setNodeId(message.getNodeId());
                    String forwardMessageKey = "forwardMessage_" + context.getChatSessionId();
                    pageCache.put(forwardMessageKey, JsonUtil.toJson(forwardMessage));

                    String assistantPageId = context.getAssistantPageId();
                    WebSocketService.pushForward(null,
                            assistantPageId,
                            context.getRootPageId(),
                            context.getGlobalSessionId(),
                            message.getChatSessionId(),
                            ForwardType.javaAction,
                            actionKey,
                            forwardMessageKey);
                    // The callback flag makes FlowNextHandler stop advancing until callback() is
                    // invoked with the ForwardMessage.
                    result.setCallback(true);
                }
                //传递给下一个节点的参数
                FlowCacheData.setFlowNodeData(context.getChatSessionId(),
                        message.getFlowId(),
                        message.getNodeId(),
                        bizResult);
                return result;
            } else {
                // Back-end operations receive only the action name and params, and they never
                // pause the flow.
                Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                        new Object[]{message.getActionName(), message.getParams()});
                //传递给下一个节点的参数
                FlowCacheData.setFlowNodeData(context.getChatSessionId(),
                        message.getFlowId(),
                        message.getNodeId(),
                        bizResult);
                return new Result(Errors.OK);
            }

        }

    }

    public Map<String, String> callSysOperation(JavaActionMessage message) {
        SysOperateHandler sysOperateHandler = new SysOperateHandler();
        return sysOperateHandler.invokeAction(message.getActionName(), message.getParams());
    }

    private boolean isSysOperation(JavaActionMessage message) {
        // A class name equal to SysOperateHandler's fully qualified name, ignoring surrounding
        // spaces, selects the in-process path instead of a remote dispatch.
        return message.getClassName().trim().equals(SysOperateHandler.class.getName());
    }

    @Override
    public void callback(ForwardMessage callbackMessage) {
        // Hands the ForwardMessage to FlowNextHandler.callBack, which resumes the walk from the
        // node id stored in it.
        FlowNextHandler.callBack(callbackMessage);
    }

    public Map<String, String> callAction(Context context, String appId, String className, Object[] bizParams) {
        // Restores the request context saved for this chat session before making the remote call.
        FlowCacheData.restoreRequestContext(context.getChatSessionId());
        //执行java插件操作
        Object ret = DispatchServiceHelper.invokeBOSService(appId,
                "IGPTService",
                "invokeGptAction",
                new Object[]{className, "invokeAction", bizParams});

        // Any Map is returned as Map<String,String> without its entries being checked. Any other
        // return value, including null, is logged and replaced by an empty map, so the node's
        // output is empty rather than missing.
        if (ret instanceof Map) {
            return (Map<String, String>) ret;
        }
        log.error("{} : {} 调用返回类型不是Map<String,String>, 返回值: {} ", appId, className, ret);
        return Collections.emptyMap();
    }
}
