/*
 * Builds the chat message list for a chat-completions style model and pulls the reply text out of
 * both streamed and whole responses. buildPrompt fills the system template and checks the
 * character budget. It then adds the question, as much recent history as fits, the chunk context
 * and the system prompt, and reverses the list at the end so the system prompt comes first and the
 * question last. A running token count under the cl100k_base encoding is stored on the parameter
 * object alongside the messages. getResult is called once per streamed line or once for a whole
 * body, depending on the stream flag.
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

public class Azure3516Service extends LlmService {
    /**
     * Character budget, not a token budget, shared by the question, system prompt, context and
     * whichever history messages are included.
     */
    private static final int inputLimit=15000;
    private static final Log logger = LogFactory.getLog(Azure3516Service.class);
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
        // Tokens are tallied apart from the character total, and only the character total decides
        // what is cut.
        int tokenCount = getTokenCount(systemContent) + getTokenCount(context);// 已用的token数
        // 先计算是否已经超过了限制
        int total = userInput.length()+systemContent.length()+context.length();
        // The question, system prompt and context are required, so if they alone exceed the budget
        // the call fails instead of trimming.
        if (total > inputLimit) {
            throw new KDBizException(promptTooLong);
        }
        MessageItem4AzureBaidu messageItem4AzureBaidu = new MessageItem4AzureBaidu();
        messageItem4AzureBaidu.setRole(LlmRole.user);
        messageItem4AzureBaidu.setContent(userInput);
        tokenCount+=getTokenCount(userInput);
        list.add(messageItem4AzureBaidu);
        // Reverses the caller's list in place, then walks it so that later entries are taken
        // first. Each item contributes its assistant text when that is non-empty, and otherwise
        // its user text.
        if (history != null && !history.isEmpty()) {
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    total += item.getAssistant().length();
                    // The first message that pushes the total over the limit ends the loop, so it
                    // and every entry before it are dropped even if a shorter one would fit.
                    // Example: base 14000, then messages of 600 and 300 give 14600 and 14900, and
                    // a next one of 200 reaches 15100 and stops.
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
        // The list was built newest first, so reversing gives system prompt, context, history in
        // its kept order, then the question. With history h1,h2,h3 where only h3 and h2 fit,
        // [input,h3,h2,ctx,sys] becomes [sys,ctx,h2,h3,input].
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
            // Strips the six-character server-sent-events prefix before the JSON is parsed.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                // A delta without content, such as a role-only chunk, yields an empty string
                // instead of null.
                return msg == null ? "" : msg;
            }
            // Null marks the end-of-stream line, which callers can tell apart from an empty
            // chunk's empty string.
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, Constant.LLM_DONE))
                return null;
            throw new KDBizException("azure3516返回结果不正确:" + result);
        } else {
            if (!JSONPath.contains(result, "$.choices[0].message.content")) {
                throw new KDBizException("azure35返回结果不正确:" + result);
            }
            return JSONPath.read(result, "$.choices[0].message.content", String.class);
        }
    }

    @Override
    public int getTokenCount(String text){
        // Creates a fresh registry on each call and counts tokens with the cl100k_base encoding.
        EncodingRegistry registry = Encodings.newDefaultEncodingRegistry();
        Encoding tokenizer = registry.getEncoding(EncodingType.CL100K_BASE);
        return tokenizer.countTokens(text);
    }

}
