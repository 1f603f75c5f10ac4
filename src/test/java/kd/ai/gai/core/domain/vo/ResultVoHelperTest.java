/*
 * Checks every ResultVoHelper builder as the page sees it after JSON serialization: the built map
 * holds only actionList, with exactly one action whose type is the builder's ResultActionType
 * name. The data helper makes that check and returns the action's data, typed as the caller asks.
 * The second test pins field rules the page depends on: where error text goes, an empty map for no
 * variables, long flow ids as text and the chat-info field names.
 */
package kd.ai.gai.core.domain.vo;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.bos.exception.ErrorCode;

import org.junit.jupiter.api.Test;

import static kd.ai.gai.core.enuz.ResultActionType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ResultVoHelperTest {

    /**
     * The page's view of a built map: {"actionList":[one action of the type]}; returns its data.
     */
    private static <T> T data(ResultActionType type, Map<String, Object> built) {
        // The key set must equal the singleton exactly, so any extra top-level key fails.
        assertEquals(Collections.singleton("actionList"), built.keySet());
        // Serialized to text and parsed back, so values are checked as the page receives them
        // rather than as Java objects.
        JSONArray actions = JSON.parseObject(JSON.toJSONString(built)).getJSONArray("actionList");
        assertEquals(1, actions.size());
        assertEquals(type.name(), actions.getJSONObject(0).getString("type"));
        // The cast is unchecked; asking for the wrong type fails only where the caller uses the
        // value.
        @SuppressWarnings("unchecked")
        T data = (T) actions.getJSONObject(0).get("data");
        return data;
    }

    @Test
    void everyBuilderGivesOneActionOfItsType() {
        GaiInitConfig config = new GaiInitConfig("cs");
        assertEquals("cs", ResultVoHelperTest.<JSONObject>data(initial, ResultVoHelper.buildInitial(config)).getString("chatSessionId"));
        // Builders whose data is not inspected still go through data, which checks the single
        // action and its type.
        data(changeConfig, ResultVoHelper.buildChangeConfig(config));
        data(userAgree, ResultVoHelper.buildUserAgree(config));
        // Tips are one whole message; a reply without a follow-up flow has flow id "0".
        assertEquals(false, ResultVoHelperTest.<JSONObject>data(chat, ResultVoHelper.buildTips("cs", "hi")).getBoolean("stream"));
        assertEquals("0", ResultVoHelperTest.<JSONObject>data(chat, ResultVoHelper.buildChat(true, "cs", "t1", 3, "part", true)).getString("flowId"));
        MsgNodeMessage.MessageElement element = new MsgNodeMessage.MessageElement();
        element.setValue("shown");
        data(multiMsg, ResultVoHelper.buildMultiMsg("cs", true, Collections.singletonList(element)));
        assertEquals("javaAction", ResultVoHelperTest.<JSONObject>data(forward, ResultVoHelper.buildForward("cs", ForwardType.javaAction, "act", "key")).getString("type"));
        // waitingDone carries an empty data object, not null.
        assertEquals(Collections.emptyMap(), data(waitingDone, ResultVoHelper.buildWaitingDone()));
        data(streamStart, ResultVoHelper.buildStreamStart("cs", "t2", "5"));
        data(streamDone, ResultVoHelper.buildStreamDone("cs", "t2", "5", "all"));
        data(processList, ResultVoHelper.buildProcessList(Collections.singletonList(new ProcessData("9", "n", "name", "d"))));
        data(chatBottom, ResultVoHelper.buildChatBottom(new ContextData("cs", "t3", "5", "files",
                Collections.singletonList(new ContextData.Item(AttType.document, "a.pdf", "/preview?path=a", 1)))));
    }

    @Test
    void rulesThePageReadsBy() {
        // The error text goes under "desc".
        JSONObject err = data(error, ResultVoHelper.buildErrMsg(new ErrorCode("e1", "broken")));
        assertEquals("e1", err.getString("code"));
        assertEquals("broken", err.getString("desc"));
        // No variables: an empty map, not null.
        assertEquals(Collections.emptyMap(), data(injectInfo, ResultVoHelper.buildInjectInfo(null)));
        assertEquals("v", ResultVoHelperTest.<JSONObject>data(injectInfo, ResultVoHelper.buildInjectInfo(Collections.singletonMap("k", "v"))).getString("k"));
        // A long flow id travels as text.
        Object flowId = ResultVoHelperTest.<JSONObject>data(waiting, ResultVoHelper.buildWaiting(9007199254740993L, "t")).get("flowId");
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so a numeric flow id
        // would lose its last digit in JavaScript; the test expects the string.
        assertEquals("9007199254740993", flowId);
        // Arguments (llm, style, template) land in their own fields.
        JSONObject info = data(getChatInfo, ResultVoHelper.buildGetChatInfo("gpt_4", "balance", "You are {{NAME}}"));
        assertEquals("gpt_4", info.getString("llm"));
        assertEquals("balance", info.getString("llmStyle"));
        assertEquals("You are {{NAME}}", info.getString("promptTemplate"));
    }
}
