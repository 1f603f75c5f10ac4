/*
 * Checks where LLM answers go for each kind of caller. A flow's LLM node pushes to the gpt_gai
 * control and then the flow moves on. A prompt test pushes to the playground control. OpenAPI
 * calls store numbered entries in the app cache. Microservice callbacks invoke the registered
 * service. Sync calls return the answer in the Result. Answers arrive through callbacks after
 * runHandler returns, so tests wait for AiccService.awaitIdle before asserting. Gateway failures
 * are produced by stopping a task and sending a failed notification through GaiCallBackService.
 */
package kd.ai.gai.core.engine.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.AiccService;
import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.util.Encrypt;
import kd.ai.gai.core.util.GaiCacheManager;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.websocket.PushChannel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The LLM jobs: LLM node in a flow, prompt test, OpenAPI, microservice and sync calls, encrypted prompts.
 */
class LLMHandlerTest extends GaiTestBase {

    /**
     * Control key of the prompt playground page.
     */
    private static final String PLAYGROUND = "gai_gpt_playground";

    /** The caller's microservice that receives the answers. */
    public static class Caller {
        /**
         * Answers in arrival order; the list is synchronized because callback delivery adds to it
         * while the test reads it.
         */
        final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());

        public void receive(Map<String, Object> msg) {
            received.add(msg);
        }
    }

    private static Context context(String pageId) {
        // The root page id is derived from the page id, so each test page has its own root.
        return Context.create(1L, "root-" + pageId, pageId, "biz", Collections.emptyList());
    }

    /** Types of the pushes to the page, oldest first. */
    private static List<String> types(String pageId) {
        List<String> types = new ArrayList<>();
        for (Map<String, Object> push : PushChannel.sent()) {
            // Pushes to other pages share the channel, so only this page's pushes are kept.
            if (pageId.equals(push.get("pageId"))) {
                types.add(action(push).getString("type"));
            }
        }
        return types;
    }

    /** Data of the pushes of one type to the page's control, oldest first. */
    private static List<JSONObject> shown(String pageId, String controlKey, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (Map<String, Object> push : PushChannel.sent()) {
            JSONObject action = action(push);
            if (pageId.equals(push.get("pageId")) && controlKey.equals(push.get("controlKey"))
                    && type.equals(action.getString("type"))) {
                found.add(action.getJSONObject("data"));
            }
        }
        return found;
    }

    private static JSONObject action(Map<String, Object> push) {
        // A push's data holds an actionList, and only its first action is used.
        return JSON.parseObject(JSON.toJSONString(push.get("data"))).getJSONArray("actionList").getJSONObject(0);
    }

    /** The gateway fails the task: its own notifications stop and an error notification arrives. */
    private static void aiccFails(String taskId, String code) {
        // Stops the task's normal notifications first, so no success arrives after the failure.
        new AiccService().stopStream(Long.valueOf(taskId));
        Map<String, Object> notification = new HashMap<>();
        notification.put("id", taskId);
        notification.put("errorCode", code);
        notification.put("message", "model down");
        notification.put("status", "failed");
        notification.put("stream", false);
        // Sends the failure the way the gateway reports it, through the notify method of
        // GaiCallBackService.
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiCallBackService", "notify", notification);
    }

    /** Runs start -> LLM node -> message node showing the LLM node's outVars -> end; returns the task id. */
    private static String runFlow(String pageId, long promptId, boolean stream, String userInput, String... outVars) {
        Flow flow = new Flow().initNewFlow();
        LLMAction llm = flow.appendLLMAction();
        llm.setLlmPromptId(promptId);
        llm.setStream(stream);
        MessageAction message = flow.appendMessageAction();
        List<Var> vars = new ArrayList<>();
        List<VarMapper> mappers = new ArrayList<>();
        // Each name becomes a text variable on the message node, mapped from the LLM node's output
        // of the same name.
        for (String outVar : outVars) {
            Var var = new Var();
            var.setName(outVar);
            var.setType("text");
            vars.add(var);
            VarMapper mapper = new VarMapper();
            mapper.setInVarName(outVar);
            mapper.setOutNodeId(llm.getId());
            mapper.setOutVarName(outVar);
            mappers.add(mapper);
        }
        message.setVarList(vars);
        message.setInParamMap(mappers);
        Context context = context(pageId);
        StartFlowMessage start = new StartFlowMessage();
        start.setChatSessionId(context.getChatSessionId());
        start.setProcessId(insertProcess("llmapp", "llm node", flow));
        start.setUserInput(userInput);
        return HandlerFactory.runHandler(context, start).getTaskId();
    }

    private static List<String> shownValues(String pageId) {
        List<String> values = new ArrayList<>();
        // Values of the first multiMsg push on the gpt_gai control.
        for (Object element : shown(pageId, "gpt_gai", "multiMsg").get(0).getJSONArray("msgList")) {
            values.add(((JSONObject) element).getString("value"));
        }
        return values;
    }

    private static LLMMessage llmMessage(long promptId, String userInput, LLMParsedMessage callback) {
        LLMMessage message = new LLMMessage();
        message.setPromptId(promptId);
        message.setUserInput(userInput);
        message.setCallbackMessage(callback);
        return message;
    }

    @Test
    void llmNodeStreamsParsesOutVarsAndTheFlowGoesOn() {
        long promptId = insertPrompt("answer as JSON", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0);
        // city is read from the JSON reply, while prompt_output, flagged true here, receives the
        // whole reply.
        insertOutVar(promptId, "city", false);
        insertOutVar(promptId, "prompt_output", true);
        // The expected chunks show that the reply repeats this input, so the JSON in the input is
        // what gets parsed.
        String taskId = runFlow("llm-5", promptId, true, "{\"city\": \"Paris\"}", "city", "prompt_output");
        assertTrue(AiccService.awaitIdle(5000));

        assertEquals(Arrays.asList("waiting", "chat", "chat", "streamDone", "chatBottom", "multiMsg", "waitingDone"),
                types("llm-5"));
        List<JSONObject> chunks = shown("llm-5", "gpt_gai", "chat");
        // The input streams as two word chunks, {"city": and "Paris"}, numbered from 1.
        assertEquals("{\"city\": ", chunks.get(0).getString("message"));
        assertEquals(1, chunks.get(0).getIntValue("index"));
        assertEquals(2, chunks.get(1).getIntValue("index"));
        assertEquals(taskId, chunks.get(1).getString("taskId"));
        assertEquals("参考文件", shown("llm-5", "gpt_gai", "chatBottom").get(0).getString("title"));
        // prompt_output shows the reply written again as compact JSON, without the space after the
        // colon.
        assertEquals(Arrays.asList("Paris", "{\"city\":\"Paris\"}"), shownValues("llm-5"));
    }

    @Test
    void aNonStreamAnswerEndsAtOnceAndPlainTextGoesToPromptOutput() {
        long promptId = insertPrompt("answer", LLM.ALI_GPT_QWEN, 0);
        // With this model no chat chunks are pushed even though stream is set, and plain text with
        // no JSON goes only to prompt_output.
        runFlow("llm-5b", promptId, true, "plain words", "prompt_output");
        assertTrue(AiccService.awaitIdle(5000));

        assertEquals(Arrays.asList("waiting", "chatBottom", "multiMsg", "waitingDone"), types("llm-5b"));
        assertEquals(Collections.singletonList("plain words"), shownValues("llm-5b"));
    }

    @Test
    void llmNodeErrorsEndTheFlowWithAnErrorPush() {
        // a JSON reply with no output variables configured
        long promptId = insertPrompt("answer as JSON", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0);
        // The reply is JSON but the prompt has no output variables configured, which ends this
        // flow with LLM_ERROR.
        runFlow("llm-5c", promptId, false, "{\"city\": \"Paris\"}", "city");
        // the gateway fails the task
        String taskId = runFlow("llm-5d", promptId, true, "hi", "city");
        aiccFails(taskId, "aicc.500");
        assertTrue(AiccService.awaitIdle(5000));

        assertEquals(Arrays.asList("waiting", "error", "waitingDone"), types("llm-5c"));
        // Each failure still ends its flow with waitingDone after the error push.
        assertEquals(Errors.LLM_ERROR.getCode(), shown("llm-5c", "gpt_gai", "error").get(0).getString("code"));
        assertEquals(Arrays.asList("waiting", "error", "waitingDone"), types("llm-5d"));
        JSONObject error = shown("llm-5d", "gpt_gai", "error").get(0);
        assertEquals("aicc.500", error.getString("code"));
        // The error description carries the gateway's message.
        assertTrue(error.getString("desc").contains("model down"));
    }

    @Test
    void promptTestPushesToThePlayground() {
        long promptId = insertPrompt("test me", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0);
        LLMMessage message = llmMessage(promptId, "one two", new PromptTestCallbackMessage());
        message.setStream(true);
        HandlerFactory.runHandler(context("llm-9"), message);
        LLMMessage failing = llmMessage(promptId, "hi", new PromptTestCallbackMessage());
        // The failing test is not streamed; its error goes to the playground with the gateway's
        // code.
        aiccFails(HandlerFactory.runHandler(context("llm-9e"), failing).getTaskId(), "aicc.500");
        assertTrue(AiccService.awaitIdle(5000));

        // A prompt test is not a flow, so there are no waiting or waitingDone pushes.
        assertEquals(Arrays.asList("chat", "chat", "streamDone", "chatBottom"), types("llm-9"));
        List<JSONObject> chunks = shown("llm-9", PLAYGROUND, "chat");
        assertEquals(Arrays.asList("one ", "two"), Arrays.asList(chunks.get(0).getString("message"),
                chunks.get(1).getString("message")));
        assertEquals(1, shown("llm-9", PLAYGROUND, "chatBottom").size());
        assertEquals(Collections.singletonList("error"), types("llm-9e"));
        assertEquals("aicc.500", shown("llm-9e", PLAYGROUND, "error").get(0).getString("code"));
    }

    @Test
    void openApiAnswersAreCachedByTaskAndCounter() {
        APILLMMessage message = new APILLMMessage();
        message.setPromptId(insertPrompt("api", LLM.KINGDEE_MODEL, 0));
        message.setUserInput("one two");
        message.setStream(true);
        Result result = HandlerFactory.runHandler(context("llm-10"), message);
        // An OpenAPI call returns at once and its answer is delivered later through the callback.
        assertTrue(result.isCallback());
        assertTrue(AiccService.awaitIdle(5000));

        List<JSONObject> stored = new ArrayList<>();
        // Entries are keyed by task id and a counter starting at 1; the first missing key ends the
        // read.
        for (long counter = 1; ; counter++) {
            String value = GaiCacheManager.get().getAppCache()
                    .get(GaiCache.buildOpenApiKey(result.getTaskId(), counter), String.class);
            if (value == null) {
                break;
            }
            stored.add(JSON.parseObject(value));
        }
        // The two chunks plus a final entry marked end.
        assertEquals(3, stored.size());
        assertEquals("one ", stored.get(0).getString("llmValue"));
        assertEquals(2, stored.get(1).getLongValue("counter"));
        assertFalse(stored.get(1).getBooleanValue("end"));
        assertTrue(stored.get(2).getBooleanValue("end"));
    }

    @Test
    void microserviceCallerReceivesTheAnswer() {
        Caller biz = new Caller();
        Caller bos = new Caller();
        DispatchServiceHelper.register("cc", "capp", "CallerService", biz);
        DispatchServiceHelper.register("bos", "bapp", "CallerService", bos);
        long promptId = insertPrompt("ms", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0);
        // The second target writes the cloud id as BOS while the service is registered under bos;
        // the bos caller still receives the answer.
        String[][] targets = {{"cc", "capp"}, {"BOS", "bapp"}};
        List<String> taskIds = new ArrayList<>();
        for (String[] target : targets) {
            MserviceLLMCallbackMessage callback = new MserviceLLMCallbackMessage();
            callback.setCloudId(target[0]);
            callback.setAppId(target[1]);
            callback.setServiceName("CallerService");
            callback.setMethodName("receive");
            taskIds.add(HandlerFactory.runHandler(context("llm-11"), llmMessage(promptId, "ping", callback)).getTaskId());
        }
        assertTrue(AiccService.awaitIdle(5000));

        // The unstreamed answer reaches the caller in one message with isEnd set.
        assertEquals(1, biz.received.size());
        Map<String, Object> answer = biz.received.get(0);
        assertEquals(true, answer.get("status"));
        Map<?, ?> data = (Map<?, ?>) answer.get("data");
        assertEquals("ping", data.get("llmValue"));
        assertEquals(true, data.get("isEnd"));
        assertEquals(taskIds.get(0), data.get("taskId"));
        assertEquals(taskIds.get(1), ((Map<?, ?>) bos.received.get(0).get("data")).get("taskId"));
        // a callback without an error code reports the callback error
        Map<String, Object> noCode = MserviceResultHelper.buildCallMsg(new MserviceLLMCallbackMessage());
        assertEquals("ai.gai.10006", noCode.get("errCode"));
        assertEquals(false, noCode.get("status"));
    }

    @Test
    void syncCallAnswersInTheResultAndSavesHistory() {
        Context context = context("llm-12");
        LLMMessage message = llmMessage(insertPrompt("sync", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0), "hello", null);
        // A sync call returns the answer in the Result instead of pushing it.
        message.setSync(true);
        Result result = HandlerFactory.runHandler(context, message);

        assertEquals("0", result.getErrorCode().getCode());
        assertEquals("hello", result.getData().get("llmValue"));
        assertEquals(result.getTaskId(), result.getData().get("taskId"));
        List<String> history = DB.query(ROUTE, "select frole,fcontent from t_gai_chat_history where fchatsessionid=? "
                + "order by forder", new Object[]{context.getChatSessionId()}, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getInt(1) + ":" + rs.getString(2));
            }
            return rows;
        });
        // Role 0 is the user input and role 1 the reply; both are hello because the reply repeats
        // the input.
        assertEquals(Arrays.asList("0:hello", "1:hello"), history);

        // the gateway refuses a Kingdee request without user input (no known request shape)
        LLMMessage refused = llmMessage(insertPrompt("sync", LLM.KINGDEE_MODEL, 0), null, null);
        refused.setSync(true);
        // The gateway's refusal comes back as the Result's error code instead of being thrown.
        assertEquals(AiccService.BAD_REQUEST, HandlerFactory.runHandler(context, refused).getErrorCode().getCode());
    }

    @Test
    void encryptedPromptIsDecryptedWhenUsed() {
        // Stored with empty text, then replaced below by the encrypted prompt.
        long promptId = insertPrompt("", LLM.BAIDU_ERNIE_BOT, 0);
        Prompt prompt = PromptService.getById(promptId);
        prompt.setPrompt("Secret rules");
        // Encryption uses the prompt's id and create time, which the last checks show are both
        // required.
        String cipher = Encrypt.encrypt(prompt);
        // The stored text is the cipher, and the encrypted flag makes the prompt be decrypted when
        // it is used.
        DB.update(ROUTE, "update t_gai_prompt set fprompt=?,fisencrypted=? where fid=?",
                new Object[]{cipher, true, promptId});
        LLMMessage message = llmMessage(promptId, "hello", null);
        message.setSync(true);
        // Baidu merges the system prompt into the user message, which the gateway echoes
        assertEquals("Secret rules hello", HandlerFactory.runHandler(context("llm-18"), message).getData().get("llmValue"));

        String hex = Encrypters.decode(cipher);
        // Changing one hex digit at position 40 between 0 and 1 alters the ciphertext, so
        // decryption fails with gai.decrypt.000002.
        String tampered = hex.substring(0, 40) + (hex.charAt(40) == '0' ? '1' : '0') + hex.substring(41);
        DB.update(ROUTE, "update t_gai_prompt set fprompt=? where fid=?",
                new Object[]{Encrypters.encode(tampered), promptId});
        KDBizException e = assertThrows(KDBizException.class, () -> HandlerFactory.runHandler(context("llm-18"), message));
        assertEquals("gai.decrypt.000002", e.getErrorCode().getCode());

        Prompt noId = new Prompt();
        noId.setPrompt("x");
        noId.setCreateTime(prompt.getCreateTime());
        Prompt noTime = new Prompt(promptId);
        noTime.setPrompt("x");
        // A prompt with no id or with no create time cannot be encrypted and gives
        // gai.encrypt.000001.
        for (Prompt bad : Arrays.asList(noId, noTime)) {
            assertEquals("gai.encrypt.000001",
                    assertThrows(KDBizException.class, () -> Encrypt.encrypt(bad)).getErrorCode().getCode());
        }
    }
}
