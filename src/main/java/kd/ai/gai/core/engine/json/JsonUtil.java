/*
 * Turns flows and engine messages into JSON and back with one shared Gson. The Gson is built
 * lazily on first use inside a synchronized getter and then reused. It writes nulls, allows NaN
 * and infinity, leaves HTML characters unescaped and parses leniently. It has adapters for dates,
 * timestamps, Action and LLMParsedMessage. Flows travel as Base64 of their UTF-8 JSON.
 */
package kd.ai.gai.core.engine.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

public class JsonUtil {

    private JsonUtil() {
    }

    private static Gson gson = null;

    /**
     * Every call takes the lock, even after the Gson exists, so only one instance is ever built.
     */
    private static synchronized Gson getGson() {
        if (gson != null) {
            return gson;
        }
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        builder.serializeSpecialFloatingPointValues();
        builder.disableHtmlEscaping();
        builder.setLenient();
        // Hierarchy adapters also match subclasses, so Date subtypes use DateTypeAdapter.
        builder.registerTypeHierarchyAdapter(Date.class, new DateTypeAdapter());
        builder.registerTypeHierarchyAdapter(Timestamp.class, new DateTypeAdapter());
        // registerTypeAdapter matches only the exact type. actionToJson and messageToJson
        // therefore pass the base class. Calling toJson(obj) on a subclass instance would use its
        // runtime class and skip these adapters.
        builder.registerTypeAdapter(Action.class, new ActionTypeAdapter());
        builder.registerTypeAdapter(LLMParsedMessage.class, new LLMParsedMessageTypeAdapter());
        gson = builder.create();
        return gson;
    }

    public static String toBase64String(Flow flow) {
        String jsonStr = getGson().toJson(flow);
        // The flow becomes JSON, then UTF-8 bytes, then standard padded Base64. fromBase64String
        // reverses these steps and throws IllegalArgumentException on malformed Base64.
        return Base64.getEncoder().encodeToString(jsonStr.getBytes(StandardCharsets.UTF_8));
    }

    public static Flow fromBase64String(String base64Str) {
        String jsonStr = new String(Base64.getDecoder().decode(base64Str), StandardCharsets.UTF_8);
        return getGson().fromJson(jsonStr, Flow.class);
    }

    public static String toJson(Object obj) {
        return getGson().toJson(obj);
    }

    public static String messageToJson(LLMParsedMessage message) {
        // 按声明类型序列化以使用注册的适配器，避免直接调用toJson(message)把子类的attr丢掉，导致反序列化失败。
        return getGson().toJsonTree(message, LLMParsedMessage.class).toString();
    }

    public static String actionToJson(Action action) {
        return getGson().toJsonTree(action, Action.class).toString();
    }

    public static <T> T fromJson(String jsonStr, Class<T> classOfT) {
        return getGson().fromJson(jsonStr, classOfT);
    }

}
