/*
 * Checks how LLM answers cite knowledge-repo chunks. Chunk ids that appear in the reply between
 * "########" marks become numbered superscripts in the streamed text. The chatBottom card then
 * lists each cited file with its type, name, url and number. The expected streamed text shows that
 * the reply repeats the user input, so each test places the chunk ids it wants cited in the input.
 * The repo is chunked through RepoChunkService before any question is asked. getFileIndex is also
 * tested directly to check that an id is matched in full.
 */
package kd.ai.gai.core.engine.handler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.repo.RepoChunkService;
import kd.bos.db.DB;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CitationTest extends GaiTestBase {

    /**
     * Reads the chunk id stored for a file, so the test can write that id into the input as a
     * citation.
     */
    private static String chunkOf(long fileId) {
        return queryValue("select fid from t_gai_text_chunk where ffileid=?", fileId);
    }

    @Test
    void retrievedChunksAreCitedAndTheirFilesListed() {
        long repo = insertRepo(LLM.BAIDU_EMBEDDING_V1, "A");
        long doc = insertRepoFile(repo, "doc", "text", "wombat burrows".getBytes(StandardCharsets.UTF_8), "A");
        long html = insertRepoFile(repo, "html", "json", ("{\"title\":\"Wombats\",\"classify\":\"faq\",\"content\":"
                + "\"wombat diet\",\"table_list\":[],\"url\":\"http://kb/w\"}").getBytes(StandardCharsets.UTF_8), "A");
        // Chunking runs as a task; until the repo status becomes C there are no chunks to retrieve
        // or cite.
        RepoChunkService.addTask(repo);
        awaitValue("C", "select fstatus from t_gai_repo_info where fid=?", repo);
        // The marker placed on both sides of a chunk id in the reply.
        String mark = "########";

        long prompt = insertPrompt("Answer from the documents.", LLM.AZURE_GPT_35, 0, repo);
        // The html chunk is cited first, then the doc chunk, then html again. Numbers follow first
        // appearance, so html gets [1], doc gets [2], and the repeated html keeps [1].
        String input = "wombat " + mark + chunkOf(html) + mark + " eats, " + mark + chunkOf(doc) + mark + " digs "
                + mark + chunkOf(html) + mark + " .";
        String session = run(prompt, input);

        // Waits for this session's reference card, which is pushed as chatBottom.
        JSONArray items = awaitPush("chatBottom", d -> session.equals(d.getString("id"))).getJSONArray("items");
        StringBuilder streamed = new StringBuilder();
        for (JSONObject chat : pushes("chat")) {
            // Only this session's chat pushes are joined, because the channel can hold pushes from
            // other sessions.
            streamed.append(session.equals(chat.getString("id")) ? chat.getString("message") : "");
        }
        assertEquals("wombat <sup>[1]</sup> eats, <sup>[2]</sup> digs <sup>[1]</sup> .", streamed.toString());
        // Three citations produce two card items, because items are per file.
        assertEquals(2, items.size());
        // The json file with a title and url appears as knowledge, with that title, that url and
        // number 1.
        assertEquals("knowledge|Wombats|http://kb/w|1", item(items.getJSONObject(0)));
        String path = queryValue("select ffilepath from t_gai_repo_doc_manage where fentryid=?", doc);
        String name = queryValue("select ffilename from t_gai_repo_doc_manage where fentryid=?", doc);
        // A plain document appears under its stored file name with the preview url of its stored
        // path.
        assertEquals("document|" + name + "|" + FilePreviewService.getPreviewUrl(path) + "|2", item(items.getJSONObject(1)));

        // A cited file deleted since is left out of the card; the others keep their order.
        DB.update(ROUTE, "delete from t_gai_repo_doc_manage where fentryid=?", new Object[]{html});
        String again = run(prompt, input);
        items = awaitPush("chatBottom", d -> again.equals(d.getString("id"))).getJSONArray("items");
        // Only the doc remains, and it keeps number 2; numbers come from the citation order in the
        // text, not from the item's place on the card.
        assertEquals(1, items.size());
        assertEquals("document|" + name + "|" + FilePreviewService.getPreviewUrl(path) + "|2", item(items.getJSONObject(0)));
    }

    @Test
    void aReplyThatIsNotStreamedListsTheFilesOfEveryRetrievedChunk() {
        long repo = insertRepo(LLM.BAIDU_EMBEDDING_V1, "A");
        long first = insertRepoFile(repo, "doc", "text", "koala one".getBytes(StandardCharsets.UTF_8), "A");
        // A json file whose source is kd_code_gen is listed with the type code.
        long second = insertRepoFile(repo, "code", "json", ("{\"source\":\"kd_code_gen\",\"codes\":[{\"annotation\":"
                + "\"koala code\",\"content\":\"x\"}]}").getBytes(StandardCharsets.UTF_8), "A");
        RepoChunkService.addTask(repo);
        awaitValue("C", "select fstatus from t_gai_repo_info where fid=?", repo);

        String session = run(insertPrompt("Answer.", LLM.ALI_GPT_QWEN, 0, repo), "koala");

        JSONArray items = awaitPush("chatBottom", d -> session.equals(d.getString("id"))).getJSONArray("items");
        assertEquals(2, items.size());
        assertEquals("document|1", items.getJSONObject(0).getString("type") + "|" + items.getJSONObject(0).getString("order"));
        assertEquals("code|2", items.getJSONObject(1).getString("type") + "|" + items.getJSONObject(1).getString("order"));
    }

    @Test
    void aCitationPointsToTheChunkWithExactlyThatId() {
        long shortId = 910000001L;
        // 910000001 * 10 + 2 = 9100000012, so the long id starts with the digits of the short id;
        // matching on a prefix would cite the wrong chunk.
        long longId = shortId * 10 + 2;
        for (long id : new long[]{shortId, longId}) {
            // Each chunk gets its own file id, id + 5, so the two lookups cannot share a file.
            DB.update(ROUTE, "insert into t_gai_text_chunk (fid,ffileid) values (?,?)", new Object[]{id, id + 5});
        }
        // A session id not used before, so the lookups start without earlier citations in it.
        String session = "cite" + System.nanoTime();
        List<Long> retrieved = Arrays.asList(shortId, longId);

        // The short id gives 1 and the long id gives 2, which shows the whole id after the marker
        // is matched.
        assertEquals(1, LLMHandler.getFileIndex(session, "t", retrieved, "########" + shortId));
        assertEquals(2, LLMHandler.getFileIndex(session, "t", retrieved, "########" + longId));
    }

    /** start -> LLM node (streamed if the model streams) with the user's input */
    private static String run(long promptId, String userInput) {
        // Builds a single-LLM-node flow on the prompt, stores it as a process and starts it; the
        // session id is returned so the test can pick this run's pushes.
        Flow flow = new Flow().initNewFlow();
        LLMAction llm = flow.appendLLMAction();
        llm.setLlmPromptId(promptId);
        llm.setStream(true);
        llm.setInParamMap(Collections.emptyList());
        Context context = Context.create(1L, "rootCite", "pageCite", "bizCite", Collections.emptyList());
        StartFlowMessage start = new StartFlowMessage();
        start.setChatSessionId(context.getChatSessionId());
        start.setProcessId(insertProcess("citeapp", "cite", flow));
        start.setUserInput(userInput);
        HandlerFactory.runHandler(context, start);
        return context.getChatSessionId();
    }

    /**
     * Joins the card fields into one string so that a single assert checks all of them.
     */
    private static String item(JSONObject item) {
        return item.getString("type") + "|" + item.getString("name") + "|" + item.getString("url") + "|" + item.getString("order");
    }
}
