package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.LLM;

/**
 * 知识库信息：编码、名称、状态、类型、索引用的向量模型和文件列表。
 * llm is null when the stored index method names no known model.
 */
public class RepoVO {

    private String number;
    private String name;
    private String status;
    private String type;
    private LLM llm;
    private List<RepoFileVO> files;

    public RepoVO() {
    }

    public RepoVO(String number, String name, String status, String type, LLM llm) {
        this.number = number;
        this.name = name;
        this.status = status;
        this.type = type;
        this.llm = llm;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public List<RepoFileVO> getFiles() {
        return files;
    }

    public void setFiles(List<RepoFileVO> files) {
        this.files = files;
    }
}
