/*
 * An immutable description of a knowledge base whose file list is attached afterwards through
 * setFiles.
 */
package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.LLM;

/**
 * 知识库信息：编码、名称、状态、类型、索引用的向量模型和文件列表。
 * 保存的索引方式不是已知模型时，llm 为 null。
 */
public class RepoVO {

    private final String number;
    private final String name;
    private final String status;
    private final String type;
    /**
     * Callers get null, not an exception, for an unknown index method, so each use needs a null
     * check.
     */
    private final LLM llm;
    /**
     * Not set by the constructor; it stays null until setFiles is called.
     */
    private List<RepoFileVO> files;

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

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public LLM getLlm() {
        return llm;
    }

    public List<RepoFileVO> getFiles() {
        return files;
    }

    public void setFiles(List<RepoFileVO> files) {
        this.files = files;
    }
}
