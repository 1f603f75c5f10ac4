/*
 * Pairs a CHUNK_TYPE with an int length as a single chunking setting. Nothing checks the length.
 * The no-argument form leaves the type null and the length 0 until the setters run.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.CHUNK_TYPE;

public class ChunkConfig {

    private CHUNK_TYPE chunkType;
    private int length;

    public ChunkConfig(CHUNK_TYPE chunkType, int length) {
        this.chunkType = chunkType;
        this.length = length;
    }

    public ChunkConfig() {
    }

    public CHUNK_TYPE getChunkType() {
        return chunkType;
    }

    public void setChunkType(CHUNK_TYPE chunkType) {
        this.chunkType = chunkType;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
