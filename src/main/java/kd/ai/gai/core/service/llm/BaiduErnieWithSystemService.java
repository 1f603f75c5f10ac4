/*
 * Builds ERNIE chat requests that carry the system prompt in a dedicated system field, and parses
 * the replies. buildPrompt fills the template with context appended and caps characters at 3000,
 * counting botEnsure's length as well. It walks history newest-first into alternating assistant
 * and user turns and drops a trailing assistant turn. The system text goes to setSystem instead of
 * being merged into a message, and the list is reversed to chronological order. getContext,
 * getResult and filterContext follow the same rules as the non-system ERNIE service. Token
 * counting returns 0.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.BaiduWithSystemLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaidu;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.repo.RepoService;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class BaiduErnieWithSystemService extends LlmService {

    /**
     * Character limit enforced by a throw before history is added, and by stopping the history
     * loop once passed.
     */
    private static final int inputLimit = 3000;

    private static final Log logger = LogFactory.getLog(BaiduErnieWithSystemService.class);

    /**
     * Its length is included in the budget sum below.
     */
    private String botEnsure = "我会确保首先严格遵守以上提示。";

    @Override
    public LlmParam buildPrompt(String user,
                                boolean stream, LlmStyle llmStyle,
                                String systemPromptTemplate, Map<String, String> variableMap,
                                List<UserHistoryMessage> history,
                                List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(),
                chunkList == null ? 0 : chunkList.size());
        BaiduWithSystemLlmParam baiduLlmParam = new BaiduWithSystemLlmParam(llmStyle);
        baiduLlmParam.setStream(stream);
        baiduLlmParam.setUser_id(user);

        List<MessageItem4AzureBaidu> list = new ArrayList<>(16);
        // getContext may write into the map in code mode, so it must be mutable and non-null.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        //格式化上下文
        String context = getContext(chunkList, stream, variableMap);
        //填充占位符
        String systemContent = fillVariable(systemPromptTemplate, variableMap);
        //加入上下文
        systemContent += context;
        //计算文字大小
        int total = userInput.length() + systemContent.length() + botEnsure.length();
        // For example, 2000 input + 900 system text + botEnsure's length exceeds 3000 and throws.
        // History is not counted yet.
        if (total > inputLimit) {
            throw new KDBizException(promptTooLong);
        }
        //保存用户输入
        MessageItem4AzureBaidu messageItem4AzureBaidu = new MessageItem4AzureBaidu();
        messageItem4AzureBaidu.setRole(LlmRole.user);
        messageItem4AzureBaidu.setContent(userInput);
        // As the first entry, the current input guarantees the history loop starts after a user
        // turn.
        list.add(messageItem4AzureBaidu);
        if (history != null && !history.isEmpty()) {
            // 一问一答交替存入，截止到user提问。
            // 优先保留新的历史提问
            Collections.reverse(history);
            // 确保偶数条，去掉最旧的一条
            if(history.size() % 2 != 0) {
                // The oldest item is the last one after reversal, so an odd count like 3 becomes
                // 2.
                history.remove(history.size() - 1);
            }
            // A user turn is only added after an assistant turn, and an assistant turn only after
            // a user turn, so roles alternate. An item lacking an assistant reply therefore
            // contributes nothing. A break mid-item can leave an assistant turn last.
            for (UserHistoryMessage item : history) {
                if (StringUtils.isNotEmpty(item.getAssistant()) && (list.isEmpty()
                        || list.get(list.size() - 1).getRole() == LlmRole.user)) {
                    //计算文字大小
                    total += item.getAssistant().length();
                    //超出文字上限，则不再添加
                    if (total > inputLimit) {
                        break;
                    }
                    messageItem4AzureBaidu = new MessageItem4AzureBaidu();
                    messageItem4AzureBaidu.setRole(LlmRole.assistant);
                    messageItem4AzureBaidu.setContent(item.getAssistant());
                    //倒序存入
                    list.add(messageItem4AzureBaidu);
                }
                if (StringUtils.isNotEmpty(item.getUser()) && !list.isEmpty()
                        && list.get(list.size() - 1).getRole() == LlmRole.assistant) {
                    //计算文字大小
                    total += item.getUser().length();
                    //超出文字上限，则不再添加
                    if (total > inputLimit) {
                        break;
                    }
                    messageItem4AzureBaidu = new MessageItem4AzureBaidu();
                    messageItem4AzureBaidu.setRole(LlmRole.user);
                    messageItem4AzureBaidu.setContent(item.getUser());
                    //倒序存入
                    list.add(messageItem4AzureBaidu);
                }
            }
        }

        // 消息中的role序列按 [user、assistant] 的顺序重复出现。
        // 最后一条是assistant，则移除
        if (!list.isEmpty()) {
            // Trimming a trailing assistant turn makes the oldest message a user turn once the
            // list is reversed.
            int lastIndex = list.size() - 1;
            MessageItem4AzureBaidu baidu = list.get(lastIndex);
            if (baidu.getRole() == LlmRole.assistant) {
                list.remove(lastIndex);
            }
        }

        // 系统提示
        if(StringUtils.isNotEmpty(systemContent)) {
            // An empty system text leaves the system field unset, and the messages are then sent
            // without any prompt.
            baiduLlmParam.setSystem(systemContent);
        }
        // 最旧的放在最前面
        Collections.reverse(list);
        baiduLlmParam.setMessages(list);

        return baiduLlmParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        // Streaming returns "" for empty lines, the result text or "" for data lines, and null for
        // the done marker. Other content throws. Non-stream bodies must contain result.
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                return "";
            }
            // eventsource 添加了"data: "前缀
            result = result.startsWith("data: ") ? result.substring(6) : result;
            //格式有区别，流返回解析规则
            if (JSONPath.contains(result, "$.result")) {
                String msg = JSONPath.read(result, "$.result", String.class);
                return msg == null ? "" : msg;
            } else if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, Constant.LLM_DONE)) {
                return null;
            } else {
                throw new KDBizException("BAIDU_ERNIE_BOT 返回结果不正确:" + result);
            }
        } else {
            // 验证JSON是否有result属性
            if (!JSONPath.contains(result, "$.result")) {
                throw new KDBizException("BAIDU_ERNIE_BOT 返回结果不正确:" + result);
            } else {
                return JSONPath.read(result, "$.result", String.class);
            }
        }
    }

    @Override
    protected String getContext(List<Chunk> chunkList, boolean stream, Map<String, String> variableMap) {
        // The first chunk's kdCode decides the mode for all chunks. Code mode returns "" and puts
        // a JSON list of {Q, A} maps under _sys_code_chunk. Document mode renders a header plus a
        // "<id> text" line per chunk.
        if (chunkList != null && !chunkList.isEmpty()) {
            // 若为kd代码形式
            boolean ifKdCode = kd.bos.dataentity.utils.StringUtils.isNotEmpty(chunkList.get(0).getKdCode());
            if(ifKdCode) {
                List<Map<String, String>> codeList = new ArrayList<>(chunkList.size());
                for(Chunk chunk : chunkList) {
                    Map<String, String> map = new HashMap<>();
                    map.put("Q", chunk.getChunk());
                    map.put("A", chunk.getKdCode());
                    codeList.add(map);
                }
                variableMap.put("_sys_code_chunk", JSON.toJSONString(codeList));
                return "";
            } else {
                StringBuilder builder = new StringBuilder("\r\n");
                builder.append("#你是一个文档问答助手，根据相关文档内容准确、简洁地回答问题。");
                builder.append("#如果相关文档内容没有答案，就回答\"不知道\"，不要编造。\r\n");
                // 加入上下文
                builder.append("#相关文档：\r\n");
                for (Chunk chunk : chunkList) {
                    builder.append('<').append(chunk.getId()).append('>').append(' ')
                            .append(chunk.getChunk()).append("\r\n");
                }
                return builder.toString();
            }
        } else {
            return "";
        }
    }

    @Override
    int getTokenCount(String text) {
        // 不统计token
        return 0;
    }

    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // The base result is returned when non-empty. Otherwise the file ids for all given chunks
        // are looked up, one per RepoFileVO.
        fileIdList = super.filterContext(allMsg, chunkIdList, fileIdList);
        if (!fileIdList.isEmpty()) {
            return fileIdList;
        }
        //获取所有文件id，通过向量库
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        // 对象流批量提取id集合
        return repoFileVOList.stream()
                .map(RepoFileVO::getFileId)
                .collect(Collectors.toList());
    }
}
