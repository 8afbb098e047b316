/*
 * Keeps one Gson instance, built when the class loads with the loose Boolean and Map deserializers
 * registered and HTML escaping turned off, and offers static helpers to write and read JSON
 * through it.
 */
package app.json;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class JsonUtils {

    private static Gson gson;

    static {
        initGson();
    }

    private static void initGson() {
        BooleanDeserializer booleanDeserializer = new BooleanDeserializer();
        MapDeserializer mapDeserializer = new MapDeserializer();
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Boolean.class, booleanDeserializer);
        // Gson matches adapters by exact type, so the boxed and the primitive boolean are each
        // registered.
        builder.registerTypeAdapter(boolean.class, booleanDeserializer);
        builder.registerTypeAdapter(HashMap.class, mapDeserializer);
        builder.registerTypeAdapter(Map.class, mapDeserializer);
        builder.disableHtmlEscaping();
        gson = builder.create();
    }


    public static String toJson(final Object model) {
        if (gson == null) {
            return null;
        }
        return gson.toJson(model);
    }

    public static <E> E fromJson(final String json, final Class<E> claz) {
        // Null or empty input and any parse failure all return null, so callers cannot tell them
        // apart; a failure is first logged with the full JSON text and the class name.
        if (!TextUtils.isEmpty(json) && gson != null) {
            try {
                return gson.fromJson(json, claz);
            } catch (Exception e) {
                Log.e("Jsons", "解析json过程中发生异常: json: + " + json + " class: " + claz.getName(), e);
                return null;
            }
        }
        return null;
    }
}
