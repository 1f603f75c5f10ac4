/*
 * Assembles role-tagged chat messages for a chat-completions style model under a 3000-character
 * budget and extracts reply text from streamed or complete responses. buildPrompt fills the
 * template, rejects input whose mandatory parts are too long, and adds recent history newest first
 * until the budget runs out. It then reverses everything into system, context, history, question
 * order. Token counts from cl100k_base are summed as messages are added and set on the parameter
 * object. getResult handles one streamed line or one full body per call.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaidu;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Azure35Service extends LlmService {
    private static final Log logger= LogFactory.getLog(Azure35Service.class);
    /**
     * Limit on summed character lengths, not tokens, covering the mandatory parts plus any history
     * that is kept.
     */
    private static final int inputLimit=3000;
    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条",history==null?0:history.size(),chunkList==null?0:chunkList.size());
        AzureLlmParam azureGptParam = new AzureLlmParam(llmStyle);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        int tokenCount = 0;
        List<MessageItem4AzureBaidu> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }

        String context = getContext(chunkList, stream, variableMap);
        String systemContent = fillVariable(systemPromptTemplate, variableMap);
        // The token sum covers only messages actually added; history cut off by the budget adds no
        // tokens.
        tokenCount = getTokenCount(systemContent) + getTokenCount(context);// 已用的token数
        // 先计算是否已经超过了限制
        int total = userInput.length()+systemContent.length()+context.length();
        // Only the question, filled template and context are checked here; history is trimmed
        // later instead of causing a failure.
        if (total > inputLimit) {
            throw new KDBizException(promptTooLong);
        }
        MessageItem4AzureBaidu messageItem4AzureBaidu = new MessageItem4AzureBaidu();
        messageItem4AzureBaidu.setRole(LlmRole.user);
        messageItem4AzureBaidu.setContent(userInput);
        tokenCount+=getTokenCount(userInput);
        list.add(messageItem4AzureBaidu);
        if (history != null && !history.isEmpty()) {
            // The caller's list is reversed in place, and the walk then starts from what was its
            // last element. For each entry the assistant text is used if non-empty, and otherwise
            // the user text.
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    total += item.getAssistant().length();
                    // Stops at the first entry that would overflow, dropping it and everything
                    // earlier. Example: base 2500, then entries of 300 and 250 give 2800 and then
                    // 3050, so only the 300-character entry is kept.
                    if(total>inputLimit)
                        break;
                    tokenCount+=getTokenCount(item.getAssistant());
                    messageItem4AzureBaidu = new MessageItem4AzureBaidu();
                    messageItem4AzureBaidu.setRole(LlmRole.assistant);
                    messageItem4AzureBaidu.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaidu);
                }
                else {
                    total += item.getUser().length();
                    if(total>inputLimit)
                        break;
                    tokenCount+=getTokenCount(item.getUser());
                    messageItem4AzureBaidu = new MessageItem4AzureBaidu();
                    messageItem4AzureBaidu.setRole(LlmRole.user);
                    messageItem4AzureBaidu.setContent(item.getUser());
                    list.add(messageItem4AzureBaidu);
                }
            }

        }
        // An empty context adds no message, so the result then holds just the system prompt, any
        // history and the question.
        if (!StringUtils.isEmpty(context)) {
            messageItem4AzureBaidu = new MessageItem4AzureBaidu();
            messageItem4AzureBaidu.setRole(LlmRole.system);
            messageItem4AzureBaidu.setContent(context);
            list.add(messageItem4AzureBaidu);
        }
        messageItem4AzureBaidu = new MessageItem4AzureBaidu();
        messageItem4AzureBaidu.setRole(LlmRole.system);
        messageItem4AzureBaidu.setContent(systemContent);
        list.add(messageItem4AzureBaidu);
        // Turns the newest-first build order into chronological order, with the system prompt at
        // the head and the question at the tail.
        Collections.reverse(list);
        azureGptParam.setInPutToken(tokenCount);
        azureGptParam.setMessages(list);
        return azureGptParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                return "";
            }

            // Removes the six-character event-stream prefix so the rest parses as JSON.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                // Delta chunks without content text, such as one carrying only a role, return an
                // empty string.
                return msg == null ? "" : msg;
            }
            // Returning null signals the end-of-stream marker; any other unrecognized line is an
            // error.
            if (StringUtils.containsIgnoreCase(result, Constant.LLM_DONE))
                return null;
            throw new KDBizException("azure35返回结果不正确:" + result);
        } else {
            // Unlike the stream branch, an empty body here is an error rather than an empty
            // result.
            if (StringUtils.isEmpty(result) || !JSONPath.contains(result, "$.choices[0].message.content")) {
                throw new KDBizException("azure35返回结果不正确:" + result);
            }
            return JSONPath.read(result, "$.choices[0].message.content", String.class);
        }
    }

    @Override
    public int getTokenCount(String text){
        // Counts tokens with the cl100k_base encoding, building the registry anew for each text.
        EncodingRegistry registry = Encodings.newDefaultEncodingRegistry();
        Encoding tokenizer = registry.getEncoding(EncodingType.CL100K_BASE);
        return  tokenizer.countTokens(text);
    }
}
