// Stand-in for the host platform's push to a web page (the "screen"): prints each push as one
// JSON line on stdout and keeps it for tests to read.
package kd.bos.servicehelper.websocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushChannel {

    private static final List<Map<String, Object>> SENT = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private PushChannel() {
    }

    /**
     * Records one push (keys pageId, rootPageId, globalSessionId, controlKey, data; data is a copy
     * of the given map) and prints it as one JSON line.
     */
    public static void push(String pageId, String rootPageId, String globalSessionId, String controlKey,
                            Map<String, Object> data) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("pageId", pageId);
        entry.put("rootPageId", rootPageId);
        entry.put("globalSessionId", globalSessionId);
        entry.put("controlKey", controlKey);
        entry.put("data", data == null ? null : new LinkedHashMap<>(data));
        SENT.add(entry);
        System.out.println(JSON.toJSONString(entry, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * A copy of every push so far, oldest first.
     */
    public static List<Map<String, Object>> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clear() {
        SENT.clear();
    }
}
