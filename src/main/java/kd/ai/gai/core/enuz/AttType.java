package kd.ai.gai.core.enuz;

/**
 * 参考文件卡片中附件的类型：文档、代码或知识（社区文章等带链接的条目）。
 * 页面收到的是常量名称，例如 "document"。
 */
public enum AttType {
    /**
     * 上传的文档，按预览地址打开
     */
    document,
    /**
     * 代码生成训练数据，按预览地址打开
     */
    code,
    /**
     * 知识条目，使用自身的标题和链接
     */
    knowledge
}
