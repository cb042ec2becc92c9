/*
 * Reads values out of XML text by converting it to org.json objects, following a chain of keys,
 * and handing the text found there to a parser. getResourceAs plugs in Gson to map that text onto
 * a class.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.util.Log;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.commonlogic.service.ResourceLookup;

public class JsonPathReader implements ResourceLookup {

    @Override
    public <T> T getResourceParsed(String jsonText, final ResourceParser<T> castProcessor, String... paths) {

        Object value = null;
        try {
            // The input is parsed as XML, not JSON: "<a><b>5</b></a>" with paths "a" and "b"
            // reaches the value of b, and its toString text goes to the parser.
            value = org.json.XML.toJSONObject(jsonText);
            int i = 0;
            // Descends only while the current value is a JSONObject; once any other value is reached, any
            // remaining paths are ignored.
            while (value instanceof org.json.JSONObject && i < paths.length) {
                // get throws JSONException for an absent key; this is logged and null is returned.
                // Exceptions thrown by the parser itself are not caught.
                value = ((org.json.JSONObject) value).get(paths[i]);
                i++;
            }
            return castProcessor.parse(value.toString());
        } catch (org.json.JSONException e) {
            Log.w(JsonPathReader.class.getName(), e.getMessage());
            return null;
        }
    }

    @Override
    public <T> T getResourceAs(String jsonText, final Class<T> type, String... paths) {
        return getResourceParsed(jsonText, new ResourceParser<T>() {
            @Override
            public T parse(String text) {
                return new Gson().fromJson(text, type);
            }
        }, paths);
    }

    @Override
    public String getResource(String json, String... paths) {
        try {
            org.json.JSONObject jsonValue = org.json.XML.toJSONObject(json);
            for (String path : paths)
                jsonValue = jsonValue.getJSONObject(path);
            return jsonValue.toString();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
