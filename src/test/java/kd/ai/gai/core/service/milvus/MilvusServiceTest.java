/*
 * Runs the vector store executors from MilvusService against a live store. The tests insert chunks
 * that carry a repository id and a vector, search with a query vector limited to repository ids,
 * then delete by id, drop the collection and create it again with init. BASE adds a run-dependent
 * offset to a large number, so the ids and repository ids differ from run to run. The second test
 * switches the request context to another account, so the collection it drops is separate from the
 * one the first test uses.
 */
package kd.ai.gai.core.service.milvus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MilvusServiceTest extends GaiTestBase {

    /** Far above the database's chunk ids, so no other test's vectors are touched. */
    private static final long BASE = 7_000_000_000_000L + System.nanoTime() % 1_000_000_000L * 10;

    /** A vector of the size with the given weights in its first dimensions. */
    private static List<Float> vector(int size, float... head) {
        // Starts from size zeros and overwrites the first positions, so vector(384, 0, 1) is [0,
        // 1, 0, ...]; more weights than size would throw.
        List<Float> v = new ArrayList<>(Collections.nCopies(size, 0f));
        for (int i = 0; i < head.length; i++) {
            v.set(i, head[i]);
        }
        return v;
    }

    /**
     * Passes the id, the repository id, a text built from the id, and the vector.
     */
    private static Chunk chunk(long id, long repo, List<Float> vector) {
        return new Chunk(id, repo, "text " + id, vector);
    }

    @Test
    void storesSearchesAndDeletesVectorsByRepository() {
        // BAIDU_EMBEDDING_V1 vectors here have 384 dimensions; the batch is stored first and init
        // is called before the first search.
        MilvusBaseDao dao = MilvusService.getExecutor(LLM.BAIDU_EMBEDDING_V1);
        long repo = BASE, other = BASE + 1;
        dao.batchInsert(Arrays.asList(chunk(BASE + 2, repo, vector(384, 0, 1)), chunk(BASE + 3, repo, vector(384, 1)),
                chunk(BASE + 4, repo, vector(384, 1, 1)), chunk(BASE + 5, other, vector(384, 1))));
        dao.init();

        List<Float> query = vector(384, 1);
        // The query is (1,0): BASE+3 matches it exactly, BASE+4 at (1,1) comes next and BASE+2 at
        // (0,1) is farthest; BASE+5 is left out because it belongs to the other repository.
        assertEquals(Arrays.asList(BASE + 3, BASE + 4, BASE + 2), dao.searchIds(query, Collections.singletonList(repo)));
        // Searching both repositories with a limit of 2 returns only the two vectors equal to the
        // query.
        assertEquals(Arrays.asList(BASE + 3, BASE + 5), dao.searchIds(query, Arrays.asList(repo, other), 2));

        dao.delByIdList(Arrays.asList(BASE + 3, BASE + 2));
        assertEquals(Collections.singletonList(BASE + 4), dao.searchIds(query, Collections.singletonList(repo)));
        // The new vector equals the query, so it now ranks ahead of BASE+4.
        assertTrue(dao.insert(chunk(BASE + 8, repo, vector(384, 1))));
        assertEquals(Arrays.asList(BASE + 8, BASE + 4), dao.searchIds(query, Collections.singletonList(repo)));

        // Rejected inputs: an empty batch, a chunk with no vector, a vector of 100 instead of 384
        // dimensions, and a chat model that has no vector executor.
        assertThrows(KDBizException.class, () -> dao.batchInsert(Collections.emptyList()));
        assertThrows(KDBizException.class, () -> dao.batchInsert(Collections.singletonList(chunk(BASE + 6, repo, null))));
        assertThrows(KDBizException.class, () -> dao.batchInsert(Collections.singletonList(chunk(BASE + 6, repo, vector(100)))));
        assertThrows(KDBizException.class, () -> MilvusService.getExecutor(LLM.AZURE_GPT_35));
    }

    @Test
    void aDroppedCollectionIsGoneUntilInitCreatesItAgain() {
        // AZURE_EMBEDDING_ADA_002 vectors have 1536 dimensions.
        MilvusBaseDao dao = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002);
        // another account has a collection of its own, which no other test uses
        RequestContext.get().setAccountId("milvusdrop");
        dao.init();
        dao.batchInsert(Collections.singletonList(chunk(BASE + 7, BASE, vector(1536, 1))));
        assertEquals(Collections.singletonList(BASE + 7), dao.searchIds(vector(1536, 1), Collections.singletonList(BASE)));

        dao.delCollection();
        // A dropped collection gives null, not an empty list, which tells a missing collection
        // apart from an empty one.
        assertNull(dao.searchIds(vector(1536, 1), Collections.singletonList(BASE)));

        dao.init();
        // init creates the collection again, empty, so the same search now returns an empty list.
        assertEquals(Collections.emptyList(), dao.searchIds(vector(1536, 1), Collections.singletonList(BASE)));
    }
}
