/*
 * Checks the maps the API result helpers build. buildErr, given a raw ErrorCode or a GaiErrorCode,
 * gives requestId, errCode, errMsg and status false. MserviceResultHelper.build turns an engine
 * Result or a Result2User into a map whose status is true only for code "0".
 */
package kd.ai.gai.core.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.bos.exception.ErrorCode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The maps returned to OpenAPI and microservice callers (MserviceResultHelper.buildCallMsg is
 * covered with the microservice call).
 */
class APIResultHelperTest {

    /**
     * Builds a map from alternating key and value arguments; each key must be a String, and an odd
     * count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void errorMapsOfBothOverloads() {
        assertEquals(map("requestId", "r1", "errCode", "c1", "errMsg", "m1", "status", false),
                APIResultHelper.buildErr("r1", new ErrorCode("c1", "m1")));
        // The expected code is literal text, so the test pins NO_PROMPT's code as well as its
        // message.
        assertEquals(map("requestId", "r2", "errCode", "ai.gai.20002", "errMsg", GaiErrorCode.NO_PROMPT.getMsg(), "status", false),
                APIResultHelper.buildErr("r2", GaiErrorCode.NO_PROMPT));
    }

    @Test
    void microserviceStatusIsTrueOnlyForCodeZero() {
        Result ok = new Result();
        ok.setData(Collections.singletonMap("llmValue", "hi"));
        ok.setCallback(true);
        assertEquals(map("requestId", "r1", "errCode", "0", "errMsg", "OK", "data", ok.getData(), "isCallback", true, "status", true),
                MserviceResultHelper.build("r1", ok));
        Map<String, Object> failed = MserviceResultHelper.build("r2", new Result(Errors.LLM_ERROR));
        assertEquals(false, failed.get("status"));
        assertEquals(Errors.LLM_ERROR.getCode(), failed.get("errCode"));

        // A Result2User's task id and value are nested under data as taskId and llmValue, and the
        // map carries no isCallback key.
        assertEquals(map("requestId", "r3", "errCode", "0", "errMsg", "", "status", true,
                        "data", map("taskId", "t1", "llmValue", "answer")),
                MserviceResultHelper.build("r3", new Result2User("0", "", "t1", "answer")));
        assertEquals(false, MserviceResultHelper.build("r5", new Result2User("aicc.001", "refused", "t3", null)).get("status"));
    }
}
