/*
 * Holds one text chunk with the ids of its repository and file, its page and order, an optional
 * kdCode and an optional list of floats as its vector. The constructors each fill a different
 * subset of fields. Fields a constructor skips keep Java defaults: 0 for the numbers and null for
 * chunk, kdCode and vector. Callers then read and change every field through plain getters and
 * setters, and the class does no checking or copying.
 */
package kd.ai.gai.core.domain.dto;

import java.util.List;

import kd.ai.gai.core.service.operate.chunk.ChunkInput;

public class Chunk {

    private long id;
    private long repositoryId;
    private long fileId;
    private int page;
    private int order;
    private String chunk;
    private String kdCode;
    private List<Float> vector;

    public Chunk() {
    }

    /**
     * Position-only form: the chunk text, kdCode and vector stay null until their setters are
     * called.
     */
    public Chunk(long id, long repositoryId, long fileId, int page, int order) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
    }

    /**
     * Sets only id, repositoryId, text and vector. fileId, page and order stay 0, so a chunk built
     * this way carries no position inside a file.
     */
    public Chunk(long id, long repositoryId, String chunk, List<Float> vector) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.chunk = chunk;
        this.vector = vector;
    }

    public Chunk(long id, long repositoryId, long fileId, int page, int order, String chunk) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.chunk = chunk;
    }

    /**
     * The only constructor that sets kdCode. Otherwise kdCode is null unless setKdCode is called.
     */
    public Chunk(long id, long repositoryId, long fileId, int page, int order, String chunk, String kdCode) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.chunk = chunk;
        this.kdCode = kdCode;
    }

    /**
     * Leaves id and order at 0 and the text null, so both must be set before the chunk is
     * complete.
     */
    public Chunk(long repositoryId, long fileId, int page) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
    }

    /**
     * Copies repositoryId and fileId out of the ChunkInput once, at construction. Later changes to
     * that input do not reach this chunk.
     */
    public Chunk(ChunkInput chunkInput, int page) {
        this.repositoryId = chunkInput.getRepositoryId();
        this.fileId = chunkInput.getFileId();
        this.page = page;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it also change this chunk's
     * vector.
     */
    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public String getKdCode() {
        return kdCode;
    }

    public void setKdCode(String kdCode) {
        this.kdCode = kdCode;
    }
}
