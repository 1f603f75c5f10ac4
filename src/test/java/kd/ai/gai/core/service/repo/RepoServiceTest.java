/*
 * Tests RepoService against a live database and the vector stores. One test ingests texts through
 * RepoChunkService, deletes two repositories and checks that their attachments, vectors and chunk
 * rows are gone while a third repository keeps its own. The other builds a repository, files and
 * chunks by hand and reads them back by repository, by chunk id, by a list of chunk ids and by
 * file id. Vectors are probed by embedding the word heron, which every ingested text contains.
 */
package kd.ai.gai.core.service.repo;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.EmbeddingServiceFactory;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.bos.db.DB;
import kd.bos.fileservice.FileServiceFactory;

import org.junit.jupiter.api.Test;

import static kd.ai.gai.core.service.repo.RepoChunkServiceTest.insertChunk;
import static kd.ai.gai.core.service.repo.RepoChunkServiceTest.utf8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepoServiceTest extends GaiTestBase {

    private static String path(long fileId) {
        return queryValue("select ffilepath from t_gai_repo_doc_manage where fentryid=?", fileId);
    }

    /**
     * Creates a repository for the given embedding model with one text file per text, queues
     * chunking, then waits for the repository's fstatus to read C so chunks and vectors exist
     * before the caller checks them.
     */
    private static long ingest(LLM llm, String... texts) {
        long repo = insertRepo(llm, "A");
        for (String text : texts) {
            insertRepoFile(repo, "doc", "text", utf8(text), "A");
        }
        RepoChunkService.addTask(repo);
        awaitValue("C", "select fstatus from t_gai_repo_info where fid=?", repo);
        return repo;
    }

    /**
     * The query is embedded with the repository's own model and searched in that model's store,
     * since each embedding model has its own collection (1536 against 384 dimensions per the LLM
     * comments).
     */
    private static List<Long> vectorIds(LLM llm, long repo) {
        List<Float> vector = EmbeddingServiceFactory.getExecutor(llm).embedding(Collections.singletonList("heron"))
                .getVectorList().get(0);
        return MilvusService.getExecutor(llm).searchIds(vector, Collections.singletonList(repo));
    }

    @Test
    void deletingRepositoriesRemovesAttachmentsVectorsAndChunks() {
        // Two models make the delete reach both vector stores; the third repository shares the
        // first one's model, showing that only the given ids are removed.
        long baidu = ingest(LLM.BAIDU_EMBEDDING_V1, "heron one");
        long azure = ingest(LLM.AZURE_EMBEDDING_ADA_002, "heron two", "heron three");
        long kept = ingest(LLM.BAIDU_EMBEDDING_V1, "heron kept");
        // Paths are read before the delete, while the file rows can still be queried.
        List<String> paths = DB.query(ROUTE, "select ffilepath from t_gai_repo_doc_manage where fid in (?,?)",
                new Object[]{baidu, azure}, rs -> {
                    List<String> list = new java.util.ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });

        RepoService.delRepoByIds(new Object[]{baidu, azure});

        for (String p : paths) {
            assertThrows(UncheckedIOException.class, () -> FileServiceFactory.getAttachmentFileService().getInputStream(p));
        }
        assertTrue(vectorIds(LLM.BAIDU_EMBEDDING_V1, baidu).isEmpty());
        assertTrue(vectorIds(LLM.AZURE_EMBEDDING_ADA_002, azure).isEmpty());
        assertEquals("0", queryValue("select count(*) from t_gai_text_chunk where frepoid in (?,?)", baidu, azure));
        // One vector and one chunk remain: "heron kept" is 10 characters, well under the
        // 500-character default chunk length, so it forms a single chunk.
        assertEquals(1, vectorIds(LLM.BAIDU_EMBEDDING_V1, kept).size());
        assertEquals("1", queryValue("select count(*) from t_gai_text_chunk where frepoid=?", kept));
    }

    @Test
    void looksUpRepositoriesAndTheirFiles() {
        // Chunks are inserted directly and no chunking task runs; the status passed in (C for the
        // repository, C and D for the files) is what the lookups must report back.
        long repo = insertRepo(LLM.AZURE_EMBEDDING_ADA_002, "C");
        long doc = insertRepoFile(repo, "doc", "pdf", null, "C");
        long html = insertRepoFile(repo, "html", "json", null, "D");
        DB.update(ROUTE, "update t_gai_repo_doc_manage set ftitle='Koala',furl='http://kb/1' where fentryid=?", new Object[]{html});
        long c1 = insertChunk(repo, doc, "a");
        long c2 = insertChunk(repo, doc, "b");
        long c3 = insertChunk(repo, html, "c");

        RepoVO info = RepoService.getRepoInfo(repo);
        assertEquals("C", info.getStatus());
        assertEquals(LLM.AZURE_EMBEDDING_ADA_002, info.getLlm());
        assertEquals(2, info.getFiles().size());
        // Files are expected in insertion order, so index 1 is the html entry given a title and
        // url above.
        RepoFileVO infoHtml = info.getFiles().get(1);
        assertEquals(Arrays.asList("D", path(html), "html", "Koala", "http://kb/1"), Arrays.asList(infoHtml.getStatus(),
                infoHtml.getPath(), infoHtml.getSource(), infoHtml.getTitle(), infoHtml.getUrl()));

        RepoFileVO byChunk = RepoService.getFileByChunkId(c1);
        assertEquals(Arrays.asList("C", path(doc), "doc"), Arrays.asList(byChunk.getStatus(), byChunk.getPath(), byChunk.getSource()));

        // Three chunks from two files must give one entry per file; put returning null asserts
        // that no file id repeats.
        Map<Long, RepoFileVO> byChunks = new HashMap<>();
        for (RepoFileVO file : RepoService.getFilesByChunkIds(Arrays.asList(c1, c2, c3))) {
            assertEquals(null, byChunks.put(file.getFileId(), file));
        }
        assertEquals(2, byChunks.size());
        assertEquals(path(doc), byChunks.get(doc).getPath());
        assertEquals("html", byChunks.get(html).getSource());
        // An unknown chunk id gives an empty list, not an error.
        assertTrue(RepoService.getFilesByChunkIds(Collections.singletonList(-1L)).isEmpty());

        List<RepoFileVO> byIds = RepoService.getFilesByFileIds(Collections.singletonList(html));
        assertEquals(Arrays.asList(html, path(html), "Koala"), Arrays.asList(byIds.get(0).getFileId(),
                byIds.get(0).getPath(), byIds.get(0).getTitle()));
        assertTrue(RepoService.getFilesByFileIds(Collections.emptyList()).isEmpty());
    }
}
