package kd.ai.gai.core.engine.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.KDBizException;

/**
 * Writes a value declared as the base type as {"className": simple class name, "data": fields}
 * and reads it back as that class. Only classes in the base type's package that extend it are
 * accepted.
 */
abstract class SubclassTypeAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private static final String CLASS_NAME = "className";
    private static final String DATA = "data";

    private final Class<T> baseType;

    SubclassTypeAdapter(Class<T> baseType) {
        this.baseType = baseType;
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty(CLASS_NAME, src.getClass().getSimpleName());
        // Serialized against its own class, so this adapter is not called again.
        json.add(DATA, context.serialize(src, src.getClass()));
        return json;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject() || !json.getAsJsonObject().has(CLASS_NAME)) {
            throw new KDBizException(Errors.actionJsonDataError("no " + CLASS_NAME + " in " + json));
        }
        JsonObject jsonObject = json.getAsJsonObject();
        String className = jsonObject.get(CLASS_NAME).getAsString();
        return context.deserialize(jsonObject.get(DATA), subclass(className));
    }

    private Class<? extends T> subclass(String simpleName) {
        String className = baseType.getPackage().getName() + "." + simpleName;
        try {
            Class<?> clazz = Class.forName(className);
            if (baseType.isAssignableFrom(clazz)) {
                return clazz.asSubclass(baseType);
            }
        } catch (ClassNotFoundException e) {
            // 按不支持的类型处理
        }
        throw new KDBizException(Errors.notSupportActionType(simpleName));
    }
}
