/*
 * Sends a prompt to a large language model and turns the model's replies into parsed callback
 * messages. process loads the prompt and chat history. It then either calls the model
 * synchronously and returns the answer, or starts an async task and caches the callback message
 * and the prompt under the task id. callback is invoked for each reply and reads both back. It
 * drops stopped tasks, accumulates streamed fragments in the session cache, and rewrites
 * knowledge-base citations as superscript file numbers. At the end it saves the answer to chat
 * history, works out the cited files and output variables, and forwards the message through
 * HandlerFactory.callback.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 大模型回调
 *
 */

public class LLMHandler implements IMessageHandler<LLMMessage>, IActionCallBack<LLMRawMessage> {
    private static final Log logger = LogFactory.getLog(LLMHandler.class);

    @Override
    public void callback(LLMRawMessage result) {
        // The reply's id must be the task id that process got from doAsyncGpt, because every cache
        // key below is built from it.
        String taskId = String.valueOf(result.getId());
        IAppCache taskCache = EngineCache.getAppCache(taskId);
        // A stop flag in the task cache, or a reply whose status is stopped, ends handling before
        // anything is forwarded.
        String stopStreamStr = taskCache.get(Constant.TaskCache.STOP_STREAM + taskId, String.class);
        if (Constant.ENGINE.STOPPED_FLAG.equals(stopStreamStr) || "stopped".equals(result.getStatus())) {
            logger.info("task : {} is stopped.", taskId);
            return;
        }
        String llmParsedMessageString = taskCache.get(Constant.TaskCache.CHAT_TASK_PRE + taskId, String.class);
        logger.info("GAI 异步调用回调缓存获取，taskId({}),content：{}",taskId,llmParsedMessageString);
        // Without the message cached by process, the reply cannot be routed back to its flow, so
        // this throws instead of continuing.
        if (StringUtils.isEmpty(llmParsedMessageString)){
            throw new KDBizException("GAI 异步调用回调缓存获取失败。");
        }
        LLMParsedMessage llmParsedMessage = JsonUtil.fromJson(llmParsedMessageString, LLMParsedMessage.class);
        String chatSessionId = llmParsedMessage.getChatSessionId();

        // A flow id of 0 skips this check; otherwise a stopped flow also stops the model task.
        if (llmParsedMessage.getFlowId() != 0 && StopStreamHandler.isStopped(chatSessionId, llmParsedMessage.getFlowId())) {
            logger.warn("flow {} is stopped.", llmParsedMessage.getFlowId());
            StopStreamHandler.stopTask(taskId);
            return;
        }
        logger.info("AICC 回调 LLMHandler {}", JSON.toJSON(result));

        IAppCache appCache = EngineCache.getAppCache(chatSessionId);

        llmParsedMessage.setTaskId(taskId);
        llmParsedMessage.setErrCode(result.getErrCode());
        llmParsedMessage.setErrMsg(result.getErrMsg());

        // Model errors are forwarded at once with the reply's code and message, and no output is
        // computed.
        if (!Errors.OK.getCode().equals(result.getErrCode())) {
            HandlerFactory.callback(llmParsedMessage);
            logger.info("task : {} is error {} -- {}.",taskId, result.getErrCode(),result.getErrMsg());
            return;
        }

        try {
            // The prompt cached by process selects the model's LlmService, which extracts the text
            // from the raw result.
            Prompt prompt = appCache.get(Constant.TaskCache.CHAT_TASK_PROMPT_PRE + taskId, Prompt.class);
            LLM llm = prompt.getLlm();
            LlmService helper = LlmServiceFactory.getExecutor(llm);

            boolean stream = result.isStream();
            String msg;
            boolean end;
            if (stream) {
                msg = helper.getResult(stream, result.getResult());
                // An empty fragment has nothing to show and is dropped. A null from getResult
                // marks the end of the stream.
                if (msg != null&&msg.equals("")) {
                    return;
                } else if (msg == null) {
                    end = true;
                    // The full answer is the text accumulated in the stream buffer, not the final
                    // reply. It is saved as chat item 1, the role process uses for model answers,
                    // while 0 marks user input.
                    msg = appCache.get(Constant.TaskCache.CHAT_TASK_STREAM_BUFFER_PRE + taskId, String.class);
                    ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(1, msg)));

                    // The list starts from the files cited as superscripts during the stream, in
                    // citation order. The model's service then filters it against the answer text
                    // and the prompt's retrieved chunk ids.
                    List<Long> fileIdList=new ArrayList<>();
                    String usedFileIds = EngineCache.getAppCache(chatSessionId).get(Constant.TaskCache.CHAT_TASK_STREAM_USED_FILE_IDS + taskId,String.class);
                    logger.info("大模型真实引用的文件：{}。",usedFileIds);
                    if (StringUtils.isNotEmpty(usedFileIds)) {
                        fileIdList = JSON.parseArray(usedFileIds, Long.class);
                    }
                    fileIdList = helper.filterContext(msg, prompt.getChunkIdList(), fileIdList);
                    logger.info("【流】大模型流式消息汇总：{}。\r\n。搜索出的chunkIds：{} 。使用的知识库文件为{}",msg,JSON.toJSON(prompt.getChunkIdList()),JSON.toJSON(fileIdList));
                    llmParsedMessage.setFileIdList(fileIdList);
                    // With output parsing off, the end message carries empty text and no json map.
                    if (llmParsedMessage.isParseOutput()) {
                        JSONObject jsonObject = toJson(msg);
                        // When the answer holds no JSON object, the whole text becomes the
                        // GPT_OUTPUT variable; otherwise each configured output variable is read
                        // from the object.
                        Map<String,String> outMap = jsonObject.isEmpty()?Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(),msg):getPromptJsonMap(msg, jsonObject,prompt.getPromptOutVarList());
                        llmParsedMessage.setJsonValue(outMap);
                    } else {
                        msg = "";
                    }
                } else {
                    end = false;
                    List<Long> chunkIdList = prompt.getChunkIdList();
                    // Only prompts with retrieved chunks get citations rewritten. A fragment
                    // containing splitMark opens a citation buffer and is held back, and later
                    // fragments are added to the buffer until one contains splitMark again. That
                    // fragment is replaced by the superscript for the cited file, and the buffer
                    // is cleared.
                    if (null != chunkIdList && !chunkIdList.isEmpty()) {
                        String streamRepoBuffer = appCache.get(Constant.TaskCache.CHAT_TASK_STREAM_REPO_BUFFER_PRE + taskId, String.class);
                        if (StringUtils.isNotEmpty(streamRepoBuffer)) {
                            //开始累加
                            if (msg.contains(LlmService.splitMark)) {
                                msg = getSupplementFileIndex(chatSessionId, taskId, chunkIdList, streamRepoBuffer);
                                appCache.put(Constant.TaskCache.CHAT_TASK_STREAM_REPO_BUFFER_PRE + taskId, "");
                            }else{
                                appCache.put(Constant.TaskCache.CHAT_TASK_STREAM_REPO_BUFFER_PRE + taskId, streamRepoBuffer +msg);
                                return;
                            }
                        } else if (msg.contains(LlmService.splitMark)) {
                            appCache.put(Constant.TaskCache.CHAT_TASK_STREAM_REPO_BUFFER_PRE + taskId, msg);
                            return;
                        }
                    }
                    // Every forwarded fragment, including a citation superscript, is appended to
                    // the stream buffer that the end-of-stream step saves.
                    String streamBuffer = appCache.get(Constant.TaskCache.CHAT_TASK_STREAM_BUFFER_PRE + taskId, String.class);
                    streamBuffer =StringUtils.isEmpty(streamBuffer)?"":streamBuffer;
                    appCache.put(Constant.TaskCache.CHAT_TASK_STREAM_BUFFER_PRE + taskId,streamBuffer + msg);
                    llmParsedMessage.setSeqNo(result.getStreamSeqNO());
                }
            } else {
                end = true;
                msg = helper.getResult(stream, result.getResult());
                ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(1, msg)));

                List<Long> chunkIdList = prompt.getChunkIdList();
                // A non-streamed reply has no citation list from the stream, so the file list is
                // filtered from an empty start, using the BAIDU_ERNIE_BOT service whatever the
                // prompt's model.
                helper = LlmServiceFactory.getExecutor(LLM.BAIDU_ERNIE_BOT);
                List<Long> fileIdList = helper.filterContext(msg, chunkIdList, new ArrayList<>());
                logger.info("【非流】使用的知识库文件：{}。", JSON.toJSON(fileIdList));
                llmParsedMessage.setFileIdList(fileIdList);
                if (llmParsedMessage.isParseOutput()) {
                    JSONObject jsonObject = toJson(msg);
                    Map<String,String> outMap = jsonObject.isEmpty()?Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(),msg):getPromptJsonMap(msg, jsonObject,prompt.getPromptOutVarList());
                    llmParsedMessage.setJsonValue(outMap);
                }
            }
            llmParsedMessage.setStream(stream);
            llmParsedMessage.setEnd(end);
            llmParsedMessage.setLlmValue(msg);
        } catch (Exception e) {
            logger.error("gai LLM callback 异步调用出错。", e);
            if (e instanceof KDBizException) {
                String errCode = ((KDBizException) e).getErrorCode().getCode();
                errCode =StringUtils.isEmpty(errCode)?Errors.LLM_ERROR.getCode(): errCode;
                llmParsedMessage.setErrCode(errCode);
            } else {
                llmParsedMessage.setErrCode(Errors.LLM_ERROR.getCode());
            }
            llmParsedMessage.setErrMsg(e.getMessage());
        }
        // The stop, empty-fragment and citation-buffering returns above forward nothing.
        HandlerFactory.callback(llmParsedMessage);
    }

    @Override
    public Result process(Context context, LLMMessage message) {
        String chatSessionId = context.getChatSessionId();
        long promptId = message.getPromptId();
        // A prompt carried on the message takes precedence over loading one by id.
        Prompt prompt = message.getPrompt() != null ? message.getPrompt() : PromptService.getById(promptId);
        // A stream request is replaced by GaiUtils.getStream's answer for the prompt's model
        // number; a non-stream request is left as it is.
        if (message.isStream()) {
            message.setStream(GaiUtils.getStream(prompt.getLlm().getNumber()));
        }
        Decrypt.decrypt(prompt);
        // 开始记忆
        List<UserHistoryMessage> history = ChatHistoryService.getPromptHistory(chatSessionId, prompt.getRemembercount(), prompt.getId());
        Result2User result2User;
        Result result = new Result();
        boolean sync = message.isSync();
        // The sync path saves both the question and the answer, and returns the answer in the
        // result data under taskId and llmValue.
        if (sync) {
            result2User = LlmService.syncGpt(prompt, message.getParamMap(), history, message.getUserInput());
            String content = result2User.getContent();

            ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(0, message.getUserInput())));
            ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(1, content)));

            Map<String, String> data = new HashMap<>(2);
            data.put("taskId", result2User.getTaskId());
            data.put("llmValue", content);
            result.setData(data);
            result.setTaskId(result2User.getTaskId());
        } else {
            // The async path saves only the question; callback saves the answer when the stream
            // ends or the single reply arrives.
            result2User = LlmService.doAsyncGpt(message.isStream(), prompt, message.getParamMap(), history, message.getUserInput());
            ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(0, message.getUserInput())));

            String taskId = result2User.getTaskId();
            LLMParsedMessage callbackMessage = message.getCallbackMessage();
            // The session id is set before caching because callback uses it to find the prompt
            // cache and the chat history.
            callbackMessage.setChatSessionId(chatSessionId);
            // The callback message goes into the task-keyed cache and the prompt into the
            // session-keyed cache, the same caches callback reads them from.
            EngineCache.getAppCache(taskId).put(Constant.TaskCache.CHAT_TASK_PRE + taskId, JsonUtil.messageToJson(callbackMessage));
            logger.info("GAI 异步调用回调缓存，taskId({}),content：{}",taskId,JsonUtil.messageToJson(callbackMessage));
            EngineCache.getAppCache(chatSessionId).put(Constant.TaskCache.CHAT_TASK_PROMPT_PRE + taskId, prompt);
            result.setTaskId(result2User.getTaskId());
        }

        // Both paths report the model call's code and message as the result's error code.
        result.setErrorCode(new ErrorCode(result2User.getCode(), result2User.getErrMsg()));
        return result;
    }
    /**
     * json 字符串转换为json，
     *
     * @param origin 原始结果
     * @return json
     */
    private static JSONObject toJson(String origin) {
        // Takes the span from the first '{' to the last '}', so text around it is ignored:
        // "Answer: {"a":1} ok" parses as {"a":1}. Empty, brace-less or unparseable text gives an
        // empty object, which callers treat as having no JSON.
        if(StringUtils.isEmpty(origin))return new JSONObject();
        int start = origin.indexOf('{');
        int end = origin.lastIndexOf('}');
        if (start == -1 || end == -1) {
            return new JSONObject();
        }
        try {
            return JSON.parseObject(origin.substring(start, end + 1));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 按提示输出参数配置从json中取出各输出变量的值，
     *
     * @param origin 原始结果
     * @return 输出变量与值的映射
     */
    private static Map<String,String> getPromptJsonMap(String origin, JSONObject jsonObject,List<PromptOutVar> promptOutVarList) {
        Map<String,String> result=new HashMap<>();
        if(promptOutVarList==null||promptOutVarList.isEmpty()){
            throw new KDBizException("请检查prompt中提示输出参数配置.");
        }
        // For GPT_OUTPUT, the whole parsed object is stored as JSON text when jsonAnalysis is set,
        // and the raw answer otherwise. Any other variable gets the object's field of the same
        // name, or null if that field is absent. An empty configuration throws above, and callback
        // turns that into an error code.
        for (PromptOutVar promptOutVar : promptOutVarList) {
            if (promptOutVar.getVar().equals(OutPreVar.GPT_OUTPUT.getVar())) {
                result.put(OutPreVar.GPT_OUTPUT.getVar(), promptOutVar.getJsonAnalysis() ? jsonObject.toJSONString() : origin);
            }else {
                result.put(promptOutVar.getVar(), jsonObject.getString(promptOutVar.getVar()));
            }
        }
        return result;
    }

    private static String getSupplementFileIndex(String chatSessionId,String taskId,List<Long> chunkIdList,String streamRepoBuffer){
        Integer fileIdIndex = getFileIndex( chatSessionId, taskId, chunkIdList, streamRepoBuffer);
        // When no cited chunk is found, the citation is dropped and the fragment becomes empty
        // text. Otherwise file number 3 becomes <sup>[3]</sup>.
        if(null==fileIdIndex) return "";
        return "<sup>[" + fileIdIndex + "]</sup>";
    }

    /**
     * Takes the first chunk id, in chunkIdList order, that appears in the buffer as a whole number
     * (a citation of chunk 123 does not match chunk 12). It returns the 1-based position of that
     * chunk's file in usedFileIds, appending and storing the file if it is new. For example, used
     * files [5, 8] with new file 9 are stored as [5, 8, 9] and the method returns 3; a later
     * citation of file 8 returns 2.
     */
    public static Integer getFileIndex(String chatSessionId,String taskId,List<Long> chunkIdList,String streamRepoBuffer){
        Long thisChunkId=null;
        // Splitting on runs of non-digits leaves only whole numbers: "see 12 and 7" gives "",
        // "12", "7".
        List<String> citedNumbers = Arrays.asList(streamRepoBuffer.split("\\D+"));
        for (Long chunkId : chunkIdList) {
            if (citedNumbers.contains(chunkId + "")) {
                thisChunkId=chunkId;
                break;
            }
        }
        if (null == thisChunkId) return null;
        Long fileId = ChunkService.getFileIdByChunkId(thisChunkId);
        List<Long> fileIdList=new ArrayList<>();

        String usedFileIds = EngineCache.getAppCache(chatSessionId).get(Constant.TaskCache.CHAT_TASK_STREAM_USED_FILE_IDS + taskId,String.class);
        if (StringUtils.isNotEmpty(usedFileIds)) {
            fileIdList = JSON.parseArray(usedFileIds, Long.class);
        }
        int fileIdIndex = fileIdList.indexOf(fileId);
        if (fileIdIndex != -1) {
            return fileIdIndex+ 1;
        }else{
            fileIdList.add(fileId);
            // The list is stored back so that later citations in this task, and the end-of-stream
            // step in callback, see the new file.
            EngineCache.getAppCache(chatSessionId).put(Constant.TaskCache.CHAT_TASK_STREAM_USED_FILE_IDS + taskId, JSON.toJSON(fileIdList));
            return fileIdList.size();
        }
    }
}
