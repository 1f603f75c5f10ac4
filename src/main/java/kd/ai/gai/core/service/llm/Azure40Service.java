/*
 * Builds the message list for an Azure chat model and parses its replies. buildPrompt fills the
 * system template and wraps the current input in splitUserContent markers. It rejects the request
 * when input, system text and context together exceed 7000 characters, then adds history
 * newest-first until that budget runs out. Reversing the list at the end puts the system prompt
 * first and the current question last. getResult pulls text out of streamed delta chunks or a full
 * response. getTokenCount uses the cl100k_base tokenizer to total the input tokens stored on the
 * param.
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

public class Azure40Service extends LlmService {
    /**
     * Character budget measured with String.length. The first check in buildPrompt throws when it
     * is exceeded, while the history loop only stops adding messages.
     */
    private static final int inputLimit = 7000;

    private static final Log logger = LogFactory.getLog(Azure40Service.class);

    @Override
    public LlmParam buildPrompt(String user,
                                boolean stream,
                                LlmStyle llmStyle,
                                String systemPromptTemplate,
                                Map<String, String> variableMap,
                                List<UserHistoryMessage> history,
                                List<Chunk> chunkList,
                                String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条",
                history == null ? 0 : history.size(),
                chunkList == null ? 0 : chunkList.size());
        AzureLlmParam azureGptParam = new AzureLlmParam(llmStyle);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaidu> list = new ArrayList<>(16);
        //格式化上下文
        if (variableMap == null) {
            // getContext and fillVariable both receive this map, so a null is replaced by an empty
            // mutable map before either runs.
            variableMap = new HashMap<>();
        }
        // Context is produced before fillVariable, so any entries getContext writes into
        // variableMap can be used by the template.
        String context = getContext(chunkList, stream, variableMap);
        //填充占位符
        String systemContent = fillVariable(systemPromptTemplate, variableMap);
        //加入提示信息
        systemContent += "\r\n用户输入的内容将以########字符为界。";
        //圈定用户问题，避免影响提示
        userInput = splitUserContent + userInput + splitUserContent;
        //计算Token文本大小
        int tokenCount = getTokenCount(systemContent) + getTokenCount(context);
        //计算文字大小
        int total = userInput.length() + systemContent.length() + context.length();
        // History is not counted yet, and the limit is on characters, not tokens. For example,
        // 5000 + 1500 + 600 = 7100 throws before any message is built.
        if (total > inputLimit) {
            throw new KDBizException(promptTooLong);
        }
        //保存用户输入
        MessageItem4AzureBaidu messageItem4AzureBaidu = new MessageItem4AzureBaidu();
        messageItem4AzureBaidu.setRole(LlmRole.user);
        messageItem4AzureBaidu.setContent(userInput);
        // userInput already includes the markers, so they are tokenized too.
        tokenCount += getTokenCount(userInput);
        list.add(messageItem4AzureBaidu);
        // Collections.reverse works in place, so the caller's history list comes back reversed.
        if (history != null && !history.isEmpty()) {
            //由于gpt有上限，优先保留新的历史提问
            Collections.reverse(history);
            // Each item adds one message: its assistant text if non-empty, otherwise its user
            // text. Newer items are kept first. For example, with total at 6500, a 400-character
            // reply brings it to 6900 and is added, then a 200-character question reaches 7100 and
            // ends the loop, dropping it and everything older.
            for (UserHistoryMessage item : history) {
                //计算文字大小
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    total += item.getAssistant().length();
                    //超出文字上限，则不再添加
                    if (total > inputLimit) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getAssistant());
                    messageItem4AzureBaidu = new MessageItem4AzureBaidu();
                    messageItem4AzureBaidu.setRole(LlmRole.assistant);
                    messageItem4AzureBaidu.setContent(item.getAssistant());
                    //倒序存入
                    list.add(messageItem4AzureBaidu);
                } else {
                    //计算文字大小
                    total += item.getUser().length();
                    //超出文字上限，则不再添加
                    if (total > inputLimit) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getUser());
                    messageItem4AzureBaidu = new MessageItem4AzureBaidu();
                    messageItem4AzureBaidu.setRole(LlmRole.user);
                    // Past questions are wrapped in the same markers as the current input, but
                    // only their bare length was added to total.
                    messageItem4AzureBaidu.setContent(splitUserContent + item.getUser() + splitUserContent);
                    //倒序存入
                    list.add(messageItem4AzureBaidu);
                }
            }
        }
        // A context message is only added when non-empty. After the reversal it sits right after
        // the system prompt.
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
        //倒序调整
        Collections.reverse(list);
        // The token count covers system text, context, current input and each history message
        // actually added, but not the one that triggered the break.
        azureGptParam.setInPutToken(tokenCount);
        azureGptParam.setMessages(list);
        return azureGptParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        // Streaming lines yield "" for empty lines and for chunks with choices but no delta, the
        // delta text ("" when absent) for normal chunks, and null for the done marker. Anything
        // else throws.
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                return "";
            }
            // eventsource 添加了"data: "前缀
            result = result.startsWith("data: ") ? result.substring(6) : result;
            //格式有区别，流返回解析规则
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                return msg == null ? "" : msg;
            } else if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, Constant.LLM_DONE)) {
                // null, not "", marks the done marker, so it stays distinct from chunks that
                // simply carry no text.
                return null;
            } else if (JSONPath.contains(result, "$.choices")) {
                return "";
            } else {
                throw new KDBizException("azure40返回结果不正确:" + result);
            }
        } else {
            // 验证JSON是否有choices属性
            if (!JSONPath.contains(result, "$.choices[0].message.content")) {
                // A full response must carry choices[0].message.content, or the raw body is
                // reported in the exception.
                throw new KDBizException("azure40返回结果不正确:" + result);
            } else {
                return JSONPath.read(result, "$.choices[0].message.content", String.class);
            }
        }
    }

    /**
     * A new encoding registry is created on every call, then the text is counted with cl100k_base.
     */
    @Override
    public int getTokenCount(String text) {
        // 获取Registry单例，它允许您按名称类型获取编码。
        EncodingRegistry registry = Encodings.newDefaultEncodingRegistry();
        // 这里使用CL100K_BASE编码
        Encoding tokenizer = registry.getEncoding(EncodingType.CL100K_BASE);
        // 统计token数量
        return tokenizer.countTokens(text);
    }
}
