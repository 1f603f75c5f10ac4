/*
 * Turns engine results, user-facing results and parsed model callback messages into response maps
 * for microservice callers. Each builder writes requestId, errCode, errMsg, data and status.
 * Status is derived by comparing errCode, ignoring case, with GaiErrorCode.OK's code "0".
 * Extending APIResultHelper lets callers reach the failure builders and buildRequestId through
 * this class.
 */
package kd.ai.gai.core.api.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.api.APIResultHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.bos.util.StringUtils;

/**
 * @Description 微服务结果封装工具
 */
public class MserviceResultHelper extends APIResultHelper {


    /**
     * Private, so the class is used only through its static methods.
     */
    private MserviceResultHelper() {

    }

    public static Map<String, Object> build(String requestId, Result result) {
        Map<String, Object> resp = new HashMap<>(6);
        resp.put("requestId", requestId);
        resp.put("errCode", result.getErrorCode().getCode());
        resp.put("errMsg", result.getErrorCode().getMessage());
        resp.put("data", result.getData());
        // Only this builder adds the isCallback key, passed through from the Result.
        resp.put("isCallback", result.isCallback());
        resp.put("status", GaiErrorCode.OK.getCode().equalsIgnoreCase(result.getErrorCode().getCode()));
        return resp;
    }

    public static Map<String, Object> build(String requestId, Result2User result) {
        Map<String, Object> resp = new HashMap<>(5);
        // Wraps taskId and the content (as llmValue) in a nested map, so callers read them under
        // data and not at the top level.
        Map<String, Object> data = new HashMap<>(2);
        data.put("taskId", result.getTaskId());
        data.put("llmValue", result.getContent());
        resp.put("requestId", requestId);
        resp.put("errCode", result.getCode());
        resp.put("errMsg", result.getErrMsg());
        resp.put("data", data);
        resp.put("status", GaiErrorCode.OK.getCode().equalsIgnoreCase(result.getCode()));
        return resp;
    }

    public static Map<String, Object> buildCallMsg(LLMParsedMessage respMsg) {
        Map<String, Object> resp = new HashMap<>(5);
        Map<String, Object> data = new HashMap<>(5);
        data.put("taskId", respMsg.getTaskId());
        data.put("seqNo", respMsg.getSeqNo());
        data.put("isStream", respMsg.isStream());
        data.put("isEnd", respMsg.isEnd());
        data.put("llmValue", respMsg.getLlmValue());
        resp.put("requestId", buildRequestId());
        // An empty errCode is replaced by MESSAGE_CALLBACK_ERROR's code. errMsg is also chosen by
        // testing errCode, not errMsg, so a message that has an errCode passes its own errMsg
        // through even when that is empty.
        resp.put("errCode", StringUtils.isEmpty(respMsg.getErrCode())
                ? GaiErrorCode.MESSAGE_CALLBACK_ERROR.getCode() : respMsg.getErrCode());
        resp.put("errMsg", StringUtils.isEmpty(respMsg.getErrCode())
                ? GaiErrorCode.MESSAGE_CALLBACK_ERROR.getMsg() : respMsg.getErrMsg());
        resp.put("data", data);
        // Compares the message's original errCode, not the substituted one. A message with an
        // empty errCode therefore reports false, and only an errCode of "0" gives true.
        resp.put("status", GaiErrorCode.OK.getCode().equalsIgnoreCase(respMsg.getErrCode()));
        return resp;
    }
}
