/*
 * Turns library web-service responses into entities. getAdditionalItems walks a "familytitles"
 * object by hand with org.json and hands each issue entry to Gson. fetchList accepts a raw string
 * or an already parsed JSON value and maps each object to the requested class. getLibraryByEmail
 * is a direct Gson mapping, and it is the only method here without a catch; the others turn JSON
 * errors into returned lists.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.commonlogic.entity.AdditionalItems;
import de.fentaro.unitedkiosk.commonlogic.entity.ContentUrl;
import de.fentaro.unitedkiosk.commonlogic.entity.LibraryByEmailResult;
import de.fentaro.unitedkiosk.commonlogic.service.LibraryApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses library responses with the JSON classes JSONObject and JSONArray and maps entries through Gson.
 */
public class JsonParserPlugin implements LibraryApi {

    private final Gson gson;

    public JsonParserPlugin() {
        gson = new Gson();
    }

    @Override
    public List<AdditionalItems> getAdditionalItems(String message) {
        try {
            // Null input yields an empty list.
            if (message == null) return new ArrayList<>();
            JSONObject json = new JSONObject(message);
            // Any JSONException from here on, including one from a single malformed entry,
            // discards everything parsed so far and returns an empty list.
            return parseFamilyTitles(json);
        } catch (JSONException e) { }

        return new ArrayList<>();
    }

    @Override
    public LibraryByEmailResult getLibraryByEmail(String message) {
        // Malformed JSON raises Gson's exception to the caller, and a null message gives null.
        return gson.fromJson(message, LibraryByEmailResult.class);
    }

    @Override
    public <T> List<T> fetchList(Object response, Class<T> target) {
        List<T> values = new ArrayList<>();
        try {
            if (response instanceof String) {
                // Only a string whose very first character is '[' is treated as an array; anything
                // else is parsed as an object.
                if (((String) response).startsWith("[")) {
                    JSONArray arr = new JSONArray((String) response);
                    response = arr;
                } else {
                    JSONObject obj = new JSONObject((String) response);
                    response = obj;
                }
            }
            // A single object becomes a one-element list, and a value of any other type, including
            // null, leaves the list empty.
            if (response instanceof JSONObject) {
                values.add(gson.fromJson(response.toString(), target));
            } else if (response instanceof JSONArray) {
                JSONArray returnArr = (JSONArray) response;
                int count = returnArr.length();
                for (int i = 0; i < count; i++) {
                    // Each element must be an object. For example, if element 2 of 4 is a number,
                    // getJSONObject throws and the returned list holds only elements 0 and 1.
                    String element = returnArr.getJSONObject(i).toString();
                    T value = gson.fromJson(element, target);
                    values.add(value);
                }
            }
        } catch (JSONException ex) { }
        return values;
    }

    /**
     * Expects {"familytitles": {"contentUrl": ...}}, where contentUrl may be an array of entries
     * or one entry object; both cases go through parseAdditionalItem. Without "familytitles" the
     * list is empty, while a missing "contentUrl" throws.
     */
    private List<AdditionalItems> parseFamilyTitles(JSONObject json) throws JSONException {
        List<AdditionalItems> result = new ArrayList<>();

        if (json.has("familytitles")) {
            JSONObject familyTitles = json.getJSONObject("familytitles");
            Object urls = familyTitles.get("contentUrl");

            if (urls instanceof JSONArray) {
                JSONArray arr = (JSONArray) urls;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject view = arr.getJSONObject(i);
                    AdditionalItems item = parseAdditionalItem(view);
                    // Entries without "issues" come back null and are left out.
                    if (item != null) {
                        result.add(item);
                    }
                }
            } else if (urls instanceof JSONObject) {
                JSONObject view = (JSONObject) urls;
                AdditionalItems item = parseAdditionalItem(view);
                if (item != null) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    private AdditionalItems parseAdditionalItem(JSONObject view) throws JSONException {
        // Both "ebinr" and "title" are required, and a missing one throws JSONException, which
        // aborts the whole parse.
        int ebiNr = view.getInt("ebinr");
        String title = view.getString("title");

        List<ContentUrl> pubUrls = new ArrayList<>();

        // Every URL under "issues" is stamped with this entry's number and marked as a special
        // issue; these fields are set after the Gson mapping.
        if (view.has("issues")) {
            JSONObject issues = view.getJSONObject("issues");
            Object urls = issues.get("contentUrl");
            if (urls instanceof JSONArray) {
                JSONArray arr = (JSONArray) urls;
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject el = arr.getJSONObject(j);
                    ContentUrl item = gson.fromJson(el.toString(), ContentUrl.class);
                    item.setEbiNr(ebiNr);
                    item.setSpecialIssue(true);
                    pubUrls.add(item);
                }
            } else if (urls instanceof JSONObject) {
                JSONObject el = (JSONObject) urls;
                ContentUrl item = gson.fromJson(el.toString(), ContentUrl.class);
                item.setEbiNr(ebiNr);
                item.setSpecialIssue(true);
                pubUrls.add(item);
            }

            // A "contentUrl" that is neither an array nor an object still yields an item, with no
            // URLs. The number is stored here as a string.
            return new AdditionalItems(String.valueOf(ebiNr), title, pubUrls);
        }
        return null;
    }
}
