package kd.ai.gai.core.enuz;

import kd.bos.util.StringUtils;

/**
 * 大模型与向量模型。number 是 AICC 中模型实例的编码，也是提示（language_model）和知识库
 * （index_method）中保存的取值，所以不能改动。
 */
public enum LLM {
    AZURE_GPT_35("gpt_35_turbo", "Azure GPT-3.5 Turbo"),
    AZURE_GPT_35_16K("gpt_35_turbo_16k", "Azure GPT-3.5 Turbo 16K"),
    AZURE_GPT_4("gpt_4", "Azure GPT-4"),
    AZURE_GPT_4_32K("gpt_4_32k", "Azure GPT-4 32K"),
    BAIDU_ERNIE_BOT("ernie_bot", "百度文心一言"),
    BAIDU_ERNIE_BOT_WITH_SYSTEM("ernie_bot_with_system", "百度文心一言（系统提示）"),
    ALI_GPT_QWEN("qwen_plus", "阿里通义千问"),
    KINGDEE_MODEL("kingdee_model", "金蝶大模型"),
    /**
     * 1536 维向量，对应 AzureMilvusDao 的集合
     */
    AZURE_EMBEDDING_ADA_002("text_embedding_ada_002", "Azure Embedding Ada 002", ModelType.EMBEDDING),
    /**
     * 384 维向量，对应 BaiduMilvusDao 的集合
     */
    BAIDU_EMBEDDING_V1("embedding_v1", "百度 Embedding V1", ModelType.EMBEDDING);

    /**
     * 模型类别：对话大模型或向量模型
     */
    public enum ModelType {
        LLM,
        EMBEDDING
    }

    private final String number;
    private final String name;
    private final boolean active;
    private final ModelType modelType;

    /**
     * 对话大模型
     */
    LLM(String number, String name) {
        this(number, name, ModelType.LLM);
    }

    LLM(String number, String name, ModelType modelType) {
        this.number = number;
        this.name = name;
        this.active = true;
        this.modelType = modelType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Only active models are offered in the drop-down lists.
     */
    public boolean isActive() {
        return active;
    }

    public ModelType getModelType() {
        return modelType;
    }

    /**
     * Finds the model by its stored number, e.g. "gpt_4" gives AZURE_GPT_4. Surrounding spaces are
     * ignored, case is not. Null, empty or unknown numbers give null rather than an exception;
     * the executor factories then reject the null model with a KDBizException.
     */
    public static LLM parse(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        String trimmed = number.trim();
        for (LLM llm : values()) {
            if (llm.number.equals(trimmed)) {
                return llm;
            }
        }
        return null;
    }
}
