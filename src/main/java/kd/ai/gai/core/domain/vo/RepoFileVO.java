package kd.ai.gai.core.domain.vo;

/**
 * 知识库中的一个文件（doc_manage 分录）。fileId 是分录id，只有带 entryId 的构造方法会设置，
 * 其余情况为 0。
 */
public class RepoFileVO {

    private long fileId;
    private String name;
    private String status;
    private String path;
    /**
     * 文件来源：doc、html、code
     */
    private String source;
    private String url;
    private String title;

    public RepoFileVO() {
    }

    /**
     * Note the order: path comes before source here, but after it in the other constructor.
     */
    public RepoFileVO(String name, String status, String path, String source, String url, String title) {
        this.name = name;
        this.status = status;
        this.path = path;
        this.source = source;
        this.url = url;
        this.title = title;
    }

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

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
