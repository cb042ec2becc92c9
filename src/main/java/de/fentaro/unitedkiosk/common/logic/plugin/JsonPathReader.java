package de.fentaro.unitedkiosk.common.logic.plugin;

import android.util.Log;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.commonlogic.service.ResourceLookup;

public class JsonPathReader implements ResourceLookup {

    @Override
    public <T> T getResourceParsed(String jsonText, final ResourceParser<T> castProcessor, String... paths) {

        Object value = null;
        try {
            value = org.b.f.b(jsonText);
            int i = 0;
            // Descends only while the current value is a c; once a non-c value is reached, any
            // remaining paths are ignored.
            while (value instanceof org.b.c && i < paths.length) {
                value = ((org.b.c) value).a(paths[i]);
                i++;
            }
            // A path that yields null throws NullPointerException here, which the catch does not
            // handle.
            return castProcessor.parse(value.toString());
        } catch (org.b.b_2 e) {
            Log.w(JsonPathReader.class.getName(), e.getMessage());
            return null;
        }
    }

    @Override
    public <T> T getResourceAs(String jsonText, final Class<T> type, String... paths) {
        return getResourceParsed(jsonText, new ResourceParser<T>() {
            @Override
            public T parse(String text) {
                // A new Gson is created per parse to convert the located fragment to the requested
                // type.
                return new Gson().fromJson(text, type);
            }
        }, paths);
    }

    @Override
    public String getResource(String json, String... paths) {
        try {
            org.b.c jsonValue = org.b.f.b(json);
            for (String path : paths)
                jsonValue = jsonValue.f(path);
            return jsonValue.toString();
        } catch (org.b.b_2 e) {
            e.printStackTrace();
        }
        return null;
    }
}
