/*
 * Runs whole flows through HandlerFactory.runHandler and checks what reaches the page in the push
 * channel and what is left in FlowCacheData. Biz is registered before each test as IGPTService for
 * APP. It records each call in static fields and answers according to the action name, so tests
 * can check what a Java-plugin node sent. start stores the flow as a process, remembers its id in
 * flowId and starts it. assertEnded then uses that id to check that the flow and its start data
 * were removed. Streaming tests also stop runs by task or by flow and check that later chunks and
 * messages are dropped.
 */
package kd.ai.gai.core.engine.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.AiccService;
import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.BillShowParameter;
import kd.bos.form.StandInFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.websocket.PushChannel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Flows run through StartFlowMessage: node data by mappings, Java-plugin, message and error nodes, stop.
 */
class FlowRunTest extends GaiTestBase {

    /**
     * App id under which Biz, the operations and the processes are registered.
     */
    private static final String APP = "runapp";
    /**
     * Business page id given to the context. It comes back as PAGE_ID in server calls and as the
     * first argument of client calls.
     */
    private static final String BIZ_PAGE = "bizRun";

    /** The IGPTService another app deploys: records the call, answers by action. */
    public static class Biz {
        /**
         * Set by the most recent call and read by the tests after the flow ran; static so that any
         * registered instance records into them.
         */
        static volatile String className;
        static volatile Object[] args;

        public Object invokeGptAction(String className, String method, Object[] args) {
            Biz.className = className;
            Biz.args = args;
            // Both call shapes seen in the tests end with the action name and then the parameter
            // map. A server call passes exactly those two, while a client call puts the page id in
            // front of them.
            Map<?, ?> params = (Map<?, ?>) args[args.length - 1];
            switch ((String) args[args.length - 2]) {
                case "fill":
                    // A client action returns an actionresult JSON, which the engine caches for
                    // the page.
                    return Collections.singletonMap("actionresult", "{\"fill\":1}");
                case "fail":
                    // The flow pushes this business error with its code, biz.001.
                    throw new KDBizException(new ErrorCode("biz.001", "refused"));
                default:
                    // Echoes the order parameter, so order "7" gives the answer "ok 7".
                    return Collections.singletonMap("answer", "ok " + params.get("order"));
            }
        }
    }

    private Context context;
    private long flowId;

    @BeforeEach
    void quietScreen() {
        // Lets pending gateway work from earlier tests finish, so its pushes do not arrive after
        // the clear below.
        AiccService.awaitIdle(5000);
        PushChannel.clear();
        DispatchServiceHelper.register("bos", APP, "IGPTService", new Biz());
        context = Context.create(1L, "rootRun", "pageRun", BIZ_PAGE, Collections.emptyList());
    }

    /**
     * A null literal makes the variable an input that a mapping or a start parameter fills; a
     * non-null literal is a fixed value shown as it is.
     */
    private static Var var(String name, String type, String literal) {
        Var var = new Var();
        var.setName(name);
        var.setType(type);
        var.setInput(literal != null);
        var.setValue(literal);
        return var;
    }

    /**
     * Maps a variable of this node from a named output of node `node`; the tests pass 0 for the
     * start node's inputs and the system values.
     */
    private static VarMapper map(String in, int node, String out) {
        VarMapper mapper = new VarMapper();
        mapper.setInVarName(in);
        mapper.setOutNodeId(node);
        mapper.setOutVarName(out);
        return mapper;
    }

    private static MessageAction show(Flow flow, Var... vars) {
        MessageAction message = flow.appendMessageAction();
        message.setVarList(Arrays.asList(vars));
        return message;
    }

    private static JavaPluginAction java(Flow flow, String className, String action, String type) {
        JavaPluginAction java = flow.appendJavaPluginAction();
        java.setActionId(insertOperation(APP, className, action, type));
        return java;
    }

    private String start(Flow flow, String input, Map<String, String> inParams) {
        flowId = insertProcess(APP, "run", flow);
        StartFlowMessage start = new StartFlowMessage();
        start.setChatSessionId(context.getChatSessionId());
        start.setProcessId(flowId);
        start.setUserInput(input);
        start.setInParams(inParams);
        // Returns the error code of the Result; the flow's own outcome is read from the pushes.
        return HandlerFactory.runHandler(context, start).getErrorCode().getCode();
    }

    /** The action types pushed so far, in order. */
    private static List<String> types() {
        List<String> types = new ArrayList<>();
        for (Map<String, Object> push : PushChannel.sent()) {
            // Only the first action of each push is read, in the order the pushes were sent.
            types.add(JSON.parseObject(JSON.toJSONString(push.get("data"))).getJSONArray("actionList")
                    .getJSONObject(0).getString("type"));
        }
        return types;
    }

    private static String shown(int push, int element) {
        // The value of one element of the n-th multiMsg push.
        return pushes("multiMsg").get(push).getJSONArray("msgList").getJSONObject(element).getString("value");
    }

    private void assertEnded() {
        // An ended flow is gone from the cache, and node 0, the start node, has no data left.
        assertNull(FlowCacheData.getFlowById(context.getChatSessionId(), flowId));
        assertTrue(FlowCacheData.getFlowNodeData(context.getChatSessionId(), flowId, 0).isEmpty());
    }

    @Test
    void flowRunsNodesInOrderPassingMappedData() {
        String session = context.getChatSessionId();
        // One saved exchange, so that system.chat_history has something to pass.
        ChatHistoryService.save(session, 0L, Collections.singletonList(new ChatItem(0, "earlier")));
        Flow flow = new Flow().initNewFlow();
        // Only order is declared, so the extra start parameter passed below is dropped and its
        // mapping yields null.
        flow.getStart().setInputVars(Collections.singletonList(var("order", "text", null)));
        // A business service call; the map it returns is the next node's input.
        JavaPluginAction java = java(flow, "my.Lookup", "lookup", "server");
        // The mappings read a declared input, an undeclared one, the user input, the chat history
        // and the session id, all from the start node.
        java.setInParamMap(Arrays.asList(map("order", 0, "order"), map("extra", 0, "extra"),
                map("input", 0, "user_input"), map("hist", 0, "system.chat_history"),
                map("sid", 0, "system.chat_sessionid")));
        // The message node shows the answer entry of the map the Java node returned.
        show(flow, var("text", "text", null)).setInParamMap(Collections.singletonList(map("text", java.getId(), "answer")));
        Map<String, String> inParams = new HashMap<>();
        inParams.put("order", "7");
        inParams.put("extra", "undeclared");

        // Errors.OK only means the start was accepted; the rest of the run is checked through the
        // pushes.
        assertEquals(Errors.OK.getCode(), start(flow, "find it", inParams));

        assertEquals("my.Lookup", Biz.className);
        assertEquals("lookup", Biz.args[0]);
        Map<?, ?> params = (Map<?, ?>) Biz.args[1];
        assertEquals("7", params.get("order"));
        assertNull(params.get("extra"));
        assertEquals("find it", params.get("input"));
        // History is passed as a JSON array of UserHistoryMessage.
        assertEquals("earlier", JSON.parseArray((String) params.get("hist"), UserHistoryMessage.class).get(0).getUser());
        assertEquals(session, params.get("sid"));
        // The engine adds PAGE_ID with the business page id to the parameters.
        assertEquals(BIZ_PAGE, params.get("PAGE_ID"));
        // Waiting is pushed when the flow starts, multiMsg comes from the message node, and
        // waitingDone comes when the flow ends.
        assertEquals(Arrays.asList("waiting", "multiMsg", "waitingDone"), types());
        assertEquals(String.valueOf(flowId), pushes("waiting").get(0).getString("flowId"));
        assertEquals("ok 7", shown(0, 0));
        assertEnded();
        // The Java node's stored output is also cleared at the end.
        assertTrue(FlowCacheData.getFlowNodeData(session, flowId, java.getId()).isEmpty());
    }

    @Test
    void frontOperationWaitsForTheForwardMessage() {
        Flow flow = new Flow().initNewFlow();
        // A client operation runs on the page, so the flow pauses after it.
        java(flow, "my.Front", "fill", "client");
        show(flow, var("t", "text", "after"));
        start(flow, "go", null);

        // The flow stops at forward, with no waitingDone, until the page answers.
        assertEquals(Arrays.asList("waiting", "forward"), types());
        assertEquals(BIZ_PAGE, Biz.args[0]);
        JSONObject forward = pushes("forward").get(0);
        PageCache pageCache = new PageCache(context.getAssistantPageId());
        // The action result is kept in the assistant page's cache under the actionKey named in the
        // forward push.
        assertEquals("{\"fill\":1}", pageCache.get(forward.getString("actionKey")));
        // The paused flow stays cached so that the forward message can resume it.
        assertNotNull(FlowCacheData.getFlowById(context.getChatSessionId(), flowId));

        // The page has done the operation and sends the cached message back.
        HandlerFactory.callback(JsonUtil.fromJson(pageCache.get(forward.getString("forwardMsgKey")), ForwardMessage.class));
        // The cached ForwardMessage sent back through callback resumes the flow at the next node.
        assertEquals(Arrays.asList("waiting", "forward", "multiMsg", "waitingDone"), types());
        assertEquals("after", shown(0, 0));
        assertEnded();
    }

    @Test
    void systemOperationOpensTheBillOnTheBusinessPage() {
        // A view for the business page whose model's entity type gives app id app9 is added to the
        // session, so that the system operation can show forms on it.
        StandInFormView view = new StandInFormView(BIZ_PAGE);
        view.setModel(() -> new MainEntityType("app9", "app9no"));
        SessionManager.getCurrent().addView(view);
        Flow flow = new Flow().initNewFlow();
        flow.getStart().setInputVars(Collections.singletonList(var("entity", "text", null)));
        // The class name is matched trimmed.
        JavaPluginAction open = java(flow, " " + SysOperateHandler.class.getName(), SysOperateHandler.OPEN_FLOW, "server");
        // The entity number of the bill to open comes from the start input.
        open.setInParamMap(Collections.singletonList(map("entityNumber", 0, "entity")));
        // The message node shows the appId output of the open node.
        show(flow, var("app", "text", null)).setInParamMap(Collections.singletonList(map("app", open.getId(), "appId")));

        start(flow, "open it", Collections.singletonMap("entity", "sal_order"));
        // The bill for sal_order is shown as a BillShowParameter carrying the entity type's app
        // id.
        assertEquals("sal_order", view.getShownForms().get(0).getFormId());
        assertEquals("app9", view.getShownForms().get(0).getCustomParams().get("appId"));
        assertTrue(view.getShownForms().get(0) instanceof BillShowParameter);
        assertEquals("app9", shown(0, 0));

        PushChannel.clear();
        // Without an entity the operation fails with OPEN_FLOW_NO_INPUT, ends the flow and opens
        // nothing more, so the form count stays at 1.
        start(flow, "open it", Collections.emptyMap());
        assertEquals(Arrays.asList("waiting", "error", "waitingDone"), types());
        assertEquals(GaiErrorCode.OPEN_FLOW_NO_INPUT.getCode(), pushes("error").get(0).getString("code"));
        assertEquals(1, view.getShownForms().size());
        assertEnded();
    }

    @Test
    void messageNodeShowsElementsAndSavesItsText() {
        Flow flow = new Flow().initNewFlow();
        flow.getStart().setInputVars(Collections.singletonList(var("who", "text", null)));
        // The node mixes a fixed text, a text mapped from the start input and a fixed image, in
        // that order.
        show(flow, var("hi", "text", "Hello"), var("name", "text", null), var("pic", "image", "a.png"))
                .setInParamMap(Collections.singletonList(map("name", 0, "who")));
        show(flow, var("pic", "image", "b.png"));
        start(flow, "greet", Collections.singletonMap("who", "Ann"));

        JSONArray elements = pushes("multiMsg").get(0).getJSONArray("msgList");
        assertEquals("[\"Hello\",\"Ann\",\"a.png\"]", JSON.toJSONString(elements.stream()
                .map(e -> ((JSONObject) e).getString("value")).toArray()));
        // Each element keeps its declared type.
        assertEquals("image", elements.getJSONObject(2).getString("type"));
        assertEquals("b.png", shown(1, 0));
        UserHistoryMessage[] history = ChatHistoryService.getByChatSessionId(10, context.getChatSessionId());
        assertEquals(1, history.length);
        // Both nodes together save a single history entry. Its assistant text holds the text
        // values only, each followed by a space and CRLF, and the image values do not appear.
        assertEquals("Hello \r\nAnn \r\n", history[0].getAssistant());
    }

    @Test
    void missingOrEmptyProcessIsRefused() {
        StartFlowMessage start = new StartFlowMessage();
        start.setChatSessionId(context.getChatSessionId());
        // No process has id -1, so runHandler throws instead of pushing an error.
        start.setProcessId(-1L);
        assertEquals(Errors.flowNotExistedError("").getCode(), assertThrows(KDBizException.class,
                () -> HandlerFactory.runHandler(context, start)).getErrorCode().getCode());
        // A process stored without flow data is refused with its own code.
        start.setProcessId(insertProcess(APP, "no flow data", null));
        assertEquals(Errors.flowNotDataError("").getCode(), assertThrows(KDBizException.class,
                () -> HandlerFactory.runHandler(context, start)).getErrorCode().getCode());
    }

    @Test
    void failingNodeEndsTheFlowWithItsError() {
        Flow noOperation = new Flow().initNewFlow();
        // Action id -1 names no stored operation.
        noOperation.appendJavaPluginAction().setActionId(-1L);
        Flow refused = new Flow().initNewFlow();
        java(refused, "my.Fail", "fail", "server");
        Object[][] cases = {{noOperation, Errors.operationNotExistedError("").getCode()}, {refused, "biz.001"}};
        for (Object[] c : cases) {
            PushChannel.clear();
            // A message node after the failing node; types() must never show a multiMsg from it.
            show((Flow) c[0], var("t", "text", "never"));
            start((Flow) c[0], "x", null);
            // The failure pushes one error and ends the flow, so waitingDone still follows.
            assertEquals(Arrays.asList("waiting", "error", "waitingDone"), types());
            assertEquals(c[1], pushes("error").get(0).getString("code"));
            assertEnded();
        }
    }

    private String streamingFlow() {
        Flow flow = new Flow().initNewFlow();
        LLMAction llm = flow.appendLLMAction();
        llm.setLlmPromptId(insertPrompt("Repeat the text.", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0));
        llm.setStream(true);
        show(flow, var("t", "text", "after"));
        // Sixty words give a long stream, so a stop has chunks left to cut off.
        start(flow, String.join(" ", Collections.nCopies(60, "word")), null);
        // The task id is read from the first streamed chunk.
        return awaitPush("chat").getString("taskId");
    }

    private static int chunks() {
        // Waits for the gateway to finish before counting, so no chunk is still on its way.
        AiccService.awaitIdle(5000);
        return pushes("chat").size();
    }

    @Test
    void stoppedTaskPushesNoMoreChunks() {
        String taskId = streamingFlow();
        StopStreamMessage stop = new StopStreamMessage();
        stop.setTaskId(taskId);
        int before = pushes("chat").size();
        // Stops by task id only.
        HandlerFactory.runHandler(context, stop);
        int after = chunks();
        // At most one chunk that was already in flight may still arrive, and the total stays below
        // the 60 words of the input.
        assertTrue(after <= before + 1 && after < 60, before + " then " + after);
        // The stopped task neither finishes its stream nor lets the flow go on to the message
        // node.
        assertTrue(pushes("streamDone").isEmpty());
        assertTrue(pushes("multiMsg").isEmpty());

        // A chunk that still reaches the engine after the stop is dropped.
        PushChannel.clear();
        LLMRawMessage late = new LLMRawMessage();
        late.setId(Long.parseLong(taskId));
        late.setStatus("running");
        late.setErrCode("0");
        late.setStream(true);
        late.setStreamSeqNO(99);
        late.setResult("data: {\"result\":\"late\"}");
        // A running chunk with error code 0 and sequence 99 for the stopped task pushes nothing.
        HandlerFactory.callback(late);
        assertTrue(PushChannel.sent().isEmpty());
    }

    @Test
    void stoppedFlowEndsAndDropsLaterMessages() {
        streamingFlow();
        int before = pushes("chat").size();
        StopStreamMessage stop = new StopStreamMessage();
        // Stops by flow id, which ends the whole flow.
        stop.setFlowId(flowId);
        assertEquals(Errors.OK, HandlerFactory.runHandler(context, stop).getErrorCode());
        // The stopped flow pushes waitingDone exactly once.
        assertEquals(1, pushes("waitingDone").size());
        assertEnded();
        int after = chunks();
        assertTrue(after <= before + 1 && after < 60, before + " then " + after);

        PushChannel.clear();
        MsgNodeMessage late = new MsgNodeMessage();
        late.setFlowId(flowId);
        MsgNodeMessage.MessageElement text = new MsgNodeMessage.MessageElement();
        text.setType("text");
        late.setElementList(Collections.singletonList(text));
        // A message node message for the stopped flow pushes nothing.
        HandlerFactory.runHandler(context, late);
        assertTrue(PushChannel.sent().isEmpty());
        // Starting the flow again clears its stop flag: it runs to its end.
        StartFlowMessage again = new StartFlowMessage();
        again.setChatSessionId(context.getChatSessionId());
        again.setProcessId(flowId);
        again.setUserInput("once more");
        HandlerFactory.runHandler(context, again);
        // Waits for this run's end, then checks that the message node showed its fixed text.
        awaitPush("waitingDone");
        assertEquals("after", shown(0, 0));
    }
}
