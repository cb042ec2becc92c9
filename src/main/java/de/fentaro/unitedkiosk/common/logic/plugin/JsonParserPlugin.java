package de.fentaro.unitedkiosk.common.logic.plugin;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.commonlogic.entity.AdditionalItems;
import de.fentaro.unitedkiosk.commonlogic.entity.ContentUrl;
import de.fentaro.unitedkiosk.commonlogic.entity.LibraryByEmailResult;
import de.fentaro.unitedkiosk.commonlogic.service.LibraryApi;

import org.b.a_2;
import org.b.b_2;
import org.b.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses library responses with the JSON classes c and a_2 and maps entries through Gson.
 */
public class JsonParserPlugin implements LibraryApi {

    private final Gson gson;

    public JsonParserPlugin() {
        gson = new Gson();
    }

    @Override
    public List<AdditionalItems> getAdditionalItems(String message) {
        try {
            // Null or unparsable input gives an empty list.
            if (message == null) return new ArrayList<>();
            c json = new c(message);
            return parseFamilyTitles(json);
        } catch (b_2 e) { }

        return new ArrayList<>();
    }

    @Override
    public LibraryByEmailResult getLibraryByEmail(String message) {
        // Gson returns null for null or empty input.
        return gson.fromJson(message, LibraryByEmailResult.class);
    }

    @Override
    public <T> List<T> fetchList(Object response, Class<T> target) {
        List<T> values = new ArrayList<>();
        try {
            if (response instanceof String) {
                // Only a leading bracket selects array parsing; leading whitespace takes the
                // object branch.
                if (((String) response).startsWith("[")) {
                    a_2 arr = new a_2((String) response);
                    response = arr;
                } else {
                    c obj = new c((String) response);
                    response = obj;
                }
            }
            if (response instanceof c) {
                values.add(gson.fromJson(response.toString(), target));
            } else if (response instanceof a_2) {
                a_2 returnArr = (a_2) response;
                int count = returnArr.a();
                for (int i = 0; i < count; i++) {
                    String element = returnArr.b(i).toString();
                    T value = gson.fromJson(element, target);
                    values.add(value);
                }
            }
        } catch (b_2 ex) { }
        return values;
    }

    private List<AdditionalItems> parseFamilyTitles(c json) throws b_2 {
        List<AdditionalItems> result = new ArrayList<>();

        if (json.i("familytitles")) {
            c familyTitles = json.f("familytitles");
            // contentUrl may hold an array or a single object; both forms are handled.
            Object urls = familyTitles.a("contentUrl");

            if (urls instanceof a_2) {
                a_2 arr = (a_2) urls;
                for (int i = 0; i < arr.a(); i++) {
                    c view = arr.b(i);
                    AdditionalItems item = parseAdditionalItem(view);
                    if (item != null) {
                        result.add(item);
                    }
                }
            } else if (urls instanceof c) {
                c view = (c) urls;
                AdditionalItems item = parseAdditionalItem(view);
                if (item != null) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    private AdditionalItems parseAdditionalItem(c view) throws b_2 {
        int ebiNr = view.d("ebinr");
        String title = view.h("title");

        List<ContentUrl> pubUrls = new ArrayList<>();

        // A title without an issues entry is dropped as null.
        if (view.i("issues")) {
            c issues = view.f("issues");
            Object urls = issues.a("contentUrl");
            if (urls instanceof a_2) {
                a_2 arr = (a_2) urls;
                for (int j = 0; j < arr.a(); j++) {
                    c el = arr.b(j);
                    ContentUrl item = gson.fromJson(el.toString(), ContentUrl.class);
                    item.setEbiNr(ebiNr);
                    // Every issue URL here is marked as a special issue and stamped with the
                    // title's ebiNr.
                    item.setSpecialIssue(true);
                    pubUrls.add(item);
                }
            } else if (urls instanceof c) {
                c el = (c) urls;
                ContentUrl item = gson.fromJson(el.toString(), ContentUrl.class);
                item.setEbiNr(ebiNr);
                item.setSpecialIssue(true);
                pubUrls.add(item);
            }

            return new AdditionalItems(String.valueOf(ebiNr), title, pubUrls);
        }
        return null;
    }
}
