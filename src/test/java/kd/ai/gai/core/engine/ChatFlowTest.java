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
        VarMapper mapper = new VarMapper();
        mapper.setInVarName("text");
        mapper.setOutNodeId(flow.getStart().getId());
        mapper.setOutVarName(Constant.ENGINE.USER_INPUT);
        message.setInParamMap(Collections.singletonList(mapper));
        return flow;
    }

    @Test
    void chatStartsTheFlowTheAssistantPicks() {
        long processId = insertProcess("chatapp", "echo the input", echoFlow());
        List<ProcessData> flows = ProcessService.getProcessListDataByAppid("chatapp");
        Assistant assistant = new Assistant();
        assistant.setName("helper");
        assistant.setPromptId(insertPrompt("You are {{NAME}}. Skills: {{SKILL_LIST}}", LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 0));
        Context context = Context.create(assistant, "root1", "assistant1", "biz1", flows);

        ChatMessage chat = new ChatMessage();
        chat.setUserInput("please run " + processId);
        Result result = HandlerFactory.runHandler(context, chat);

        assertTrue(result.isCallback());
        JSONObject shown = awaitPush("multiMsg");
        assertEquals("please run " + processId, shown.getJSONArray("msgList").getJSONObject(0).getString("value"));
        awaitPush("waitingDone");
    }
}
