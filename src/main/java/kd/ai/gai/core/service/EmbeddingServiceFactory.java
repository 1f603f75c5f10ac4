/*
 * Maps each embedding model to one EmbeddingService built once at class load. getExecutor looks
 * the service up and rejects any model without an entry.
 */
package kd.ai.gai.core.service;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 按向量模型取得向量化与检索服务。两个向量模型经 AICC 的请求和回复格式相同，共用一个类。
 */
public class EmbeddingServiceFactory {

    /**
     * The EnumMap holds entries only for the two embedding constants, so every chat model finds no
     * service.
     */
    private static final Map<LLM, EmbeddingService> EXECUTORS = new EnumMap<>(LLM.class);

    static {
        EXECUTORS.put(LLM.AZURE_EMBEDDING_ADA_002, new EmbeddingService(LLM.AZURE_EMBEDDING_ADA_002));
        EXECUTORS.put(LLM.BAIDU_EMBEDDING_V1, new EmbeddingService(LLM.BAIDU_EMBEDDING_V1));
    }

    private EmbeddingServiceFactory() {
    }

    /**
     * A null model or a chat model throws a KDBizException with the embedding error code.
     */
    public static EmbeddingService getExecutor(LLM llm) {
        // The null check keeps llm.getNumber from being called on null. For example, AZURE_GPT_4
        // finds no entry, and the message reads 不支持的Embedding模型：gpt_4.
        EmbeddingService service = llm == null ? null : EXECUTORS.get(llm);
        if (service == null) {
            throw new KDBizException(new ErrorCode(Errors.EMBEDDING_ERROR.getCode(),
                    String.format("不支持的Embedding模型：%s", llm == null ? "null" : llm.getNumber())));
        }
        return service;
    }
}
