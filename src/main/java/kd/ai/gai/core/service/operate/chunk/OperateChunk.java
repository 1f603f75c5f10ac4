/*
 * Splits a stored knowledge-base file into ordered text chunks and saves them.
 * invokeActionWithType checks the input, rejects the token-based method, and hands off to
 * splitFile. splitFile picks a splitter by file source and, for document files, by file type.
 * Plain text and community JSON content are cut into fixed windows of chunkLength characters, PDFs
 * are cut the same way page by page, and code-generation JSON yields one chunk per code entry.
 * Files are read through the attachment file service, as UTF-8 text except PDFs, and the text
 * splitters share textDataPreprocess and chunkTextPreprocess for whitespace cleanup.
 */
package kd.ai.gai.core.service.operate.chunk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.CHUNK_TYPE;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * 文件分块实例
 **/
public class OperateChunk {

    private static Log LOGGER = LogFactory.getLog(OperateChunk.class);

    /**
     * Validates the input, splits the file and inserts the chunks, returning their count. An
     * IOException while reading is logged and rethrown as ATT_FILE_ERR.
     */
    public static ChunkOutput invokeActionWithType(ChunkInput input) {
        try {
            LOGGER.info("【知识库-文件分块】，分块文件信息:{}", SerializationUtils.toJsonString(input));
            // A fileId of zero or less, or an empty path, is rejected before any file is opened.
            if (input.getFileId() <= 0 || StringUtils.isEmpty(input.getFilePath())) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_ERR));
            }
            String fileType = input.getFileType();
            // fileType must appear in handle_file_type, and splitFile narrows document files
            // further to text and PDF.
            if (!Arrays.asList(Constant.RepoInfo.handle_file_type).contains(fileType)) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_TYPE_ERR));
            }
            CHUNK_TYPE chunkType = CHUNK_TYPE.fromString(input.getChunkType());
            // Only token splitting is rejected; every other chunk type takes the same splitFile
            // path.
            switch (chunkType) {
                case SPLIT_WITH_TOKEN:
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_METHOD_ERR));
                default:
                    List<Chunk> chunkList = splitFile(input);
                    // A null list from splitFile (unmatched source or type) skips the insert and
                    // returns 0. An empty list, such as from blank text, still reaches insert and
                    // returns a count of 0.
                    if (chunkList != null) {
                        ChunkService.insert(chunkList);
                        return new ChunkOutput(chunkList.size());
                    } else {
                        LOGGER.info("【知识库-文件分块】，分块异常,块数:0 ");
                        return new ChunkOutput(0L);
                    }
            }
        } catch (IOException e) {
            LOGGER.info(String.format("【知识库-文件分块】，文件异常：%s", e.getMessage()), e);
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
        }
    }

    /**
     * 根据文件来源和文件类型执行不同的分块策略
     */
    private static List<Chunk> splitFile(ChunkInput file) throws IOException {
        String fileType = file.getFileType();
        // Stays null when the source matches no case or a document file is neither text nor PDF;
        // the caller treats null as zero chunks.
        List<Chunk> result = null;
        switch (file.getFileSource()) {
            case Constant.RepoInfo.file_source_doc:
                if (Constant.RepoInfo.handle_text.equals(fileType)) {
                    result = splitText(file);
                } else if (Constant.RepoInfo.handle_pdf.equals(fileType)) {
                    result = splitPdf(file);
                }
                break;

            // json格式，需要提取title、content，然后插入到chunk前再做分块
            case Constant.RepoInfo.file_source_html:
                result = splitJsonByKDCommunity(file);
                break;

            // json格式，需要提取code中的 annotation - code
            case Constant.RepoInfo.file_source_code_gen:
                result = splitJsonByKDCodeGen(file);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Cuts the cleaned text into windows of chunkLength characters. For example, 250 characters
     * with chunkLength 100 give windows [0,100), [100,200) and [200,250) with orders 1, 2 and 3.
     * Each chunk is built with page 1, and cleaning can leave a chunk shorter than its window.
     */
    private static List<Chunk> splitText(ChunkInput file) throws IOException {
        String content;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getFilePath())) {
            content = IOUtils.toString(in, "UTF-8");
        }
        // 每个块的目标长度
        final int maxLength = file.getChunkLength();

        List<Chunk> result = new ArrayList<>(10);

        // 文本预处理，去除重复的换行，空行等
        content = textDataPreprocess(content);
        int i = 0;
        int j = 0;
        int order = 0;
        int length = content.length();
        // Text that is empty after preprocessing never enters the loop, so an empty list is
        // returned.
        while (i < length) {
            j = Math.min(i + maxLength, length);
            String subtext = content.substring(i, j);
            subtext = chunkTextPreprocess(subtext);

            Chunk chunk = new Chunk(file, 1);
            chunk.setOrder(++order);
            chunk.setChunk(subtext);
            result.add(chunk);

            i = j;
        }
        return result;
    }

    /**
     * Extracts text one page at a time so that each chunk carries its page number and orders
     * restart at 1 on every page.
     */
    private static List<Chunk> splitPdf(ChunkInput file) throws IOException {
        List<Chunk> result = new ArrayList<>(10);

        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getFilePath());
             PDDocument document = PDDocument.load(in)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Orders extracted text by its position on the page rather than by content-stream
            // order.
            stripper.setSortByPosition(true);

            for (int i = 1; i <= document.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                String text = stripper.getText(document);
                int k = 0;
                int chunkIndex;

                text = textDataPreprocess(text);

                int n = text.length();
                // Pages with no text after preprocessing produce no chunks, only a log line.
                if (n > 0) {
                    // 每个块的目标长度
                    final int maxLength = file.getChunkLength();
                    // Ceiling division gives the number of windows on the page. For example, n=250
                    // with maxLength=100 gives 2+1=3, while n=200 gives exactly 2.
                    chunkIndex = (n / maxLength) + ((n % maxLength == 0) ? 0 : 1);
                    int m = 0;
                    int list_size = 1;
                    while (list_size <= chunkIndex) {
                        m = Math.min(k + maxLength, n);
                        String subtext = text.substring(k, m);
                        subtext = chunkTextPreprocess(subtext);

                        Chunk chunk = new Chunk(file, i);
                        chunk.setOrder(list_size);
                        chunk.setChunk(subtext);
                        result.add(chunk);

                        k = m;
                        list_size++;
                    }
                    LOGGER.info("file:{} ,第{}页chunk完成，当前页共{}chunk", file.getFilePath(), i, chunkIndex);
                } else {
                    LOGGER.info("file:{} ,第{}页chunk 内容为空", file.getFilePath(), i);
                }
            }
        }

        LOGGER.info("file:{}文件chunk处理完成,共{}chunk", file.getFilePath(), result.size());
        return result;
    }

    /**
     * Emits the content windows first and then one or more chunks per table_list entry, using a
     * single running order counter. Every chunk text starts with the "classify title" prefix.
     */
    private static List<Chunk> splitJsonByKDCommunity(ChunkInput file) throws IOException {
        String chunkStr;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getFilePath())) {
            chunkStr = IOUtils.toString(in, "UTF-8");
        }
        JSONObject chunkJson = JSON.parseObject(chunkStr);
        String title = chunkJson.getString("title");
        String pre = chunkJson.getString("classify") + " " + title;
        String content = chunkJson.getString("content");
        JSONArray tableList = chunkJson.getJSONArray("table_list");
        // 没有table_list字段时按空列表处理
        if (tableList == null) {
            tableList = new JSONArray();
        }
        String url = chunkJson.getString("url");
        // 如果content为空且tableList为空列表，则视为无内容，不处理。
        if (StringUtils.isEmpty(url) || (StringUtils.isEmpty(content) && tableList.isEmpty())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_FILE_SOURCE_ERR));
        }

        List<Chunk> result = new ArrayList<>(10);
        // 文本预处理，去除重复的换行，空行等
        content = textDataPreprocess(content == null ? "" : content);

        int i = 0, j = 0;
        int order = 0;
        int length = content.length();
        final int maxLength = file.getChunkLength();
        while (i < length) {
            j = Math.min(i + maxLength, length);
            String subtext = content.substring(i, j);
            subtext = chunkTextPreprocess(subtext);

            Chunk chunk = new Chunk(file, 1);
            chunk.setOrder(++order);
            // 前缀+ 文件内容
            chunk.setChunk(pre + subtext);
            result.add(chunk);
            i = j;
        }

        // 处理table_list中的Markdown表格
        for (int k = 0; k < tableList.size(); k++) {
            String mdStr = String.valueOf(tableList.get(k));
            int mdlength = mdStr.length();

            // 如果表格长度超过分块长度，则切分markdown表格格式的文本
            if (mdlength > maxLength) {
                List<String> mds = splitMarkdown(pre, mdStr);
                for (String md : mds) {
                    Chunk chunk = new Chunk(file, 1);
                    chunk.setOrder(++order);
                    chunk.setChunk(md);
                    result.add(chunk);
                }
            } else {
                // 否则，整个表格作为一个块
                Chunk chunk = new Chunk(file, 1);
                chunk.setOrder(++order);
                // 前缀+ 文件内容
                chunk.setChunk(pre + tableList.get(k));
                result.add(chunk);
            }
        }
        // Writes the parsed title and url back to the doc-manage row whose fentryid is the file
        // id. This runs only after parsing and splitting have succeeded.
        DB.update(DBRoute.of(Constant.DB_KEY), "update t_gai_repo_doc_manage set ftitle=?,furl=? where fentryid=?", new Object[]{title, url, file.getFileId()});
        return result;
    }

    /**
     * Makes one chunk per codes entry with order i+1. The annotation becomes the chunk text and
     * content goes to kdCode, with no length splitting or whitespace cleanup.
     */
    private static List<Chunk> splitJsonByKDCodeGen(ChunkInput file) throws IOException {
        String chunkStr;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getFilePath())) {
            chunkStr = IOUtils.toString(in, "UTF-8");
        }
        JSONObject chunkJson = JSON.parseObject(chunkStr);
        String source = chunkJson.getString("source");
        JSONArray codes = chunkJson.getJSONArray("codes");
        // 如果来源不是kd_code_gen或codes为空列表，则不处理。
        if (!Constant.RepoInfo.type_code_gen.equals(source) || codes == null || codes.isEmpty()) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_FILE_SOURCE_KDCODE_ERR));
        }

        List<Chunk> result = new ArrayList<>(10);
        for (int i = 0; i < codes.size(); i++) {
            JSONObject code = (JSONObject) codes.get(i);
            String annotation = code.getString("annotation");
            String content = code.getString("content");

            Chunk chunk = new Chunk(file, 1);
            chunk.setOrder(i + 1);
            chunk.setChunk(annotation);
            chunk.setKdCode(content);
            result.add(chunk);
        }

        return result;
    }

    /**
     * 切分markdown表格格式的文本
     */
    private static List<String> splitMarkdown(String pre, String text) {
        String[] lines = text.split("\n"); // 按行拆分
        List<String> blocks = new ArrayList<>();
        StringBuilder block = new StringBuilder(pre);
        for (String line : lines) {
            if (block.length() + line.length() > 400) { // 当累积长度超过400时，切割
                blocks.add(block.toString());
                block.setLength(0); // 清空当前块
                block.append(pre);
            }
            block.append(line).append('\n'); // 添加行及换行符
        }
        // The last block is kept only if it holds more than one character beyond the prefix, so a
        // trailing block containing just an empty line's newline is dropped.
        if (block.length() - (pre.length() + 1) > 0) {
            blocks.add(block.toString()); // 添加块
        }
        return blocks;
    }

    /**
     * 去除重复的换行，空行等
     */
    private static String textDataPreprocess(String str) {
        str = str.trim();
        return str.replaceFirst("\r\n", "") // 去除第一处\r\n
                .replaceAll("(\r?\n(\\s*\r?\n)+)", "\r\n") // 合并连续的空行
                .replaceAll(" +", " ") // 去除重复的空格
                .replaceAll("\t+", "\t")// 去除重复的制表符
                .replaceAll("\r+", "\r") // 去除重复的回车符
                .replaceAll("\n+", "\n") // 去除重复的换行符
        ;
    }

    /**
     * Applied to every window after cutting. It trims, then removes the first occurrence of CRLF,
     * tab, CR and LF anywhere in the text, not only at the start. For example, "a\tb" becomes
     * "ab".
     */
    private static String chunkTextPreprocess(String str) {
        return str.trim().replaceFirst("\r\n", "") // 去除第一处\r\n
                .replaceFirst("\t", "") // 去除第一个制表符
                .replaceFirst("\r", "") // 去除第一个回车符
                .replaceFirst("\n", "") // 去除第一个换行符
                ;
    }
}
