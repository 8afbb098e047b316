/*
 * Reads loose JSON values as a Boolean for Gson: JSON booleans pass through, numbers count as true
 * above zero, strings count as true only when they equal "true" ignoring case, and objects or
 * arrays give false.
 */
package app.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class BooleanDeserializer implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json,
                               Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                // The value is compared as a float, so 0.5 gives true while 0 and -1 give false.
                return primitive.getAsFloat() > 0;
            } else if (primitive.isString()) {
                return "true".equalsIgnoreCase(primitive.getAsString());
            }
        }
        return false;
    }
}
