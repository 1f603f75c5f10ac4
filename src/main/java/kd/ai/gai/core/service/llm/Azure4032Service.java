/*
 * Prepares chat messages for a larger chat-completions model with a 30000-character budget,
 * marking user text with a delimiter the system prompt announces, and reads replies from streamed
 * or whole responses. buildPrompt extends the filled template with a sentence naming the delimiter
 * and wraps the question in it. It then fills history newest first until the budget is spent and
 * reverses the list so the system prompt leads and the question ends it. A cl100k_base token tally
 * goes onto the parameter object with the messages. getResult tolerates extra stream lines that
 * carry choices but no delta.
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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class Azure4032Service extends LlmService {
    /**
     * Budget in characters across the question, system prompt, context and any history that is
     * kept.
     */
    private static final int inputLimit=30000;
    private static final Log logger = LogFactory.getLog(Azure4032Service.class);
    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条",history==null?0:history.size(),chunkList==null?0:chunkList.size());
        AzureLlmParam azureGptParam = new AzureLlmParam(llmStyle);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaidu> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String context = getContext(chunkList, stream, variableMap);
        String systemContent = fillVariable(systemPromptTemplate, variableMap);
        // Tells the model which delimiter surrounds user text, so text between the markers is
        // treated as input.
        systemContent+="\r\n用户输入的内容将以"+ splitUserContent + "字符为界。";
        // The delimiter on both sides counts toward both the character total and the token tally
        // of the question.
        userInput=splitUserContent + userInput + splitUserContent;
        int tokenCount = getTokenCount(systemContent) + getTokenCount(context);// 已用的token数
        // 先计算是否已经超过了限制
        int total = userInput.length()+systemContent.length()+context.length();
        if (total > inputLimit) {
            throw new KDBizException(promptTooLong);
        }
        MessageItem4AzureBaidu messageItem4AzureBaidu = new MessageItem4AzureBaidu();
        messageItem4AzureBaidu.setRole(LlmRole.user);
        messageItem4AzureBaidu.setContent(userInput);
        tokenCount+=getTokenCount(userInput);
        list.add(messageItem4AzureBaidu);
        // Reverses the caller's list in place and takes entries from its former end first, using
        // assistant text when non-empty and otherwise user text.
        if (history != null && !history.isEmpty()) {
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    total += item.getAssistant().length();
                    // The first overflowing entry ends the loop, so it and all older ones are
                    // dropped. Example: base 29000, then entries of 700 and 400 give 29700 and
                    // then 30100, so only the 700-character entry is sent.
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
                    // History user turns are wrapped like the question, but the budget above
                    // counted only their unwrapped length.
                    messageItem4AzureBaidu.setContent(splitUserContent + item.getUser() + splitUserContent);
                    list.add(messageItem4AzureBaidu);
                }
            }

        }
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
        // Restores chronological order after the newest-first build: system prompt, optional
        // context, kept history, then the question.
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

            // Drops the six-character event-stream prefix before the JSON is parsed.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                // A delta without content gives an empty string rather than null.
                return msg == null ? "" : msg;
            }
            // The end marker is checked before the choices-only case, so a line that has both ends
            // the stream with null.
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, Constant.LLM_DONE))
                return null;
            // 带choices但没有delta的结果按空内容返回
            if(JSONPath.contains(result, "$.choices")){
                return "";
            }
            throw new KDBizException("azure4032返回结果不正确:" + result);
        } else {
            // The non-stream body must hold the first choice's message content, or the call fails
            // with the raw body.
            if (!JSONPath.contains(result, "$.choices[0].message.content")) {
                throw new KDBizException("azure40返回结果不正确:" + result);
            }
            return JSONPath.read(result, "$.choices[0].message.content", String.class);
        }
    }

    @Override
    int getTokenCount(String text){
        // Counts tokens with the cl100k_base encoding, creating a new registry on each call.
        EncodingRegistry registry = Encodings.newDefaultEncodingRegistry();
        Encoding tokenizer = registry.getEncoding(EncodingType.CL100K_BASE);
        return tokenizer.countTokens(text);
    }

}
