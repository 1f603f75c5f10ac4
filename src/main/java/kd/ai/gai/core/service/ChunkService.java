/*
 * Writes split text chunks to t_gai_text_chunk one row at a time and looks up which file a chunk
 * belongs to. insert fills each Chunk's id from the row it creates, so code that needs chunk or
 * vector ids must run after it. Text and code are each written twice, once to the content column
 * and once to its tag column.
 */
package kd.ai.gai.core.service;

import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 文本块（gai_text_chunk）的读写
 */
public class ChunkService {

    private static final Log log = LogFactory.getLog(ChunkService.class);

    private ChunkService() {
    }

    /**
     * 写入文本块，每块写入后得到数据库分配的id（chunk.setId），该id同时作为向量id。
     * 文本写入 content 和 content_tag（向量化任务读取 content_tag），代码写入 code_content 和
     * code_content_tag。新文本块的状态为 A。
     */
    public static void insert(List<Chunk> chunkList) {
        // Null or empty input writes nothing and skips the log line.
        if (chunkList == null || chunkList.isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of(Constant.DB_KEY);
        String sql = "insert into t_gai_text_chunk (fstatus,frepoid,ffileid,fpageid,forder,fcontent,fcontenttag," +
                "fcodecontent,fcodecontenttag,fstrigtotal) values (?,?,?,?,?,?,?,?,?,?)";
        for (Chunk chunk : chunkList) {
            String text = chunk.getChunk();
            String code = chunk.getKdCode();
            // fstrigtotal stores the String length of the text, or 0 when there is no text; for
            // example, a 500-character chunk stores 500.
            int total = text == null ? 0 : text.length();
            // Rows are inserted one by one so that DB.insert returns each row's generated id for
            // the matching chunk.
            long id = DB.insert(route, sql, new Object[]{Constant.GaiTextChunk.status_init, chunk.getRepositoryId(),
                    chunk.getFileId(), chunk.getPage(), chunk.getOrder(), text, text, code, code, total});
            chunk.setId(id);
        }
        log.info("【知识库-chunk】写入文本块{}条", chunkList.size());
    }

    /**
     * 文本块所在的文件（doc_manage 分录）id，文本块不存在时返回 null
     */
    public static Long getFileIdByChunkId(long chunkId) {
        // A null ffileid reads as 0 through getLong. So null is returned only when no chunk row
        // exists.
        return DB.query(DBRoute.of(Constant.DB_KEY), "select ffileid from t_gai_text_chunk where fid=?",
                new Object[]{chunkId}, rs -> rs.next() ? rs.getLong("ffileid") : null);
    }
}
