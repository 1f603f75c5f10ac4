/*
 * A serializable bean with a no-argument constructor and accessor pairs, matching the plain-bean
 * form the cached Context needs.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 助手：名称、头像和用来选择流程的提示。保存在缓存的 Context 中，所以保持为普通的 bean。
 * promptId 为 0 表示助手没有提示。
 */
public class Assistant implements Serializable {

    /**
     * Row id of the assistant.
     */
    private long id;
    private String name;
    /**
     * 选择流程的提示id
     */
    private long promptId;
    /**
     * 头像文件路径
     */
    private String picture;

    public Assistant() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An unset long also reads 0, which means no prompt, so a freshly built Assistant has none.
     */
    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
