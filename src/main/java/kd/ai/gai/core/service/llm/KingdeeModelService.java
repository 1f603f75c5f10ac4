/*
 * Adapts the shared LLM flow to one model's request and response formats. buildPrompt joins the
 * filled prompt template and the retrieved-chunk context into a single system text on a
 * KingdeeLlmParam. getResult pulls reply text out of streamed or one-shot JSON responses.
 * filterContext falls back to the files that own the hit chunks when the base filter keeps none.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.KingdeeLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.repo.RepoService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KingdeeModelService extends LlmService {

    private static final Log logger = LogFactory.getLog(KingdeeModelService.class);

    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle style, String promptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> messages, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条", messages == null ? 0 : messages.size(), chunkList == null ? 0 : chunkList.size());
        // getContext may write into variableMap, so a null map is replaced with an empty mutable
        // one first.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }

        // getContext runs before fillVariable because, for code-type chunks, it stores the
        // _sys_code_chunk variable and returns "", so the placeholder is filled in the template
        // instead of a context block being appended.
        String contextStr = getContext(chunkList, stream, variableMap);
        String system = fillVariable(promptTemplate, variableMap);
        String contentStr = system + contextStr;

        KingdeeLlmParam param = new KingdeeLlmParam();
        param.setSystem(contentStr);
        param.setUserInput(userInput);
        param.setStream(stream);

        return param;
    }

    @Override
    public String getResult(boolean stream, String result) {
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                return "";
            }

            // Streamed lines may carry a 6-character "data: " prefix; stripping it leaves the JSON
            // body. A delta without content yields "", and null signals the end marker to the
            // caller.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                return msg == null ? "" : msg;
            }
            if (StringUtils.containsIgnoreCase(result, Constant.LLM_DONE)) {
                return null;
            }
        } else {
            // In one-shot mode the first element of results holds the whole answer.
            if (JSONPath.contains(result, "$.results[0]")) {
                String msg = JSONPath.read(result, "$.results[0]", String.class);
                return msg == null ? "" : msg;
            }

            if (StringUtils.containsIgnoreCase(result, Constant.LLM_DONE)) {
                return null;
            }
        }
        // Reached only when neither the expected JSON path nor the done marker is present.
        throw new KDBizException("Kingdee Model 返回结果不正确:" + result);
    }

    @Override
    int getTokenCount(String text) {
        return 0;
    }

    /**
     * 基础过滤结果为空时，改用命中分块所在的文件id。
     */
    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        fileIdList = super.filterContext(allMsg, chunkIdList, fileIdList);
        if (!fileIdList.isEmpty()) {
            return fileIdList;
        }
        // This also covers a short apology reply that the base class answers with an empty list,
        // so file ids are still returned from the chunk lookup here.
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }
}
