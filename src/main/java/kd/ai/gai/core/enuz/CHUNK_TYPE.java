package kd.ai.gai.core.enuz;

/**
 * 文件分块方式。按字符长度切分是默认方式；按token切分暂未支持，OperateChunk 遇到时报错。
 */
public enum CHUNK_TYPE {
    /**
     * 按字符长度切分
     */
    SPLIT_WITH_LENGTH("length"),
    /**
     * 按token数量切分
     */
    SPLIT_WITH_TOKEN("token");

    private final String value;

    CHUNK_TYPE(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the stored value ("length" or "token"). Null or unknown text falls back to
     * SPLIT_WITH_LENGTH, so a file without a configured type is still split by length.
     */
    public static CHUNK_TYPE fromString(String text) {
        for (CHUNK_TYPE type : values()) {
            if (type.value.equals(text)) {
                return type;
            }
        }
        return SPLIT_WITH_LENGTH;
    }
}
