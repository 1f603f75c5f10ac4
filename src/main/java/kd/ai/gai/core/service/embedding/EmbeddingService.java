/*
 * Turns texts into vectors with a synchronous dispatch call to the AICC service, passing the model
 * number of the LLM held by the instance, and finds knowledge-base chunks near a query text.
 * search first vectorizes the query through embedding. It then hands the first vector and the
 * repository ids to the Milvus executor obtained for the same model, and loads the returned ids
 * from t_gai_text_chunk through loadChunks in the order the executor gave them. embedding reports
 * a failure in the returned code instead of throwing, while search turns a failed vectorization
 * into a KDBizException.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 向量模型服务：经 AICC 同步服务把文本转为向量，并按向量在知识库中检索文本块。
 * 每个向量模型一个实例；模型编码传给 AICC，并决定使用哪个向量库。
 */
public class EmbeddingService {

    private static final Log log = LogFactory.getLog(EmbeddingService.class);

    /**
     * Fixed for the instance's life: its number is sent to AICC, and it picks the Milvus executor,
     * so texts and searches use one model.
     */
    private final LLM llm;

    public EmbeddingService(LLM llm) {
        this.llm = llm;
    }

    /**
     * 文本向量化，返回的向量与输入文本一一对应。
     * AICC 返回非 0 的 errorCode 或无法解析的回复时，不抛出异常，而是放在结果的 code 中返回。
     *
     * @param texts 文本列表
     * @return 向量化结果，code 为 "0" 时成功
     */
    public Result4Embedding embedding(List<String> texts) {
        // The context carries only the stream flag, set to "false" for this synchronous method.
        Map<String, String> contextMap = new HashMap<>(2);
        contextMap.put(Constant.GPT_STREAM, "false");
        JSONObject param = new JSONObject();
        // The texts go as the "input" array of a JSON body, which is sent as text.
        param.put("input", texts);
        long start = System.currentTimeMillis();
        // The unchecked cast relies on the service replying with a map of strings; errorCode,
        // message, id and result are the keys read below.
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService(Constant.CLOUD_ID,
                Constant.AICC_APPID, Constant.AICC_SERVICE, Constant.AICC_SYNC_METHOD,
                new Object[]{contextMap, llm.getNumber(), param.toJSONString()});
        log.info("调用AICC向量模型{}，文本{}条，耗时 {}", llm.getNumber(), texts.size(), System.currentTimeMillis() - start);
        String code = result.get("errorCode");
        String errMsg = result.get("message");
        String taskId = result.get("id");
        // Any code other than Errors.OK's, a missing (null) one included, returns at once with no
        // vectors and with the AICC code and message passed through unchanged.
        if (!Errors.OK.getCode().equals(code)) {
            log.error("调用AICC向量模型{}失败：{} {}", llm.getNumber(), code, errMsg);
            return new Result4Embedding(code, errMsg, taskId, null);
        }
        try {
            return new Result4Embedding(code, errMsg, taskId, parseVectors(result.get("result")));
        } catch (Exception e) {
            log.error("向量模型返回结果不正确：" + result.get("result"), e);
            return new Result4Embedding(Errors.EMBEDDING_ERROR.getCode(),
                    Errors.EMBEDDING_ERROR.getMessage() + "：" + e.getMessage(), taskId, null);
        }
    }

    /**
     * 检索与文本最相近的文本块
     *
     * @param repoIds 知识库id
     * @param text    检索文本
     * @return 文本块（id、知识库、文件、页、序号、文本、代码），按相近程度排序
     */
    public List<Chunk> search(List<Long> repoIds, String text) {
        // Null or empty repository ids return an empty list before any AICC call is made.
        if (repoIds == null || repoIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The query is vectorized alone, so only the first vector of the reply is used.
        Result4Embedding embedding = embedding(Collections.singletonList(text));
        // A failed code and an OK reply without vectors both raise EMBEDDING_ERROR; the AICC code
        // and message reach only the log.
        if (!Errors.OK.getCode().equals(embedding.getCode())
                || embedding.getVectorList() == null || embedding.getVectorList().isEmpty()) {
            log.error("检索文本向量化失败：{} {}", embedding.getCode(), embedding.getErrMsg());
            throw new KDBizException(Errors.EMBEDDING_ERROR);
        }
        List<Float> vector = embedding.getVectorList().get(0);
        List<Long> ids = MilvusService.getExecutor(llm).searchIds(vector, repoIds);
        log.info("向量检索命中文本块：{}", ids);
        // Returning here also keeps loadChunks from building its SQL with an empty "in ()" list.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        return loadChunks(ids);
    }

    /**
     * Reads {"data":[{"embedding":[...]}, ...]}: one vector per text, in the order of the texts.
     */
    private static List<List<Float>> parseVectors(String body) {
        List<List<Float>> vectors = new ArrayList<>();
        // Throws when body, data or an embedding is missing or has another shape; embedding
        // catches it.
        for (Object item : JSON.parseObject(body).getJSONArray("data")) {
            vectors.add(((JSONObject) item).getJSONArray("embedding").toJavaList(Float.class));
        }
        return vectors;
    }

    /**
     * Loads the chunks and returns them in the order of ids. Ids missing from the table are
     * dropped.
     */
    private static List<Chunk> loadChunks(List<Long> ids) {
        // One placeholder per id, so the ids are bound as parameters; three ids give "where fid in
        // (?,?,?)".
        String sql = "select fid,frepoid,ffileid,fpageid,forder,fcontent,fcodecontent from t_gai_text_chunk where fid in (" +
                String.join(",", Collections.nCopies(ids.size(), "?")) + ')';
        Map<Long, Chunk> chunkMap = DB.query(DBRoute.of(Constant.DB_KEY), sql, ids.toArray(), rs -> {
            Map<Long, Chunk> map = new HashMap<>(ids.size());
            while (rs.next()) {
                long id = rs.getLong("fid");
                map.put(id, new Chunk(id, rs.getLong("frepoid"), rs.getLong("ffileid"), rs.getInt("fpageid"),
                        rs.getInt("forder"), rs.getString("fcontent"), rs.getString("fcodecontent")));
            }
            return map;
        });
        List<Chunk> chunks = new ArrayList<>(ids.size());
        // The output follows the order of ids, not the row order: ids [7, 3, 9] with no row for 9
        // give chunk 7, then chunk 3. A repeated id yields the same chunk twice.
        for (Long id : ids) {
            Chunk chunk = chunkMap.get(id);
            if (chunk != null) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }
}
