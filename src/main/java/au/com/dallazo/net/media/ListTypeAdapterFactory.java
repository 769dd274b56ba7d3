/*
 * Makes Gson read List values through the customized base factory, and unwraps an object envelope
 * so that the array under its "data" member is what gets deserialized. Arrays and other non-object
 * JSON pass through unchanged.
 */
package au.com.dallazo.net.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

public class ListTypeAdapterFactory extends CustomizedTypeAdapterFactory<List> {

    public ListTypeAdapterFactory() {
        super(List.class);
    }

    @Override
    protected JsonElement afterRead(JsonElement jsonElement) {
        return getDataElement(jsonElement);
    }

    /**
     * For example, {"data":[1,2]} yields the array [1,2], while a bare [1,2] is returned as is
     * because it is not a JsonObject.
     */
    public static JsonElement getDataElement(JsonElement jsonElement) {
        if(jsonElement instanceof JsonObject) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if(jsonObject.has("data")) {
                jsonElement = jsonObject.get("data");
            }

            if(jsonElement instanceof JsonArray) {
                return jsonElement;
            } else {
                jsonElement.getAsJsonArray();
                jsonElement = new JsonArray();
            }
        }
        return jsonElement;
    }

    @Override
    protected List getReadExceptionResult() {
        // This empty list comes from the base factory's read-exception hook, so a failed list read
        // gives an empty list rather than null.
        return Collections.emptyList();
    }
}
