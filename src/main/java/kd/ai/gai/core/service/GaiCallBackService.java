/*
 * Turns each AICC notification map into an LLMRawMessage by reading fixed keys and converting them
 * to text, numbers and booleans, then passes the message to HandlerFactory.callback. A conversion
 * error is logged with the whole map and rethrown as a business exception, so no partly filled
 * message is passed on.
 */
package kd.ai.gai.core.service;

import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * AICC 异步调用的回调服务(云 ai，应用 gai，服务 GaiCallBackService，方法 notify)：
 * 每次通知转成 LLMRawMessage 交给 LLMHandler。
 */
public class GaiCallBackService {

    private static final Log log = LogFactory.getLog(GaiCallBackService.class);

    public void notify(Map<String, Object> notification) {
        LLMRawMessage rawMessage;
        try {
            rawMessage = new LLMRawMessage();
            // The id is parsed from its text form, so a Long, an Integer or a numeric string all
            // work. A missing id becomes "null" and fails with NumberFormatException.
            rawMessage.setId(Long.parseLong(String.valueOf(notification.get("id"))));
            rawMessage.setStatus(toString(notification.get("status")));
            rawMessage.setErrCode(toString(notification.get("errorCode")));
            rawMessage.setErrMsg(toString(notification.get("message")));
            // parseBoolean is true only for "true", ignoring case, so a missing stream flag
            // becomes false.
            rawMessage.setStream(Boolean.parseBoolean(String.valueOf(notification.get("stream"))));
            rawMessage.setResult(toString(notification.get("result")));
            Object seqNo = notification.get("streamSeqNO");
            // A missing sequence number becomes 0. For example, 3 or "3" both give 3, while 3.0
            // fails the parse.
            rawMessage.setStreamSeqNO(seqNo == null ? 0 : Integer.parseInt(String.valueOf(seqNo)));
        } catch (RuntimeException e) {
            log.error("aicc notify 转换失败：{}", notification, e);
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ERR_MAP_OBJECT));
        }
        // The call sits outside the try, so errors while handling the message are not reported as
        // conversion errors.
        HandlerFactory.callback(rawMessage);
    }

    /**
     * Keeps null as null instead of turning it into String.valueOf's "null" text.
     */
    private static String toString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
