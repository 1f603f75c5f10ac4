/*
 * Runs one chat from start to finish inside a single process. It sets a request context, registers
 * the AICC and callback services, and starts a local Milvus server. It then writes the model row,
 * two prompts, one process with its encoded flow and a default assistant into the aidb route. Next
 * it hands a ChatMessage to HandlerFactory and polls the pushes sent through PushChannel until one
 * marks the end. The exit status is 0 when an ending push arrives and 1 after 30 seconds without
 * one.
 */
package kd.ai.gai.example;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.AiccService;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.GaiCallBackService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.standin.milvus.MilvusStandInServer;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.websocket.PushChannel;

/**
 * The host's part of one chat with the assistant: the user's text (the arguments) goes to the
 * assistant, whose prompt routes it to a flow (an LLM node, then a message node showing its answer)
 * or answers it plainly. Each page push is printed as a JSON line until the flow ends or the plain
 * answer arrives.
 */
public class ChatExample {

    /**
     * Every seeded row goes to this route, including the AICC service row, both prompts, the
     * process and the assistant.
     */
    private static final DBRoute ROUTE = DBRoute.of("aidb");
    /**
     * The AICC service row and both prompts name this model, so the prompts point at a service
     * that was seeded here.
     */
    private static final LLM MODEL = LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM;

    public static void main(String[] args) throws InterruptedException {
        // With no arguments the text is "run 1"; otherwise the arguments are joined with single
        // spaces, so the arguments hello and world give "hello world".
        String userText = args.length == 0 ? "run 1" : String.join(" ", args);
        // The context is set on the thread before any engine call, because engine code such as
        // FlowCacheData.putContext reads RequestContext.get() and saves it for the session.
        RequestContext rc = new RequestContext();
        rc.setTenantId("demo");
        rc.setAccountId("demo");
        rc.setCurrUserId(1L);
        rc.setUserName("demo");
        rc.setGlobalSessionId("demo-session");
        RequestContext.set(rc);

        // The services the deployment would provide.
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new AiccService());
        // Both services are registered before the chat starts, so dispatch calls made during
        // runHandler find them.
        DispatchServiceHelper.register("ai", "gai", "GaiCallBackService", new GaiCallBackService());
        // The milvus.* properties take the port the started server reports, with fixed user and
        // password strings.
        MilvusStandInServer milvus = MilvusStandInServer.start();
        System.setProperty("milvus.host", "127.0.0.1");
        System.setProperty("milvus.port", String.valueOf(milvus.getPort()));
        System.setProperty("milvus.user", "root");
        System.setProperty("milvus.passwd", "milvus");

        // Seed: the model in AICC, the prompts, a process with its flow, and the assistant.
        DB.update(ROUTE, "insert into t_aicc_service (fnumber,fname,fsupportstream) values (?,?,?)",
                new Object[]{MODEL.getNumber(), MODEL.getName(), true});
        // The routing prompt fills {{NAME}}, {{SKILL_LIST}} and {{ASSISTANT_CONTEXT}} from the
        // engine; it is linked to the assistant, not to the process.
        long routingPrompt = prompt("You are {{NAME}}. Pick the ID of one skill for the user's text, "
                + "or answer it yourself. Skills: {{SKILL_LIST}} {{ASSISTANT_CONTEXT}}");
        // The inner prompt(...) call inserts the flow's own prompt first. The flow is stored as
        // JsonUtil.toBase64String text, which is the form FlowCacheData.createFlow decodes with
        // fromBase64String.
        long processId = DB.insert(ROUTE, "insert into t_gai_process (fnumber,fname,fdesc,fappid,fenable,fflowdata) "
                + "values (?,?,?,?,?,?)", new Object[]{"echo", "echo", "answer with the model, then show it",
                "demoapp", true, JsonUtil.toBase64String(flow(prompt("Answer the user.")))});
        DB.update(ROUTE, "insert into t_gai_assistant (fnumber,fname,fpromptid,fisdefault) values (?,?,?,?)",
                new Object[]{"helper", "helper", routingPrompt, true});
        System.out.println("process id " + processId + "; user text: " + userText);

        // The context lists the processes of app "demoapp", which is the app the seeded process
        // was given, so the echo process is among the skills offered.
        Context context = Context.create(AssistantService.getDefault(), "root", "assistant", "biz",
                ProcessService.getProcessListDataByAppid("demoapp"));
        ChatMessage chat = new ChatMessage();
        chat.setUserInput(userText);
        // HandlerFactory maps a ChatMessage to ChatHandler; any reply comes back as page pushes,
        // which the loop below watches.
        HandlerFactory.runHandler(context, chat);

        // Checks every 50 ms for at most 30000 ms; each check reparses every push sent so far.
        long until = System.currentTimeMillis() + 30000;
        while (!ended() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        // ended() is checked once more so that the exit code tells an ending push (0) apart from a
        // timeout (1).
        System.exit(ended() ? 0 : 1);
    }

    /**
     * Inserts a prompt for MODEL with style "balance" and remember count 0, and returns what
     * DB.insert gives back as the prompt id. The number "P" plus System.nanoTime() keeps the
     * numbers of the two prompts apart.
     */
    private static long prompt(String text) {
        return DB.insert(ROUTE, "insert into t_gai_prompt (fnumber,fname,fprompt,flanguagemodel,fmodelstyle,"
                + "fremembercount) values (?,?,?,?,?,?)", new Object[]{"P" + System.nanoTime(), "prompt", text,
                MODEL.getNumber(), "balance", 0});
    }

    /**
     * Builds a two-node flow: a streaming LLM node using llmPrompt, followed by a message node
     * whose text variable is fed from the LLM node's output.
     */
    private static Flow flow(long llmPrompt) {
        Flow flow = new Flow().initNewFlow();
        LLMAction llm = flow.appendLLMAction();
        llm.setLlmPromptId(llmPrompt);
        llm.setStream(true);
        MessageAction message = flow.appendMessageAction();
        Var text = new Var();
        text.setName("text");
        text.setType("text");
        message.setVarList(Collections.singletonList(text));
        VarMapper mapper = new VarMapper();
        mapper.setInVarName("text");
        // The mapper names the LLM node by the id it got when appended, and takes its
        // prompt_output value as the message node's "text".
        mapper.setOutNodeId(llm.getId());
        mapper.setOutVarName("prompt_output");
        message.setInParamMap(Collections.singletonList(mapper));
        return flow;
    }

    /** The flow ended (waitingDone), the plain answer came (a chat push not streamed), or an error. */
    private static boolean ended() {
        // Only the first action of each push is examined. The data is turned into a JSON string
        // and parsed again so fastjson can read it whatever its runtime type.
        for (Map<String, Object> push : PushChannel.sent()) {
            JSONObject action = JSON.parseObject(JSON.toJSONString(push.get("data")))
                    .getJSONArray("actionList").getJSONObject(0);
            String type = action.getString("type");
            // && binds tighter than ||, so the stream check applies only to chat actions: a chat
            // push with stream false ends the wait, while streamed chat pieces do not.
            if ("waitingDone".equals(type) || "error".equals(type)
                    || "chat".equals(type) && !action.getJSONObject("data").getBooleanValue("stream")) {
                return true;
            }
        }
        return false;
    }
}
