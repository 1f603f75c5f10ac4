/*
 * Base for the integration tests. The first startHost call starts a local Milvus server, points
 * the milvus.* system properties at it, registers the AICC and callback services with
 * DispatchServiceHelper and seeds one t_aicc_service row per LLM; later calls only set the request
 * context. Before each test the request context is set again and PushChannel is cleared, so pushes
 * and awaitPush see only what that test sent. The insert helpers write seed rows through the aidb
 * route, using nanoTime-based numbers, and awaitPush and awaitValue poll for results that can
 * arrive after the call under test returns.
 */
package kd.ai.gai.core;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.AiccService;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.GaiCallBackService;
import kd.ai.standin.milvus.MilvusStandInServer;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.websocket.PushChannel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Does the host's part for the tests: request context, the stand-in services (AICC, Milvus) and
 * seed rows, and reads the page pushes.
 */
public abstract class GaiTestBase {

    /**
     * The single route every helper here reads and writes through.
     */
    protected static final DBRoute ROUTE = DBRoute.of("aidb");

    /**
     * Set by the first startHost; once it is non-null, later test classes skip starting a second
     * server, registering the services again and seeding the model rows twice.
     */
    private static MilvusStandInServer milvus;

    @BeforeAll
    static synchronized void startHost() {
        // Set before the early return, so every test class gets a request context even when the
        // host is already up.
        setRequestContext();
        if (milvus != null) {
            return;
        }
        milvus = MilvusStandInServer.start();
        // The properties are set only after start, because the server's port is not known before
        // then.
        System.setProperty("milvus.host", "127.0.0.1");
        System.setProperty("milvus.port", String.valueOf(milvus.getPort()));
        System.setProperty("milvus.user", "root");
        System.setProperty("milvus.passwd", "milvus");
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new AiccService());
        DispatchServiceHelper.register("ai", "gai", "GaiCallBackService", new GaiCallBackService());
        // fsupportstream is true only for models of type LLM other than the one constant excluded
        // in the condition; every other model type gets false.
        for (LLM llm : LLM.values()) {
            // Ali's replies are not streamed; every other chat model streams.
            boolean stream = llm.getModelType() == LLM.ModelType.LLM && llm != LLM.ALI_GPT_QWEN;
            DB.update(ROUTE, "insert into t_aicc_service (fnumber,fname,fsupportstream) values (?,?,?)",
                    new Object[]{llm.getNumber(), llm.getName(), stream});
        }
    }

    @BeforeEach
    void resetScreen() {
        // Runs before each test, so pushes left over from an earlier test can never match this
        // test's awaits.
        setRequestContext();
        PushChannel.clear();
    }

    protected static void setRequestContext() {
        RequestContext rc = new RequestContext();
        rc.setTenantId("t1");
        rc.setTenantCode("t1");
        rc.setAccountId("a1");
        rc.setCurrUserId(1001L);
        rc.setUserName("tester");
        rc.setGlobalSessionId("g1");
        RequestContext.set(rc);
    }

    /**
     * fnumber uses nanoTime, so repeated inserts stay distinct. The create time is cut to whole
     * seconds: 12345 ms becomes 12000 ms. Each repoId adds a t_gai_prompt_repo row; with none, the
     * prompt is linked to no repository.
     */
    protected static long insertPrompt(String text, LLM llm, int rememberCount, long... repoIds) {
        long id = DB.insert(ROUTE, "insert into t_gai_prompt (fnumber,fname,fprompt,flanguagemodel,fmodelstyle,"
                        + "fremembercount,fcreatetime) values (?,?,?,?,?,?,?)",
                new Object[]{"P" + System.nanoTime(), "prompt", text, llm.getNumber(), "balance", rememberCount,
                        new Timestamp(System.currentTimeMillis() / 1000 * 1000)});
        for (long repoId : repoIds) {
            DB.update(ROUTE, "insert into t_gai_prompt_repo (fid,frepoid) values (?,?)", new Object[]{id, repoId});
        }
        return id;
    }

    /**
     * The variable name doubles as its display name, and the type is always text.
     */
    protected static void insertOutVar(long promptId, String var, boolean jsonAnalysis) {
        DB.update(ROUTE, "insert into t_gai_prompt_out_var (fid,foutvar,foutvarname,foutvartype,foutjsonanalysis) "
                + "values (?,?,?,?,?)", new Object[]{promptId, var, var, "text", jsonAnalysis});
    }

    /**
     * The process is saved enabled, with desc as both name and description; a null flow leaves
     * fflowdata null, otherwise the flow is stored as JsonUtil's Base64 text.
     */
    protected static long insertProcess(String appId, String desc, Flow flow) {
        return DB.insert(ROUTE, "insert into t_gai_process (fnumber,fname,fdesc,fappid,fenable,fflowdata) "
                        + "values (?,?,?,?,?,?)",
                new Object[]{"F" + System.nanoTime(), desc, desc, appId, true,
                        flow == null ? null : JsonUtil.toBase64String(flow)});
    }

    /**
     * action serves as both the operation's name and its action.
     */
    protected static long insertOperation(String appId, String serviceName, String action, String type) {
        return DB.insert(ROUTE, "insert into t_gai_operation (fnumber,fname,fappid,fservicename,faction,foperationtype) "
                + "values (?,?,?,?,?,?)", new Object[]{"O" + System.nanoTime(), action, appId, serviceName, action, type});
    }

    /**
     * The pushes of one action type ("chat", "waitingDone", ...) so far, as their data objects.
     */
    protected static List<JSONObject> pushes(String type) {
        // Each push is turned into JSON text and back so its data reads as a JSONObject; only the
        // first entry of actionList is checked, so a push with several actions counts under its
        // first type.
        List<JSONObject> found = new ArrayList<>();
        for (Map<String, Object> push : PushChannel.sent()) {
            JSONObject action = JSON.parseObject(JSON.toJSONString(push.get("data")))
                    .getJSONArray("actionList").getJSONObject(0);
            if (type.equals(action.getString("type"))) {
                found.add(action.getJSONObject("data"));
            }
        }
        return found;
    }

    /**
     * Waits up to five seconds for a push of the type that matches, as the page would.
     */
    protected static JSONObject awaitPush(String type, Predicate<JSONObject> match) {
        // Polls every 20 ms. On interruption the flag is restored and the wait ends early, still
        // failing with the pushes seen so far.
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            for (JSONObject data : pushes(type)) {
                if (match.test(data)) {
                    return data;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("no " + type + " push; pushes: " + JSON.toJSONString(PushChannel.sent()));
    }

    /**
     * Accepts the first push of the type, whatever its data.
     */
    protected static JSONObject awaitPush(String type) {
        return awaitPush(type, data -> true);
    }

    /**
     * The embedding model's number is stored as the repository's index method.
     */
    protected static long insertRepo(LLM embedding, String status) {
        return DB.insert(ROUTE, "insert into t_gai_repo_info (fnumber,fname,findexmethod,fstatus) values (?,?,?,?)",
                new Object[]{"R" + System.nanoTime(), "repo", embedding.getNumber(), status});
    }

    /**
     * A file row of the repository; the content is uploaded as its attachment (null: no file there).
     */
    protected static long insertRepoFile(long repoId, String source, String type, byte[] content, String status) {
        // nanoTime keeps each path unique. Without content, only the row is written, pointing at a
        // path where no attachment was uploaded.
        String path = "/gai-test/" + repoId + "/" + System.nanoTime();
        if (content != null) {
            FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(content));
        }
        return DB.insert(ROUTE, "insert into t_gai_repo_doc_manage (fid,ffilename,ffilesource,ffiletype,ffilepath,"
                + "ffilestatus) values (?,?,?,?,?,?)", new Object[]{repoId, "f" + path.hashCode(), source, type, path, status});
    }

    /**
     * The first column of the query's first row, as text (null without a row).
     */
    protected static String queryValue(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Waits up to ten seconds until the query gives the expected value (async jobs on other threads).
     */
    protected static void awaitValue(String expected, String sql, Object... params) {
        // expected must not be null. The first read happens before any sleep, so a value that
        // already matches returns at once; after ten seconds or an interrupt, the last value read
        // is reported.
        long until = System.currentTimeMillis() + 10000;
        String value = queryValue(sql, params);
        while (!expected.equals(value) && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            value = queryValue(sql, params);
        }
        if (!expected.equals(value)) {
            throw new AssertionError("expected " + expected + " but was " + value + ": " + sql + " " + Arrays.toString(params));
        }
    }
}
