/*
 * Runs a flow's LLM action node in two halves. process wraps the node's prompt, user input and
 * parameters in an LLMMessage that carries an LLMActionCallbackMessage holding the flow, node,
 * page and session ids, runs it through HandlerFactory, and flags the result as answered later by
 * callback. callback receives that message once the model replies and looks up the session's
 * Context in FlowCacheData. It then raises a flow error, pushes a streamed fragment to the page
 * through WebSocketService, or, at the end, stores the node output, shows the cited files and
 * hands control to FlowNextHandler. sendChatBottomMsg builds the cited-file card shown under the
 * chat.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.repo.RepoService;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class LLMActionHandler implements IMessageHandler<LLMActionMessage>, IActionCallBack<LLMActionCallbackMessage> {
    private static final Log log = LogFactory.getLog(LLMActionHandler.class);

    @Override
    public Result process(Context context, LLMActionMessage message) {
        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        // Output parsing is on so that, at the end of a reply, LLMHandler.callback fills the
        // jsonValue map that callback here stores as node data.
        callbackMessage.setParseOutput(true);
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setPageId(context.getAssistantPageId());
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        // The merge flag rides along in the callback message until callback passes it to
        // pushStreamChat.
        callbackMessage.setMergeLastMessageCard(message.isMergeLastMessageCard());

        LLMMessage llmMessage = new LLMMessage();
        // The callback message travels inside the LLMMessage. LLMHandler.process caches it under
        // the model task id, and LLMHandler.callback reads it back and passes it to
        // HandlerFactory.callback.
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(message.getUserInput());
        llmMessage.setPromptId(message.getPromptId());
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(message.getParams());

        Result result = HandlerFactory.runHandler(context, llmMessage);
        // The node's output is not in this result; it is stored later in callback.
        result.setCallback(true);
        return result;
    }

    @Override
    public void callback(LLMActionCallbackMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);

        String errCode = callbackMessage.getErrCode();
        // Any code other than OK, including a missing one, is a failure. A missing code becomes
        // LLM_ERROR so the flow error always carries a code, and returning here means
        // FlowNextHandler is never reached.
        if (StringUtils.isEmpty(errCode) || !errCode.equals(Errors.OK.getCode())) {
            errCode = StringUtils.isEmpty(errCode)?Errors.LLM_ERROR.getCode(): errCode;
            log.error("回调错误",callbackMessage);
            FlowErrorMessage message = new FlowErrorMessage();
            message.setErrorCode(new ErrorCode(errCode, "大语言模型出错：" + callbackMessage.getErrMsg()));
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
            return;
        }

        // Mid-stream fragments go to the page with their sequence number. A non-streamed message
        // that is not yet at its end matches neither branch and is ignored.
        if (callbackMessage.isStream() && !callbackMessage.isEnd()) {
            WebSocketService.pushStreamChat(null, callbackMessage.getPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(),
                    callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(),
                    callbackMessage.getLlmValue(),callbackMessage.isMergeLastMessageCard());
        } else if(callbackMessage.isEnd()){
            // Only a streamed reply needs closing on the page; a non-streamed reply is not pushed
            // here.
            if (callbackMessage.isStream()) {
                WebSocketService.pushStreamDown(null, callbackMessage.getPageId(), context.getRootPageId(),
                        context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(),
                        callbackMessage.getFlowId() + "", callbackMessage.getLlmValue());
            }
            // A parsed output map is stored as it is. Otherwise the raw model text is stored under
            // PROMPT_OUTPUT, so the node still has an output entry.
            if(callbackMessage.getJsonValue() != null && !callbackMessage.getJsonValue().isEmpty()) {
                FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(),
                        callbackMessage.getJsonValue());
            }else{
                Map<String, String> data = new HashMap<>();
                data.put(Constant.ENGINE.PROMPT_OUTPUT, callbackMessage.getLlmValue());
                FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(),
                        data);
            }

            sendChatBottomMsg(null, callbackMessage.getPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(),
                    callbackMessage.getFlowId()+"","参考文件", callbackMessage.getFileIdList());

            // This runs only after the node data is stored and the reference card is sent.
            FlowNextHandler.callBack(callbackMessage);
        }
    }

    public static void sendChatBottomMsg(String key, String pageId, String rootPageId, String globalSessionId,
                                         String chatSessionId,String taskId, String flowId, String title, List<Long> fileIdList){
        // Resolves the cited file ids to repository files, then pushes one chat-bottom card to the
        // root page that lists them under the given title.
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByFileIds(fileIdList);
        List<ContextData.Item> itemList =new ArrayList<>( repoFileVOList.size());

        // Indexing by file id lets the loop below walk the files in the caller's citation order
        // rather than the repository's order.
        Map<Long,RepoFileVO> repoFileVOMap =repoFileVOList.stream().collect(Collectors.toMap(RepoFileVO::getFileId, a -> a));

        if(fileIdList==null) return;

        for (Long fileId : fileIdList) {
            RepoFileVO repoFileVO = repoFileVOMap.get(fileId);
            log.info("查询到文件({}):{}.", fileId,JSON.toJSON(repoFileVO));
            // A file deleted since it was cited is left out; the others keep their order.
            if (repoFileVO == null) {
                continue;
            }
            // Order is the id's 1-based position in fileIdList, so it matches the citation numbers
            // even when a file is skipped. For [5, 8, 9] with 8 missing, the items get 1 and 3. A
            // repeated id takes the position of its first occurrence.
            int order=fileIdList.indexOf(fileId)+1;
            ContextData.Item item;
            // Document and generated-code files link to a preview URL built from their stored
            // path. Any other source is shown as a knowledge item with its own title and URL.
            if(Constant.RepoInfo.file_source_doc.equals(repoFileVO.getSource())) {
                String fileName = repoFileVO.getName();
                String previewPath = FilePreviewService.getPreviewUrl(repoFileVO.getPath());
                 item = new ContextData.Item(AttType.document,fileName, previewPath, order);
            }else if(Constant.RepoInfo.file_source_code_gen.equals( repoFileVO.getSource())){
                String fileName = repoFileVO.getName();
                String previewPath = FilePreviewService.getPreviewUrl(repoFileVO.getPath());
                item = new ContextData.Item(AttType.code,fileName, previewPath, order);
            }else {
                item = new ContextData.Item(AttType.knowledge,repoFileVO.getTitle(), repoFileVO.getUrl(), order);
            }
            itemList.add(item);
        }
        ContextData contextData = new ContextData(chatSessionId, taskId, flowId, title, itemList);
        Map<String, Object> contextMsg = ResultVoHelper.buildChatBottom(contextData);
        WebSocketService.push2RootPage(key, pageId, rootPageId, globalSessionId, contextMsg);
    }
}
