/*
 * Runs repository ingestion end to end: repository and file rows are created with a model and a
 * status letter, RepoChunkService.addTask starts the work, and the tests poll with awaitValue
 * until a status column reaches the expected letter. The tests then check the file, chunk and
 * repository tables with SQL and the embedding search. Successful work is expected to reach "C"
 * and failures "D". Files already in other states are expected to be left alone on a rerun.
 */
package kd.ai.gai.core.service.repo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.GaiTestBase;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.EmbeddingServiceFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepoChunkServiceTest extends GaiTestBase {

    /**
     * Each query takes one id parameter: a file's status, a repository's status, and a file's
     * chunk count.
     */
    private static final String FILE_STATUS = "select ffilestatus from t_gai_repo_doc_manage where fentryid=?";
    private static final String REPO_STATUS = "select fstatus from t_gai_repo_info where fid=?";
    private static final String CHUNKS = "select count(*) from t_gai_text_chunk where ffileid=?";

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a PDF with one page per string, each written in Helvetica 12 at (50, 700); the page
     * order gives the page numbers checked later.
     */
    static byte[] pdf(String... pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(50, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Smallest chunk id of a file, used to match the first search hit to the code file's chunk.
     */
    static long chunkId(long fileId) {
        return Long.parseLong(queryValue("select min(fid) from t_gai_text_chunk where ffileid=?", fileId));
    }

    @Test
    void ingestsTextPdfCommunityAndCodeFiles() throws Exception {
        long repo = insertRepo(LLM.BAIDU_EMBEDDING_V1, "A");
        StringBuilder text = new StringBuilder();
        // "giraffe " is 8 characters, so the loop stops at 600 (75 repeats), which is expected to
        // split into 2 chunks.
        while (text.length() < 600) {
            text.append("giraffe ");
        }
        long txt = insertRepoFile(repo, "doc", "text", utf8(text.toString()), "A");
        // "yak" is on the second page, so its chunk is expected to carry fpageid 2.
        long pdf = insertRepoFile(repo, "doc", "pdf", pdf("zebra page one", "yak page two"), "A");
        // An html file with classify, title, content, tables and url: title and url go onto the
        // file row, and each chunk starts with "faq Koala", one for the content and one for each
        // table.
        long html = insertRepoFile(repo, "html", "json", utf8("{\"title\":\"Koala\",\"classify\":\"faq\",\"content\":"
                + "\"koala answer\",\"table_list\":[\"|a|b|\"],\"url\":\"http://kb/1\"}"), "A");
        long noTables = insertRepoFile(repo, "html", "json", utf8("{\"title\":\"Emu\",\"content\":\"emu\",\"url\":\"http://kb/2\"}"), "A");
        // A code file from source kd_code_gen: each annotation becomes the chunk text and its
        // content the code answer, so searching the annotation finds it.
        long code = insertRepoFile(repo, "code", "json", utf8("{\"source\":\"kd_code_gen\",\"codes\":[{\"annotation\":"
                + "\"sum two numbers\",\"content\":\"return a+b;\"}]}"), "A");

        assertTrue(RepoChunkService.addTask(repo));

        // Once the repository reaches "C", no file or chunk of it may be left in any other status.
        awaitValue("C", REPO_STATUS, repo);
        assertEquals("0", queryValue("select count(*) from t_gai_repo_doc_manage where fid=? and ffilestatus<>'C'", repo));
        assertEquals("0", queryValue("select count(*) from t_gai_text_chunk where frepoid=? and fstatus<>'C'", repo));
        assertEquals("2", queryValue(CHUNKS, txt));
        assertEquals("2", queryValue("select fpageid from t_gai_text_chunk where ffileid=? and fcontent like '%yak%'", pdf));
        assertEquals("1", queryValue(CHUNKS, noTables));
        assertEquals("Koala|http://kb/1", queryValue("select ftitle||'|'||furl from t_gai_repo_doc_manage where fentryid=?", html));
        assertEquals("faq Koalakoala answer|faq Koala|a|b|", queryValue("select listagg(fcontent,'|') within group "
                + "(order by forder) from t_gai_text_chunk where ffileid=?", html));
        List<Chunk> found = EmbeddingServiceFactory.getExecutor(LLM.BAIDU_EMBEDDING_V1)
                .search(Collections.singletonList(repo), "sum two numbers");
        assertEquals(chunkId(code), found.get(0).getId());
        assertEquals("sum two numbers", found.get(0).getChunk());
        assertEquals("return a+b;", found.get(0).getKdCode());
    }

    @Test
    void aFileThatCannotBeChunkedFailsItselfAndTheRepository() {
        long repo = insertRepo(LLM.AZURE_EMBEDDING_ADA_002, "A");
        long good = insertRepoFile(repo, "doc", "text", utf8("fine words"), "A");
        // Files expected to fail: an html file without url, a code file with another source and no
        // content, a file with no attachment, and a docx whose bytes are plain text.
        long noUrl = insertRepoFile(repo, "html", "json", utf8("{\"title\":\"t\",\"content\":\"c\",\"table_list\":[]}"), "A");
        long notCode = insertRepoFile(repo, "code", "json", utf8("{\"source\":\"x\",\"codes\":[{\"annotation\":\"a\"}]}"), "A");
        long missing = insertRepoFile(repo, "doc", "text", null, "A");
        long docx = insertRepoFile(repo, "doc", "docx", utf8("words"), "A");

        // A chat model cannot embed, so this file gets chunked, then its chunk ends in "D", the
        // file in "G" and the repository in "D".
        long chatModel = insertRepo(LLM.AZURE_GPT_35, "A");
        long notEmbedded = insertRepoFile(chatModel, "doc", "text", utf8("chunked but not embedded"), "A");

        RepoChunkService.addTask(repo);
        RepoChunkService.addTask(chatModel);

        awaitValue("G", FILE_STATUS, notEmbedded);
        awaitValue("D", "select fstatus from t_gai_text_chunk where ffileid=?", notEmbedded);
        assertEquals("D", queryValue(REPO_STATUS, chatModel));
        for (long bad : new long[]{noUrl, notCode, missing, docx}) {
            awaitValue("D", FILE_STATUS, bad);
            assertEquals("0", queryValue(CHUNKS, bad));
        }
        // The good file still completes, yet its repository ends in "D" because other files
        // failed.
        awaitValue("C", FILE_STATUS, good);
        assertEquals("D", queryValue(REPO_STATUS, repo));
    }

    @Test
    void aRerunGoesByFileStatusAndARunningRepositoryWaits() {
        // This repository starts in "B"; the checks at the end expect its waiting file to stay in
        // "A" with no chunks.
        long running = insertRepo(LLM.BAIDU_EMBEDDING_V1, "B");
        long waiting = insertRepoFile(running, "doc", "text", utf8("not yet"), "A");
        RepoChunkService.addTask(running);

        long repo = insertRepo(LLM.BAIDU_EMBEDDING_V1, "D");
        // A file in "D" is chunked again: its stale chunk is deleted and replaced by one built
        // from the attachment.
        long failed = insertRepoFile(repo, "doc", "text", utf8("fresh llama text"), "D");
        long staleId = insertChunk(repo, failed, "stale");
        // no attachment behind these: re-chunking them would fail them
        long done = insertRepoFile(repo, "doc", "text", null, "C");
        long doneChunk = insertChunk(repo, done, "done text");
        // A file in "G" is not chunked again; its existing chunk keeps its id, gets embedded to
        // "C" and becomes searchable.
        long embedFailed = insertRepoFile(repo, "doc", "text", null, "G");
        long embedChunk = insertChunk(repo, embedFailed, "okapi words");
        long chunking = insertRepoFile(repo, "doc", "text", utf8("busy"), "B");
        long embedding = insertRepoFile(repo, "doc", "text", utf8("busy"), "F");

        RepoChunkService.addTask(repo);

        awaitValue("C", FILE_STATUS, failed);
        awaitValue("C", FILE_STATUS, embedFailed);
        assertEquals("0", queryValue("select count(*) from t_gai_text_chunk where fid=?", staleId));
        assertEquals("fresh llama text", queryValue("select fcontent from t_gai_text_chunk where ffileid=?", failed));
        awaitValue(String.valueOf(embedChunk), "select fid from t_gai_text_chunk where ffileid=? and fstatus='C'", embedFailed);
        assertEquals(embedChunk, EmbeddingServiceFactory.getExecutor(LLM.BAIDU_EMBEDDING_V1)
                .search(Collections.singletonList(repo), "okapi words").get(0).getId());
        // Files in "C", "B" and "F" are left unchanged: the done chunk stays in "A" and the "B"
        // file gets no chunks.
        assertEquals("C", queryValue(FILE_STATUS, done));
        assertEquals("A", queryValue("select fstatus from t_gai_text_chunk where fid=?", doneChunk));
        assertEquals("B", queryValue(FILE_STATUS, chunking));
        assertEquals("F", queryValue(FILE_STATUS, embedding));
        assertEquals("0", queryValue(CHUNKS, chunking));
        assertEquals("D", queryValue(REPO_STATUS, repo));
        assertEquals("A", queryValue(FILE_STATUS, waiting));
        assertEquals("0", queryValue(CHUNKS, waiting));
    }

    /**
     * Adds a chunk row in status "A" on page 1, order 1, with the same text in fcontent and
     * fcontenttag; the returned value is used as the chunk's fid.
     */
    static long insertChunk(long repo, long file, String text) {
        return kd.bos.db.DB.insert(ROUTE, "insert into t_gai_text_chunk (fstatus,frepoid,ffileid,fpageid,forder,fcontent,"
                + "fcontenttag) values ('A',?,?,1,1,?,?)", new Object[]{repo, file, text, text});
    }
}
