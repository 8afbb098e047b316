/*
 * Converts a JSON object into a HashMap of plain Java values for Gson, recursing so that nested
 * objects become HashMaps and arrays become ArrayLists. Numbers become Long when written as
 * integers and Double when they carry a fraction, booleans become Boolean, and other primitives
 * become String. A top-level value that is not an object is rejected with JsonParseException.
 */
package app.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class MapDeserializer implements JsonDeserializer<HashMap<String, Object>> {

    @Override
    public HashMap<String, Object> deserialize(JsonElement json,
                                               Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject()) {
            throw new JsonParseException(json + "is not instance of JsonObject, cannot be parsed to Map");
        }
        return parseObject(json.getAsJsonObject());
    }

    private HashMap<String, Object> parseObject(JsonObject jsonObject) {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                map.put(entry.getKey(), parsePrimitive(value.getAsJsonPrimitive()));
            } else if (value instanceof JsonObject) {
                map.put(entry.getKey(), parseObject(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                map.put(entry.getKey(), parseArray(value.getAsJsonArray()));
            } else if (value.isJsonNull()) {
                // JSON null keeps its key with a null value.
                map.put(entry.getKey(), null);
            }
        }
        return map;
    }

    private Object parsePrimitive(JsonPrimitive primitive) {
        if (primitive.isNumber()) {
            String stringValue = primitive.getAsString();
            // The exponent form is kept whole when possible, e.g. 1e3 gives Long 1000 while 1.5e0
            // gives Double 1.5.
            if (stringValue.contains("e") || stringValue.contains("E")) {
                if (isWholeNumber(primitive.getAsDouble())) {
                    return primitive.getAsLong();
                } else {
                    return primitive.getAsDouble();
                }
            } else if (stringValue.contains(".")) {
                return primitive.getAsDouble();
            } else {
                return primitive.getAsLong();
            }
        }
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        return primitive.getAsString();
    }

    private ArrayList<Object> parseArray(JsonArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(parseElement(array.get(i)));
        }
        return list;
    }

    private Object parseElement(JsonElement element) {
        if (element.isJsonPrimitive()) {
            return parsePrimitive(element.getAsJsonPrimitive());
        } else if (element.isJsonObject()) {
            return parseObject(element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            return parseArray(element.getAsJsonArray());
        }
        // Reached for JSON null, which becomes a null list element.
        return null;
    }

    private boolean isWholeNumber(double num) {
        // The cast drops any fraction, so the value equals itself only when whole; values beyond
        // the long range clamp on the cast and fail the test, so 1e20 stays Double.
        return (long) num == num;
    }
}
