/*
 * Drives HandlerFactory.runHandler with a Context and a ChatMessage and checks what reaches the
 * page through PushChannel. echoFlow builds a flow whose single message node shows the start
 * node's user input, so a started flow becomes visible as a multiMsg push carrying that input. The
 * cases are: a flow picked from the assistant's reply, a reply that names no flow, a process id
 * chosen up front, and four setup gaps, each of which must push exactly one error and no waiting
 * action.
 */
package kd.ai.gai.core.engine;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.ProcessData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.ProcessService;
import kd.bos.exception.ErrorCode;
import kd.bos.servicehelper.websocket.PushChannel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatFlowTest extends GaiTestBase {

    /**
     * A flow with one message node that shows the user's input.
     */
    static Flow echoFlow() {
        Flow flow = new Flow().initNewFlow();
        MessageAction message = flow.appendMessageAction();
        Var text = new Var();
        text.setName("text");
        text.setType("text");
        message.setVarList(Collections.singletonList(text));
        // The mapper feeds the node's text variable from the start node's USER_INPUT output, which
        // makes the message echo the user's words.
        VarMapper mapper = new VarMapper();
        mapper.setInVarName("text");
        mapper.setOutNodeId(flow.getStart().getId());
        mapper.setOutVarName(Constant.ENGINE.USER_INPUT);
        message.setInParamMap(Collections.singletonList(mapper));
        return flow;
    }

    @Test
    void chatStartsTheFlowTheAssistantPicks() {
        // The input names the new process id; the test expects the flow with that id to run and to
        // echo the whole input.
        long processId = insertProcess("chatapp", "echo the input", echoFlow());
        List<ProcessData> flows = ProcessService.getProcessListDataByAppid("chatapp");
        Assistant assistant = new Assistant();
        assistant.setName("helper");
        assistant.setPromptId(insertPrompt("You are {{NAME}}. Skills: {{SKILL_LIST}}", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0));
        Context context = Context.create(assistant, "root1", "assistant1", "biz1", flows);

        ChatMessage chat = new ChatMessage();
        chat.setUserInput("please run " + processId);
        Result result = HandlerFactory.runHandler(context, chat);

        // The pushes are awaited by polling rather than read at once, because they may arrive
        // after runHandler returns.
        assertTrue(result.isCallback());
        JSONObject shown = awaitPush("multiMsg");
        assertEquals("please run " + processId, shown.getJSONArray("msgList").getJSONObject(0).getString("value"));
        awaitPush("waitingDone");
    }

    /**
     * Builds a context over the app's processes and runs one message; the returned context gives
     * the test the chat session id to match pushes by.
     */
    private static Context chat(String appId, Assistant assistant, String input) {
        Context context = Context.create(assistant, "root1", "assistant1", "biz1",
                ProcessService.getProcessListDataByAppid(appId));
        ChatMessage chat = new ChatMessage();
        chat.setUserInput(input);
        HandlerFactory.runHandler(context, chat);
        return context;
    }

    @Test
    void replyNamingNoFlowIsShownAsChat() {
        insertProcess("chatapp2", "tell the time", echoFlow());
        Assistant assistant = new Assistant();
        assistant.setPromptId(insertPrompt("Skills: {{SKILL_LIST}}", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0));
        Context context = chat("chatapp2", assistant, "hello there");
        // Matching on the session id keeps chat pushes from other contexts from satisfying the
        // wait.
        JSONObject shown = awaitPush("chat", data -> context.getChatSessionId().equals(data.getString("id")));
        assertEquals("hello there", shown.getString("message"));
    }

    @Test
    void chosenProcessStartsAtOnce() {
        // No assistant, flows or prompt are needed once the user has picked the process.
        Context context = Context.create((Assistant) null, "root1", "assistant1", "biz1", null);
        ChatMessage chat = new ChatMessage();
        chat.setProcessId(insertProcess("chatapp3", "echo", echoFlow()));
        chat.setUserInput("picked");
        HandlerFactory.runHandler(context, chat);
        // Read without waiting: this path is expected to have pushed before runHandler returns.
        assertEquals("picked", pushes("multiMsg").get(0).getJSONArray("msgList").getJSONObject(0).getString("value"));
        assertEquals(1, pushes("waitingDone").size());
    }

    @Test
    void missingPiecesAreReportedToThePage() {
        insertProcess("chatapp4", "echo", echoFlow());
        Assistant noPrompt = new Assistant();
        Assistant ready = new Assistant();
        ready.setPromptId(insertPrompt("Skills: {{SKILL_LIST}}", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0));
        // Each row holds assistant, app id, input and expected error: no assistant, an app with no
        // processes, an assistant without a prompt, and an empty input.
        Object[][] cases = {
                {null, "chatapp4", "hi", Errors.ASSISTANT_NOT_INIT},
                {ready, "no-such-app", "hi", Errors.ASSISTANT_NO_FLOW},
                {noPrompt, "chatapp4", "hi", Errors.ASSISTANT_NO_PROMPT},
                {ready, "chatapp4", "", Errors.noUserInputError()}};
        for (Object[] c : cases) {
            // Cleared for each case, so every case's pushes are counted alone.
            PushChannel.clear();
            chat((String) c[1], (Assistant) c[0], (String) c[2]);
            List<JSONObject> errors = pushes("error");
            assertEquals(1, errors.size());
            assertEquals(((ErrorCode) c[3]).getCode(), errors.get(0).getString("code"));
            // No waiting push: the error must end the chat before any flow waits.
            assertTrue(pushes("waiting").isEmpty());
        }
    }
}
