package kd.ai.gai.core.service.operate.chunk;

import kd.ai.gai.core.enuz.CHUNK_TYPE;

/**
 * 一个待分块的文件：所属知识库、文件（分录）id、附件路径、文件类型和来源，以及分块方式和长度。
 * 分块方式和长度固定为默认值：按字符长度切分，每块 500 个字符。
 */
public class ChunkInput {

    /**
     * 默认每块的字符数
     */
    public static final int DEFAULT_CHUNK_LENGTH = 500;

    private final long repositoryId;
    private final long fileId;
    private final String filePath;
    /**
     * 文件类型：text、pdf、json
     */
    private final String fileType;
    /**
     * 文件来源：doc、html、code
     */
    private final String fileSource;
    /**
     * 分块方式，目前固定按字符长度
     */
    private final String chunkType = CHUNK_TYPE.SPLIT_WITH_LENGTH.getValue();
    /**
     * 每块的字符数
     */
    private final int chunkLength = DEFAULT_CHUNK_LENGTH;

    public ChunkInput(long repositoryId, long fileId, String filePath, String fileType, String fileSource) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.filePath = filePath;
        this.fileType = fileType;
        this.fileSource = fileSource;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFileSource() {
        return fileSource;
    }

    /**
     * Read through CHUNK_TYPE.fromString, so any text it does not know splits by length.
     */
    public String getChunkType() {
        return chunkType;
    }

    /**
     * Always positive: the splitters advance by this many characters per chunk.
     */
    public int getChunkLength() {
        return chunkLength;
    }
}
