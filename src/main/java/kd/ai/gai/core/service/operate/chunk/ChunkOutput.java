/*
 * No setter exists, so the count stays as the constructor set it.
 */
package kd.ai.gai.core.service.operate.chunk;

/**
 * 分块结果：写入的块数。
 */
public class ChunkOutput {

    private long length;

    public ChunkOutput(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }
}
