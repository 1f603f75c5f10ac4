/*
 * Advances a chat flow one node at a time. Given the node that just finished, it finds the next
 * node and turns it into a Java-plugin, LLM or message-node message. It runs that message through
 * HandlerFactory, then dispatches a fresh FlowNextMessage for that node so the walk continues.
 * Node inputs come from the per-node output maps that FlowCacheData keeps for the chat session and
 * flow. A result flagged as callback pauses the walk until callBack resumes it, reaching the end
 * dispatches an EndFlowMessage, and a failure dispatches a FlowErrorMessage.
 */
package kd.ai.gai.core.engine.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.ActionCallbackMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.FlowNextMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.OperationType;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.OperationService;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class FlowNextHandler implements IMessageHandler<FlowNextMessage> {

    private final static Log log = LogFactory.getLog(FlowNextHandler.class);

    /**
     * 读取会话历史记录的最大条数。
     */
    private final static int USER_HISTORY_COUNT = 200;


    /**
     * Handles one step. A stopped flow and a flow no longer in the cache both count as success:
     * each returns OK without touching the flow, so a message arriving after a stop or an end is
     * dropped quietly.
     */
    @Override
    public Result process(Context context, FlowNextMessage message) {
        log.info("next message：{} ", JsonUtil.toJson(message));
        //检查是否已经停止
        if (StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())) {
            log.warn("flow {} is stopped.", message.getFlowId());
            return new Result(Errors.OK);
        }
        Flow flow = FlowCacheData.getFlowById(message.getChatSessionId(), message.getFlowId());
        if (flow == null) {
            log.warn("流程【{}】实例不存在或者已经结束。 ", message.getFlowId());
            return new Result(Errors.OK);
        }
        // Asks the flow for the node after preNodeId. When there is none, or it is the end node,
        // the end node itself is not executed and the flow is closed as a normal end with no error
        // code.
        Node nextNode = flow.nextNode(message.getPreNodeId());
        if (nextNode == null || nextNode.getId() == flow.getEnd().getId()) {
            return endFlow(context, flow.getId(), false, null);
        }
        log.info("next node：{} ", JsonUtil.toJson(nextNode));

        // Any node reached here other than the end node must be an Action; this cast runs outside
        // the try below, so its exception goes to the caller instead of being turned into
        // flowError here.
        Action nextAction = (Action) nextNode;
        //判断节点信息类型
        Message actionMessage = buildMessage(context, flow, nextAction);
        try {
            log.info("开始执行Action:{}", JsonUtil.toJson(actionMessage));
            Result result = HandlerFactory.runHandler(context, actionMessage);
            log.info("完成Action:{},result:{}", JsonUtil.toJson(actionMessage), JsonUtil.toJson(result));

            // A non-OK result ends the flow as an error carrying that code, and no further node is
            // started.
            if (!result.getErrorCode().equals(Errors.OK)) {
                return flowError(context, flow.getId(), result.getErrorCode());
            }
            // A callback result means the action is waiting on an outside party. Returning it here
            // stops the walk, and callBack later resumes from this node.
            if (result.isCallback()) {
                return result;
            }
        } catch (Exception exp) {
            log.error(String.format("执行消息{%s}发生异常", JsonUtil.toJson(actionMessage)), exp);
            // Error code mapping: a KDBizException keeps its own code, but a missing or empty
            // code, and every other exception type, becomes an internal error carrying the
            // exception message.
            ErrorCode errorCode = null;
            if (exp instanceof KDBizException) {
                errorCode = ((KDBizException) exp).getErrorCode();
            }
            if (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) {
                errorCode = Errors.internalError(exp.getMessage());
            }
            return flowError(context, flow.getId(), errorCode);
        }
        // Only a completed action that did not ask for a callback reaches this point. The node
        // just run becomes the preNodeId of the next FlowNextMessage.
        return next(context, message.getFlowId(), nextNode.getId());
    }

    /**
     * 构建流程节点的输入数据集合
     */
    private Map<String, String> buildInputData(Context context, Flow flow, Action action) {
        // Keys are the action's input variable names, and values are strings taken from system
        // variables or from another node's cached output. When two mappers share an input name,
        // the later one wins.
        Map<String, String> data = new HashMap<>();
        // A node added by Flow.append*/insert* has no mappers (null) until the designer sets some.
        List<VarMapper> varMappers = action.getInParamMap() == null ? new ArrayList<>() : action.getInParamMap();
        for (VarMapper varMapper : varMappers) {
            // The chat-history system variable is filled with up to USER_HISTORY_COUNT (200)
            // messages of this session, serialized as one JSON string.
            if (Constant.ENGINE.CHAT_HISTORY.equals(varMapper.getOutVarName())) {
                UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT, context.getChatSessionId());
                data.put(varMapper.getInVarName(), JsonUtil.toJson(userHistoryMessage));
                continue;
            }
            //处理系统变量
            if (Constant.ENGINE.CHAT_SESSION.equals(varMapper.getOutVarName())) {
                data.put(varMapper.getInVarName(), context.getChatSessionId());
                continue;
            }
            String outVarName = varMapper.getOutVarName();
            // A source named literally "user_input" is looked up under the
            // Constant.ENGINE.USER_INPUT key instead; any other name is used as given.
            if ("user_input".equals(outVarName)) {
                outVarName = Constant.ENGINE.USER_INPUT;
            }
            // A variable that the source node never produced yields null, and that null is stored
            // as the value.
            data.put(varMapper.getInVarName(), getVarValue(context.getChatSessionId(),
                    flow.getId(),
                    varMapper.getOutNodeId(),
                    outVarName));
        }
        // Java plugin actions also receive the business page id and the root page id. These are
        // put after the mappers, so they replace any mapped value stored under the same keys.
        if (action instanceof JavaPluginAction) {
            data.put(Constant.ENGINE.PAGE_ID, context.getBizPageId());
            data.put(Constant.ENGINE.ROOT_PAGE_ID, context.getRootPageId());
        }
        return data;
    }

    /**
     * 根据节点ID和变量名称获取变量值
     * @param chatSessionId 用户会话id
     * @param flowId        流程id
     * @param outNodeId     节点id
     * @param outVarName    变量名称
     * @return 变量值
     */
    private String getVarValue(String chatSessionId, long flowId, int outNodeId, String outVarName) {
        // Reads the output map that the given node left in FlowCacheData for this session and
        // flow; a name absent from that map returns null.
        Map<String, String> outDataMap = FlowCacheData.getFlowNodeData(chatSessionId,
                flowId,
                outNodeId);
        return outDataMap.get(outVarName);
    }


    /**
     * 构建流程节点消息
     * @param context    上下文
     * @param flow       流程实例
     * @param action     执行的节点信息
     * @return 返回构建的节点消息， 支持LLM, Java, Message节点
     */
    private Message buildMessage(Context context, Flow flow, Action action) {
        // Java and LLM messages receive the full input map from buildInputData as params. Message
        // nodes resolve their own variables in buildNodeMessage and get no params map.
        if (action instanceof JavaPluginAction) {
            JavaActionMessage message = buildJavaActionMessage(context, flow, (JavaPluginAction) action);
            message.setParams(buildInputData(context, flow, action));
            return message;
        } else if (action instanceof LLMAction) {
            LLMActionMessage message = buildLLMActionMessage(context, flow, (LLMAction) action);
            message.setParams(buildInputData(context, flow, action));
            return message;
        } else if (action instanceof MessageAction) {
            return buildNodeMessage(context, flow, (MessageAction) action);
        } else {
            throw new KDBizException(Errors.notSupportActionType(action.getClass().getName()));
        }
    }

    /**
     * 构建消息节点
     * @param context       上下文
     * @param flow          流程实例
     * @param messageAction 消息节点实体
     * @return 返回构建的消息节点
     */
    public MsgNodeMessage buildNodeMessage(Context context, Flow flow, MessageAction messageAction) {
        MsgNodeMessage message = new MsgNodeMessage();
        message.setFlowId(flow.getId());
        // Builds one element for each variable, in the order of the variable list, and each
        // element takes its variable's type.
        List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>(messageAction.getVarList().size());
        for (Var var : messageAction.getVarList()) {
            MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
            elementList.add(messageElement);
            messageElement.setType(var.getType());
            // An input variable carries its literal configured value and skips the mapper search.
            if (var.isInput()) {
                messageElement.setValue(var.getValue());
                continue;
            }
            // Otherwise the first mapper whose input name equals the variable name supplies the
            // value from the source node's cached output. If no mapper matches, the element is
            // left without a value. Unlike buildInputData, this applies no system-variable or
            // "user_input" translation.
            for (VarMapper varMapper : messageAction.getInParamMap()) {
                if (varMapper.getInVarName().equals(var.getName())) {
                    messageElement.setValue(getVarValue(context.getChatSessionId(),
                            flow.getId(),
                            varMapper.getOutNodeId(),
                            varMapper.getOutVarName()));
                    break;
                }
            }
        }
        message.setElementList(elementList);
        message.setReplaceLastMessage(messageAction.isReplaceLastMessage());
        return message;
    }

    /**
     * 构建Java插件节点消息
     * @param context          上下文
     * @param flow             流程实例
     * @param javaPluginAction 插件节点实体
     * @return 返回构建的Java插件消息
     */
    public JavaActionMessage buildJavaActionMessage(Context context, Flow flow, JavaPluginAction javaPluginAction) {
        JavaActionMessage message = new JavaActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setPageId(context.getBizPageId());
        message.setFlowId(flow.getId());
        message.setNodeId(javaPluginAction.getId());
        // The action id refers to an Operation, which supplies the app, the target class and the
        // action name. An unknown id throws operationNotExistedError, which in turn makes
        // buildMessage fail.
        Operation operation = OperationService.getOperationById(javaPluginAction.getActionId());
        if (operation == null) {
            throw new KDBizException(Errors.operationNotExistedError(String.valueOf(javaPluginAction.getActionId())));
        }
        message.setAppId(operation.getAppid());
        message.setClassName(operation.getServiceName());
        message.setActionName(operation.getAction());
        // Only Client-type operations are marked as front-end operations; JavaActionHandler then
        // passes the page id and may pause the flow for a callback.
        message.setFrontOperation(operation.getOperationType() == OperationType.Client);

        return message;
    }

    /**
     * 构建LLM消息
     * @param context   上下文
     * @param flow      流程实例
     * @param llmAction LLM消息节点实体
     * @return 返回构建的LLM消息
     */
    public LLMActionMessage buildLLMActionMessage(Context context, Flow flow, LLMAction llmAction) {
        // Params are not set here; buildMessage adds them afterwards from buildInputData.
        LLMActionMessage message = new LLMActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(llmAction.getId());
        message.setStream(llmAction.isStream());
        message.setPromptId(llmAction.getLlmPromptId());
        message.setUserInput(getUserInput(context, flow, llmAction));
        message.setMergeLastMessageCard(llmAction.isMergeLastMessageCard());
        return message;
    }

    /**
     * 获取大模型节点的用户输入
     * @param context   上下文
     * @param flow      流程
     * @param llmAction 大模型节点
     * @return 用户输入，没有时返回空字符串
     */
    public String getUserInput(Context context, Flow flow, LLMAction llmAction) {
        Map<String, String> inputMap = FlowCacheData.getFlowNodeData(context.getChatSessionId(),
                flow.getId(), flow.getStart().getId());
        String userInput;
        // A configured user-input mapper takes precedence and may read any node's output; without
        // one, the USER_INPUT entry of the start node's data is used. The start node's map is read
        // in both cases but is used only in the second.
        if (llmAction.getUserInputMapper() != null) {
            userInput = getVarValue(context.getChatSessionId(),
                    flow.getId(),
                    llmAction.getUserInputMapper().getOutNodeId(),
                    llmAction.getUserInputMapper().getOutVarName());
        } else {
            userInput = inputMap.get(Constant.ENGINE.USER_INPUT);
        }
        // Null and empty both become "", so callers never receive null. For example, a mapper that
        // points at a variable the node never set gets null from getVarValue, which ends up as "".
        if (StringUtils.isEmpty(userInput)) {
            userInput = "";
        }
        return userInput;
    }

    /**
     * Dispatches an EndFlowMessage and returns whatever its handler returns. process calls it with
     * isError false and no code when the flow runs out of nodes or reaches the end node.
     */
    public static Result endFlow(Context context, long flowId, boolean isError, ErrorCode errorCode) {
        EndFlowMessage endFlowMessage = new EndFlowMessage();
        endFlowMessage.setFlowId(flowId);
        endFlowMessage.setError(isError);
        endFlowMessage.setErrorCode(errorCode);
        log.info("流程结束：{}", JsonUtil.toJson(endFlowMessage));
        return HandlerFactory.runHandler(context, endFlowMessage);
    }

    /**
     * 从java接口反馈过来的结果
     * @param callbackMessage 回调的消息体
     */
    public static void callBack(ActionCallbackMessage callbackMessage) {
        // The flow context is cached in FlowCacheData per chat session. Without it the flow cannot
        // resume, so the callback fails with getFlowContextIsNull, naming the session and the
        // flow.
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        if (context == null) {
            throw new KDBizException(Errors.getFlowContextIsNull(String.format(
                    "chat sessionid:%s flowId:%s", callbackMessage.getChatSessionId(), callbackMessage.getFlowId())));
        }
        // Resumes with the callback's node as preNodeId, so the walk continues after the node that
        // paused it; the returned Result is discarded.
        next(context, callbackMessage.getFlowId(), callbackMessage.getNodeId());
    }

    /**
     * 执行下一个节点
     * @param context   上下文
     * @param flowId    流程id
     * @param preNodeId 前一个节点id
     * @return 返回处理的结果
     */
    public static Result next(Context context, long flowId, int preNodeId) {
        //检查是否已经停止
        if (StopStreamHandler.isStopped(context.getChatSessionId(), flowId)) {
            log.warn("flow {} is stopped.", flowId);
            return new Result(Errors.OK);
        }
        FlowNextMessage nextMessage = new FlowNextMessage();
        nextMessage.setChatSessionId(context.getChatSessionId());
        nextMessage.setFlowId(flowId);
        nextMessage.setPreNodeId(preNodeId);
        try {
            // Runs the FlowNextMessage through HandlerFactory. A non-OK result or any exception
            // becomes flowError, using the same code mapping as process.
            Result result = HandlerFactory.runHandler(context, nextMessage);
            if (result.getErrorCode().equals(Errors.OK)) {
                return result;
            }
            return flowError(context, flowId, result.getErrorCode());
        } catch (Exception exp) {
            log.error(exp.getMessage(), exp);
            ErrorCode errorCode = null;
            if (exp instanceof KDBizException) {
                errorCode = ((KDBizException) exp).getErrorCode();
            }
            if (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) {
                errorCode = Errors.internalError(exp.getMessage());
            }
            return flowError(context, flowId, errorCode);
        }

    }

    /**
     * Dispatches a FlowErrorMessage carrying the code and returns its handler's result; every
     * failure path in process and next ends here.
     */
    public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        log.info("flow error {}", JsonUtil.toJson(flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

}
