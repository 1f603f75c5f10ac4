/*
 * An immutable view of one knowledge-base file, built through one of two constructors.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 知识库中的一个文件（doc_manage 分录）。fileId 是分录id，只有带 entryId 的构造方法会设置，
 * 其余情况为 0。
 */
public class RepoFileVO {

    /**
     * 0 unless the seven-argument constructor was given an entry id.
     */
    private final long fileId;
    private final String name;
    private final String status;
    private final String path;
    /**
     * 文件来源：doc、html、code
     */
    private final String source;
    private final String url;
    private final String title;

    /**
     * Note the order: path comes before source here, but after it in the other constructor.
     */
    public RepoFileVO(String name, String status, String path, String source, String url, String title) {
        // The arguments are reordered to the seven-argument order, where source comes before path,
        // so each value still lands in its own field. For example, new RepoFileVO("a", "ok", "/p",
        // "doc", url, title) stores path "/p", source "doc" and fileId 0.
        this(name, status, source, path, url, title, 0L);
    }

    /**
     * Here source comes before path and the entry id is last.
     */
    public RepoFileVO(String name, String status, String source, String path, String url, String title, long fileId) {
        this.name = name;
        this.status = status;
        this.source = source;
        this.path = path;
        this.url = url;
        this.title = title;
        this.fileId = fileId;
    }

    public long getFileId() {
        return fileId;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getPath() {
        return path;
    }

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
