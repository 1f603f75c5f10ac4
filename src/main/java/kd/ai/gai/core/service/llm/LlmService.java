/*
 * Holds the shared base for model adapters plus the static entry points that run one request.
 * addChunkId retrieves chunks from the prompt's knowledge bases, LlmServiceFactory picks the
 * adapter for the prompt's LLM, the adapter's buildPrompt assembles the parameters, and their JSON
 * form is sent to the AICC service through DispatchServiceHelper. syncGpt waits for the answer and
 * extracts it with getResult, doAsyncGpt only submits a task and returns its id and raw result,
 * and stopGpt cancels a task by id. getContext and fillVariable share variableMap, since code-type
 * context is passed as a variable rather than appended text.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.EmbeddingServiceFactory;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.repo.RepoService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public abstract class LlmService {
    private static final Log logger = LogFactory.getLog(LlmService.class);
    protected static final String promptTooLong = "用户输入超长：超出模型限制大小";
    //包裹引用的文件id
    public static final String splitMark = "########";
    //用户输入
    public static final String splitUserContent = "########";

    /**
     * Implementations receive a possibly null variableMap and a possibly null or empty chunkList;
     * the returned object is serialized with JSON.toJSONString and sent to AICC as is.
     */
    public abstract LlmParam buildPrompt(String user, boolean stream, LlmStyle style, String promptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> messages, List<Chunk> chunkList, String userInput);

    /**
     * 获取同步/异步结果中的内容
     */
    public abstract String getResult(boolean stream, String result);

    /**
     * Returns "" when there are no chunks. Otherwise it returns a document block to append to the
     * system text, or, for code-type chunks, "" after writing the code pairs into variableMap,
     * which must therefore be mutable.
     */
    protected String getContext(List<Chunk> chunkList, boolean stream, Map<String, String> variableMap) {
        if (chunkList == null || chunkList.isEmpty()) {
            return "";
        }
        // Only the first chunk decides the mode for the whole list.
        boolean ifKdCode = StringUtils.isNotEmpty(chunkList.get(0).getKdCode());
        //代码类型问答，占位符特殊处理
        if (ifKdCode) {
            List<Map<String, String>> codeList = new ArrayList<>(16);
            for (Chunk chunk : chunkList) {
                Map<String, String> map = new HashMap<>();
                map.put("Q", chunk.getChunk());
                map.put("A", chunk.getKdCode());
                codeList.add(map);
            }
            // Stored as a JSON array such as [{"Q":"chunk text","A":"code"}, ...]; a template
            // reaches it as {{_sys_code_chunk}} because fillVariable wraps each key in double
            // braces.
            variableMap.put("_sys_code_chunk", JSON.toJSONString(codeList));
            return "";
        }

        // The localized instructions ask the model to answer from the documents and to wrap each
        // cited doc_id in "########", the same marker as splitMark.
        String docStart = ResManager.loadKDString("#你是一个知识库问答助手，根据知识库中的文档准确、简洁地回答问题\r\n" +
                "#知识库中的文档为以下json结构：\r\n", "gai.core.doc.start", "ai-gai-core");
        String docEnd = ResManager.loadKDString("\r\n#如果知识库中没有答案，如实回答，不要编造。\r\n" +
                "#在答复的每一句后边给出内容的出处，前后使用“########”包裹引用到的doc_id，例如：根据文档[{\\\"doc_id\\\":111,\\\"content\\\":\\\"甲方联系人张三\\\"},{\\\"doc_id\\\":222,\\\"content\\\":\\\"乙方联系人李四\\\"}]给出回复：甲方联系人是张三 ########111######## ，乙方联系人是李四########222######## 。", "gai.core.doc.end", "ai-gai-core");
        StringBuilder builder = new StringBuilder(docStart);
        List<Chunks4LLMItem> chunk4Llm = chunkList2LLMList(chunkList);
        // Result is docStart, then the JSON array of id/text items, then docEnd.
        builder.append(JSON.toJSON(chunk4Llm)).append(docEnd);
        return builder.toString();
    }

    /**
     * One item per chunk, keeping input order; chunkList must be non-null because size() is read
     * first.
     */
    public static List<Chunks4LLMItem> chunkList2LLMList(List<Chunk> chunkList) {
        List<Chunks4LLMItem> resultList = new ArrayList<>(chunkList.size());
        for (Chunk chunk : chunkList) {
            Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(chunk.getId(), chunk.getChunk());
            resultList.add(chunks4LLMItem);
        }
        return resultList;
    }

    /**
     * Replaces each {{key}} in the template with its value, e.g. "Hi {{name}}" with name=Tom gives
     * "Hi Tom". An empty template or a null or empty map returns the template unchanged.
     */
    public static String fillVariable(String template, Map<String, String> variableMap) {
        if (StringUtils.isEmpty(template) || null == variableMap || variableMap.isEmpty()) {
            return template;
        }

        Iterator<Map.Entry<String, String>> iterator = variableMap.entrySet().iterator();
        HashMap<String, String> dataMap = new HashMap<>();
        while (iterator.hasNext()) {
            Map.Entry<String, String> item = iterator.next();
            dataMap.put("{{" + item.getKey() + "}}", item.getValue());
        }

        // Replacement follows HashMap order, so whether a value that itself contains a {{key}}
        // gets substituted is not fixed.
        for (Map.Entry<String, String> item : dataMap.entrySet()) {
            template = StringUtils.replace(template, item.getKey(), item.getValue());
        }

        return template;
    }

    public static Result2User syncGpt(Prompt prompt, Map<String, String> variableMap, String userInput) {
        return syncGpt(prompt, variableMap, null, userInput);
    }

    public static Result2User syncGpt(Prompt prompt, Map<String, String> variableMap, List<UserHistoryMessage> messages, String userInput) {
        LLM llm = prompt.getLlm();
        // Retrieval runs before buildPrompt, so the chunks feed the context and their ids are
        // recorded on the prompt.
        List<Chunk> chunkList = addChunkId(prompt, userInput);

        String userId = RequestContext.get().getCurrUserId() + "";
        LlmService helper = LlmServiceFactory.getExecutor(llm);
        LlmParam llmParam = helper.buildPrompt(userId, false, prompt.getLlmStyle(), prompt.getPrompt(), variableMap, messages, chunkList, userInput);
        String llmParamString = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        String type = Constant.AICC_SYNC_METHOD;
        Map<String, String> contextMap = new HashMap<>();
        // The synchronous call always asks for a non-streamed answer.
        contextMap.put(Constant.GPT_STREAM, "false");
        contextMap.put(Constant.IS_ENCRYPT, String.valueOf(prompt.isEncrypt()));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService(Constant.CLOUD_ID, Constant.AICC_APPID, Constant.AICC_SERVICE, type, new Object[]{contextMap, llm.getNumber(), llmParamString});
        logger.info("用户({})调用AICC {} 同步服务执行结果 {} ，耗时 {}", userName, type, JSON.toJSON(result), System.currentTimeMillis() - start);
        String content = "";
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");

        // Content is extracted only on success; on failure it stays "" and the error code and
        // message go back to the caller instead of being thrown, unlike doAsyncGpt.
        if (Errors.OK.getCode().equals(errorCode)) {
            content = helper.getResult(false, result.get("result"));
        }
        return new Result2User(errorCode, errMessage, taskId, content);
    }

    /**
     * 异步获取模型回复
     */
    public static Result2User doAsyncGpt(boolean stream, Prompt prompt, Map<String, String> variableMap, List<UserHistoryMessage> messages, String userInput) {
        // A null userInput becomes "", which also makes addChunkId skip retrieval.
        GaiExceptionUtil.checkCondition(prompt != null, GaiErrorCode.NO_PROMPT);
        if (userInput == null) {
            userInput = "";
        }
        LLM llm = prompt.getLlm();
        String promptTemplate = prompt.getPrompt();
        LlmStyle llmStyle = prompt.getLlmStyle();
        String userId = RequestContext.get().getCurrUserId() + "";

        LlmService helper = LlmServiceFactory.getExecutor(llm);
        List<Chunk> chunkList = addChunkId(prompt, userInput);

        LlmParam llmParam = helper.buildPrompt(userId, stream, llmStyle, promptTemplate, variableMap, messages, chunkList, userInput);
        String llmParamString = JSON.toJSONString(llmParam);

        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        String type = Constant.AICC_ASYNC_METHOD;
        Map<String, String> contextMap = new HashMap<>();
        // For ALI_GPT_QWEN the stream flag sent to AICC is forced to "false", while buildPrompt
        // still receives the caller's stream value.
        String stringStream = LLM.ALI_GPT_QWEN == llm ? "false" : String.valueOf(stream);
        contextMap.put(Constant.GPT_STREAM, stringStream);
        // These entries name the cloud, app, service and method passed to AICC for this task's
        // callback.
        contextMap.put(Constant.AICC_CLOUD_ID_FIELD, Constant.CLOUD_ID);
        contextMap.put(Constant.AICC_APP_ID_FIELD, Constant.GAI_APPID);
        contextMap.put(Constant.AICC_SERVICE_FIELD, Constant.AICC_CALLBACK_SERVICE);
        contextMap.put(Constant.AICC_METHOD_FIELD, Constant.AICC_CALLBACK_METHOD);
        contextMap.put(Constant.IS_ENCRYPT, String.valueOf(prompt.isEncrypt()));

        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService(Constant.CLOUD_ID, Constant.AICC_APPID, Constant.AICC_SERVICE, type, new Object[]{contextMap, llm.getNumber(), llmParamString});
        logger.info("用户({})调用AICC {} 异步服务执行结果 {} ，耗时 {}", userName, type, JSON.toJSON(result), System.currentTimeMillis() - start);

        String errCode = result.get("errorCode");
        String errMsg = result.get("message");
        if (!Errors.OK.getCode().equals(errCode)) {
            // Any code other than OK is raised as a business exception carrying the AICC error
            // code and message.
            throw new KDBizException(new ErrorCode(errCode, "AICC服务调用失败。" + errMsg));
        }
        String taskId = result.get("id");
        // The raw result is returned without going through getResult.
        String content = result.get("result");
        return new Result2User(errCode, errMsg, taskId, content);
    }

    public static void stopGpt(Long taskId) {
        // A null or zero id is ignored and no stop request is sent.
        if (null == taskId || 0 == taskId) {
            return;
        }
        DispatchServiceHelper.invokeBizService(Constant.CLOUD_ID, Constant.AICC_APPID, Constant.AICC_SERVICE, Constant.AICC_STOP_METHOD, new Object[]{taskId});
    }

    /**
     * Returns an empty list when no chunks were used, or when the reply is non-empty, at most 10
     * characters and contains "很抱歉" or "不知道", e.g. "很抱歉，不知道" (7 characters). Otherwise the given
     * fileIdList is returned unchanged.
     */
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        if (null == chunkIdList || chunkIdList.isEmpty()) {
            return new ArrayList<>();
        }
        //这种时候，文件名称丢弃
        if (!  StringUtils.isEmpty(allMsg) && allMsg.length() <= 10
                && (allMsg.contains("很抱歉") || allMsg.contains("不知道"))) {
            return new ArrayList<>();
        }
        return fileIdList;
    }


    /**
     * 获取文本的token数量
     */
    abstract int getTokenCount(String text);

    /**
     * Searches only when the prompt has repo ids and userInput is non-empty; the embedding model
     * comes from the first repo, but the search covers every repo id. The result may be null if
     * the search returns null.
     */
    private static List<Chunk> addChunkId(Prompt prompt, String userInput) {
        /**
         * 取第一个知识库的模型进行检索
         */
        List<Chunk> chunkList = new ArrayList<>();
        List<Long> repoIdList = prompt.getRepoIds();
        if (repoIdList != null && !repoIdList.isEmpty() && !StringUtils.isEmpty(userInput)) {
            RepoVO repoInfo = RepoService.getRepoInfo(repoIdList.get(0));
            LLM embeddingModel = repoInfo.getLlm();
            chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel).search(repoIdList, userInput);
            logger.info("上下文chunkIdList:{}", JSON.toJSON(chunkList));

            // When nothing is found, the chunk id list already on the prompt is left untouched.
            if (chunkList != null && !chunkList.isEmpty()) {
                List<Long> chunkIdList = chunkList.stream().map(Chunk::getId).collect(Collectors.toList());
                prompt.setChunkIdList(chunkIdList);
            }
        }
        return chunkList;
    }
}
