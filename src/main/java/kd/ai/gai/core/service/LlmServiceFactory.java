/*
 * Maps each chat model to one shared LlmService instance, registered when the class loads.
 * getExecutor hands that instance out by model, so every caller of one model uses the same object
 * for building requests and parsing replies.
 */
package kd.ai.gai.core.service;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.llm.AliQWService;
import kd.ai.gai.core.service.llm.Azure3516Service;
import kd.ai.gai.core.service.llm.Azure35Service;
import kd.ai.gai.core.service.llm.Azure4032Service;
import kd.ai.gai.core.service.llm.Azure40Service;
import kd.ai.gai.core.service.llm.BaiduErnieService;
import kd.ai.gai.core.service.llm.BaiduErnieWithSystemService;
import kd.ai.gai.core.service.llm.KingdeeModelService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 按模型取得构建请求、解析回复的服务。各服务没有可变状态，每个模型共用一个实例。
 */
public class LlmServiceFactory {

    /**
     * Eight chat constants are registered below, which covers every chat model in LLM. The two
     * embedding constants are left out on purpose here.
     */
    private static final Map<LLM, LlmService> EXECUTORS = new EnumMap<>(LLM.class);

    static {
        EXECUTORS.put(LLM.AZURE_GPT_35, new Azure35Service());
        EXECUTORS.put(LLM.AZURE_GPT_35_16K, new Azure3516Service());
        EXECUTORS.put(LLM.AZURE_GPT_4, new Azure40Service());
        EXECUTORS.put(LLM.AZURE_GPT_4_32K, new Azure4032Service());
        EXECUTORS.put(LLM.BAIDU_ERNIE_BOT, new BaiduErnieService());
        EXECUTORS.put(LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM, new BaiduErnieWithSystemService());
        EXECUTORS.put(LLM.ALI_GPT_QWEN, new AliQWService());
        EXECUTORS.put(LLM.KINGDEE_MODEL, new KingdeeModelService());
    }

    private LlmServiceFactory() {
    }

    /**
     * A null model, an embedding model or any model without a service throws a KDBizException
     * with the LLM error code.
     */
    public static LlmService getExecutor(LLM llm) {
        // For example, LLM.parse of an unknown number gives null, which reaches this line and
        // yields the message 不支持的大模型：null.
        LlmService service = llm == null ? null : EXECUTORS.get(llm);
        if (service == null) {
            throw new KDBizException(new ErrorCode(Errors.LLM_ERROR.getCode(),
                    String.format("不支持的大模型：%s", llm == null ? "null" : llm.getNumber())));
        }
        return service;
    }
}
