/*
 * Builds failure response maps for API callers and creates random request ids. Both buildErr
 * overloads write the same four keys, requestId, errCode, errMsg and status, with status always
 * false. They differ only in whether code and message come from a platform ErrorCode or a
 * GaiErrorCode.
 */
package kd.ai.gai.core.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.bos.exception.ErrorCode;

public class APIResultHelper {

    public static Map<String, Object> buildErr(String requestId, ErrorCode errorCode) {
        Map<String, Object> resp = new HashMap<>(4);
        resp.put("requestId", requestId);
        resp.put("errCode", errorCode.getCode());
        resp.put("errMsg", errorCode.getMessage());
        resp.put("status", Boolean.FALSE);
        return resp;
    }

    public static Map<String, Object> buildErr(String requestId, GaiErrorCode errorCode) {
        Map<String, Object> resp = new HashMap<>(4);
        resp.put("requestId", requestId);
        resp.put("errCode", errorCode.getCode());
        resp.put("errMsg", errorCode.getMsg());
        resp.put("status", Boolean.FALSE);
        return resp;
    }


    /**
     * A UUID string has 36 characters including four hyphens; removing them leaves 32 hex
     * characters.
     */
    public static String buildRequestId() {
        return UUID.randomUUID().toString().replaceAll("-","");
    }


}
