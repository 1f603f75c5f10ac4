/*
 * Checks the chat-model executors from LlmServiceFactory through their public calls only. The
 * build helper turns a template, variables, knowledge chunks, the user input and a short history
 * notation into a prompt, and converts the prompt into a fastjson object so tests can read
 * provider fields by name. The messages helper flattens a "messages" array into "role:content"
 * strings so a whole conversation fits in one assertEquals. The tests cover variable and context
 * placement, history trimming per provider, input length limits that raise KDBizException, reply
 * parsing for streamed and whole replies, and filterContext. Every helper is static and keeps no
 * state, so the tests do not depend on each other.
 */
package kd.ai.gai.core.service.llm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Prompt building and reply parsing of each chat model.
 */
class LlmServiceTest {

    /**
     * Fixed assistant reply that some providers are expected to pair with the system text; its
     * length also comes off their input limits below.
     */
    private static final String BOT_ENSURE = "我会确保首先严格遵守以上提示。";

    /**
     * Each history string starts with a two-character prefix: "a:" gives an assistant turn and any
     * other prefix a user turn, and substring(2) removes it, so "u:u1" becomes the user text "u1".
     * Every call uses the same id "1001", false and LlmStyle.BALANCE, so only the model, template,
     * variables, chunks, history and input differ between tests.
     */
    private static JSONObject build(LLM llm, String template, Map<String, String> vars, List<Chunk> chunks,
                                    String input, String... history) {
        List<UserHistoryMessage> messages = new ArrayList<>();
        for (String h : history) {
            messages.add(h.startsWith("a:") ? UserHistoryMessage.ofAssistant(h.substring(2))
                    : UserHistoryMessage.ofUser(h.substring(2)));
        }
        // JSON.toJSON turns whatever request object the executor returns into a JSONObject, so one
        // helper serves every provider's request shape.
        return (JSONObject) JSON.toJSON(LlmServiceFactory.getExecutor(llm).buildPrompt("1001", false,
                LlmStyle.BALANCE, template, vars, messages, chunks, input));
    }

    /** "role:content" of each message, oldest first. */
    private static List<String> messages(JSONObject param) {
        List<String> list = new ArrayList<>();
        for (Object m : param.getJSONArray("messages")) {
            // The first colon separates the role, so "user:S u1" means a user message whose
            // content is "S u1".
            list.add(((JSONObject) m).getString("role") + ":" + ((JSONObject) m).getString("content"));
        }
        return list;
    }

    /**
     * Returns exactly length characters alternating 'w' and space, so text(5) is "w w w"; the
     * limit tests rely on the exact count.
     */
    private static String text(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = i % 2 == 0 ? 'w' : ' ';
        }
        return new String(chars);
    }

    @Test
    void variablesAndKnowledgeContextGoIntoTheSystemText() {
        Map<String, String> vars = new HashMap<>();
        vars.put("name", "Bob");
        // {{name}} is filled from vars while {{other}}, which has no entry, stays as written;
        // KINGDEE_MODEL returns the system text and the user input as separate fields.
        JSONObject kingdee = build(LLM.KINGDEE_MODEL, "Hi {{name}} {{other}}", vars, null, "q");
        assertEquals("Hi Bob {{other}}", kingdee.getString("system"));
        assertEquals("q", kingdee.getString("userInput"));

        // The first Chunk argument comes out as doc_id and the last as content in the expected
        // prompt text.
        List<Chunk> docs = Arrays.asList(new Chunk(11, 1, 0, 0, 0, "alpha"), new Chunk(12, 1, 0, 0, 1, "beta"));
        // For AZURE_GPT_35 the knowledge context is expected as a second system message, right
        // after the template message "S".
        String context = messages(build(LLM.AZURE_GPT_35, "S", null, docs, "q")).get(1);
        assertTrue(context.startsWith("system:"));
        // The array is cut at the first ']', which only works because neither chunk content
        // contains one; comparing parsed arrays makes key order and spacing irrelevant.
        String json = context.substring(context.indexOf("[{\"doc_id\""));
        assertEquals(JSON.parseArray("[{\"doc_id\":11,\"content\":\"alpha\"},{\"doc_id\":12,\"content\":\"beta\"}]"),
                JSON.parseArray(json.substring(0, json.indexOf(']') + 1)));
        // BAIDU_ERNIE_BOT puts the context inside its first message as "<id> content" lines
        // instead of JSON.
        assertTrue(messages(build(LLM.BAIDU_ERNIE_BOT, "S", null, docs, "q")).get(0).contains("<11> alpha"));

        // The seven-argument Chunk carries a question and a code answer; the {{_sys_code_chunk}}
        // placeholder is expected to become a JSON array of Q/A pairs.
        List<Chunk> code = Collections.singletonList(new Chunk(13, 1, 0, 0, 0, "how", "x()"));
        JSONObject coded = build(LLM.KINGDEE_MODEL, "code: {{_sys_code_chunk}}", null, code, "q");
        assertEquals(JSON.parseArray("[{\"Q\":\"how\",\"A\":\"x()\"}]"),
                JSON.parseArray(coded.getString("system").substring("code: ".length())));
    }

    @Test
    void baiduKeepsStrictAlternationAndTheNewestHistory() {
        // BAIDU_ERNIE_BOT has no system field, so the system text is joined to the first user turn
        // with a space ("S u1") and the turns must alternate, ending with the new input.
        assertEquals(Arrays.asList("user:S u1", "assistant:a1", "user:u2", "assistant:a2", "user:q"),
                messages(build(LLM.BAIDU_ERNIE_BOT, "S", null, null, "q", "u:u1", "a:a1", "u:u2", "a:a2")));
        // u1 breaks the alternation, a0 would be the oldest turn
        assertEquals(Arrays.asList("user:S u2", "assistant:a2", "user:q"),
                messages(build(LLM.BAIDU_ERNIE_BOT, "S", null, null, "q", "a:a0", "u:u1", "u:u2", "a:a2")));
        // the old pair does not fit in 3000 characters
        assertEquals(Arrays.asList("user:S u2", "assistant:a2", "user:q"), messages(build(LLM.BAIDU_ERNIE_BOT,
                "S", null, null, "q", "u:" + text(1500), "a:" + text(1500), "u:u2", "a:a2")));

        // The WITH_SYSTEM variant sends "S" in its own "system" field, so the first user turn
        // stays unchanged.
        JSONObject withSystem = build(LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, "S", null, null, "q", "u:u1", "a:a1");
        assertEquals("S", withSystem.getString("system"));
        assertEquals(Arrays.asList("user:u1", "assistant:a1", "user:q"), messages(withSystem));
    }

    @Test
    void aliSendsTheSystemTextAsAHistoryTurn() {
        // ALI_GPT_QWEN nests everything under "input": the user input is "prompt" and the filled
        // system text "S 1" becomes one user/bot pair whose bot side is BOT_ENSURE.
        JSONObject input = build(LLM.ALI_GPT_QWEN, "S {{v}}", Collections.singletonMap("v", "1"), null, "q")
                .getJSONObject("input");
        assertEquals("q", input.getString("prompt"));
        assertEquals(JSON.parseArray("[{\"user\":\"S 1\",\"bot\":\"" + BOT_ENSURE + "\"}]"), input.getJSONArray("history"));
        // With an empty template no system pair is added and the history stays empty.
        assertTrue(build(LLM.ALI_GPT_QWEN, "", null, null, "q").getJSONObject("input").getJSONArray("history").isEmpty());
    }

    @Test
    void azureKeepsTheNewestHistoryAndGpt4WrapsUserText() {
        // A 3000-character first user turn exceeds the budget and is dropped, yet a1 stays even
        // without its user turn: unlike Baidu, Azure keeps no strict alternation.
        String[] history = {"u:" + text(3000), "a:a1", "u:u2", "a:a2"};
        assertEquals(Arrays.asList("system:S", "assistant:a1", "user:u2", "assistant:a2", "user:q"),
                messages(build(LLM.AZURE_GPT_35, "S", null, null, "q", history)));
        // AZURE_GPT_4 adds a block containing "########" to the system text after "\r\n" and wraps
        // every user text, old or new, in eight '#' on each side; assistant turns are left as they
        // are.
        List<String> gpt4 = messages(build(LLM.AZURE_GPT_4, "S", null, null, "q", "u:u2", "a:a2"));
        assertTrue(gpt4.get(0).startsWith("system:S\r\n") && gpt4.get(0).contains("########"));
        assertEquals(Arrays.asList("user:########u2########", "assistant:a2", "user:########q########"),
                gpt4.subList(1, 4));
    }

    @Test
    void inputOverTheModelLimitIsRefused() {
        // An empty template and input show how much fixed system text GPT-4 adds; 16 more covers
        // the 8+8 '#' around the input, so if that text were 100 characters, AZURE_GPT_4 would
        // accept 7000-116 = 6884 input characters.
        String gpt4System = messages(build(LLM.AZURE_GPT_4, "", null, null, "")).get(0);
        int gpt4Used = gpt4System.length() - "system:".length() + 16;
        // Each row pairs a model with the longest input it must accept; the WITH_SYSTEM and QWEN
        // limits drop by BOT_ENSURE's length because that reply counts toward the total.
        Object[][] limits = {{LLM.AZURE_GPT_35, 3000}, {LLM.AZURE_GPT_35_16K, 15000},
                {LLM.AZURE_GPT_4, 7000 - gpt4Used}, {LLM.AZURE_GPT_4_32K, 30000 - gpt4Used},
                {LLM.BAIDU_ERNIE_BOT, 3000}, {LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, 3000 - BOT_ENSURE.length()},
                {LLM.ALI_GPT_QWEN, 3000 - BOT_ENSURE.length()}};
        for (Object[] limit : limits) {
            LLM llm = (LLM) limit[0];
            int max = (Integer) limit[1];
            // Exactly max characters must pass and max+1 must throw; the model name labels any
            // failure.
            build(llm, "", null, null, text(max));
            assertThrows(KDBizException.class, () -> build(llm, "", null, null, text(max + 1)), llm.name());
        }
    }

    @Test
    void getResultReadsEachProviderFormat() {
        // The streamed sample uses the "data: " event prefix with a delta, while the whole Azure
        // reply carries a message.
        String delta = "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"hi\"}}]}";
        String azure = "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"hi\"}}]}";
        // Each row gives the enum name, a streamed chunk and a whole reply; KINGDEE_MODEL streams
        // like Azure but returns whole replies as a "results" array.
        String[][] formats = {
                {"AZURE_GPT_35", delta, azure}, {"AZURE_GPT_35_16K", delta, azure},
                {"AZURE_GPT_4", delta, azure}, {"AZURE_GPT_4_32K", delta, azure},
                {"BAIDU_ERNIE_BOT", "data: {\"result\":\"hi\"}", "{\"result\":\"hi\"}"},
                {"BAIDU_ERNIE_BOT_WITH_SYSTEM", "data: {\"result\":\"hi\"}", "{\"result\":\"hi\"}"},
                {"KINGDEE_MODEL", delta, "{\"results\":[\"hi\"]}"}};
        for (String[] format : formats) {
            LlmService service = LlmServiceFactory.getExecutor(LLM.valueOf(format[0]));
            // Each executor must map "data: [DONE]" to null and an empty chunk to "", and must
            // throw when the JSON lacks its expected field, streamed or not.
            assertEquals("hi", service.getResult(true, format[1]), format[0]);
            assertNull(service.getResult(true, "data: [DONE]"), format[0]);
            assertEquals("", service.getResult(true, ""), format[0]);
            assertThrows(KDBizException.class, () -> service.getResult(true, "data: {\"x\":1}"), format[0]);
            assertEquals("hi", service.getResult(false, format[2]), format[0]);
            assertThrows(KDBizException.class, () -> service.getResult(false, "{\"x\":1}"), format[0]);
        }
        // ALI_GPT_QWEN is checked apart: its whole reply is read from output.text, and a streamed
        // chunk in that shape still throws.
        LlmService ali = LlmServiceFactory.getExecutor(LLM.ALI_GPT_QWEN);
        assertEquals("hi", ali.getResult(false, "{\"output\":{\"text\":\"hi\"}}"));
        assertThrows(KDBizException.class, () -> ali.getResult(false, "{\"x\":1}"));
        assertThrows(KDBizException.class, () -> ali.getResult(true, "data: {\"output\":{\"text\":\"hi\"}}"));
    }

    @Test
    void filterContextDropsTheFilesOfAShortApology() {
        LlmService service = LlmServiceFactory.getExecutor(LLM.AZURE_GPT_35);
        List<Long> chunks = Collections.singletonList(1L);
        List<Long> files = Collections.singletonList(5L);
        // A short apology together with chunk ids drops every file, a longer apology or an
        // ordinary answer keeps them, and a null chunk list gives an empty result whatever the
        // reply.
        assertTrue(service.filterContext("很抱歉，我不知道", chunks, files).isEmpty());
        assertEquals(files, service.filterContext("很抱歉，文档里没有提到这一点的答案", chunks, files));
        assertEquals(files, service.filterContext("答案是五", chunks, files));
        assertTrue(service.filterContext("答案是五", null, files).isEmpty());
    }
}
