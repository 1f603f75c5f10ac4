/*
 * Turns a system prompt template, retrieved chunks and the user's question into this model's input
 * shape, and reads its non-streamed reply. buildPrompt joins the filled template and the chunk
 * context into one earlier exchange whose reply is a fixed acknowledgement, then sets the question
 * as the prompt. getResult takes the text from the output object. filterContext falls back to the
 * files that own the given chunks when the inherited filter finds nothing.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AliLlmParam;
import kd.ai.gai.core.domain.llm.base.AliHistory;
import kd.ai.gai.core.domain.llm.base.AliLlmParamInput;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.repo.RepoService;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class AliQWService extends LlmService {

    /**
     * Character budget for the question, the system content and the acknowledgement together;
     * going over it makes buildPrompt throw.
     */
    private static final int inputLimit=3000;

    /**
     * Fixed assistant reply paired with the system content, so the instructions appear as a turn
     * the model has already accepted.
     */
    private String botEnsure = "我会确保首先严格遵守以上提示。";
    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String context = getContext(chunkList, stream, variableMap);
        // Context is appended to the filled template rather than sent as a message of its own.
        String systemContent = fillVariable(systemPromptTemplate, variableMap) + context;
        AliLlmParam aliLlmParam = new AliLlmParam();

        AliLlmParamInput aliLlmParamInput = new AliLlmParamInput();
        aliLlmParamInput.setDebug(false);

        List<AliHistory> histories = new ArrayList<>();
        // With no template text and no context, no history pair is added and only the bare prompt
        // is sent.
        if (!StringUtils.isEmpty(systemContent)) {
            AliHistory aliHistory = new AliHistory();
            aliHistory.setUser(systemContent);
            aliHistory.setBot(botEnsure);
            histories.add(aliHistory);
        }
        aliLlmParamInput.setHistory(histories);
        aliLlmParamInput.setPrompt(userInput);
        aliLlmParam.setInput(aliLlmParamInput);
        
        // Counts characters, not tokens, and runs after the parameter object is built, so an
        // oversized prompt is never returned.
        int total = userInput.length() + systemContent.length() + botEnsure.length();
        if (total > inputLimit) {
            throw new KDBizException(promptTooLong);
        }
        return aliLlmParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        // Streaming is not handled for this model, so any stream call fails and the raw chunk is
        // included in the message.
        if (stream) {
            throw new KDBizException("AliQWen暂不支持流式返回:" + result);
        } else {
            if (!JSONPath.contains(result, "$.output.text")) {
                throw new KDBizException(" AliQ 返回结果不正确:" + result);
            }
            return JSONPath.read(result, "$.output.text", String.class);
        }
    }

    @Override
    int getTokenCount(String text) {
        return 0;
    }

    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // The inherited filter runs first and its non-empty result wins; only an empty result
        // triggers the lookup of files by chunk id.
        fileIdList = super.filterContext(allMsg, chunkIdList, fileIdList);
        if (!fileIdList.isEmpty()) {
            return fileIdList;
        }
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }
}
