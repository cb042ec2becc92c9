/*
 * Looks up app resources by name in the app's own package through the Context given at
 * construction, returning a string resource's text or a drawable resource's identifier.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.Context;
import android.content.res.Resources;

import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;

public class AndroidResourceLookup implements ConfigReader {

    private Context context;

    public AndroidResourceLookup(Context context) {
        this.context = context;
    }

    @Override
    public String readString(String resourceName) {
        String packageName = context.getPackageName();
        int resourceId = context.getResources().getIdentifier(resourceName,
                "string", packageName);
        String result = null;
        // getIdentifier yields 0 for an unknown name, and getString(0) throws NotFoundException,
        // so a missing string ends as null.
        try {
            result = context.getString(resourceId);
        } catch (Resources.NotFoundException e) {}
        return result;
    }

    @Override
    public int readInt(String resourceName) {
        String packageName = context.getPackageName();
        // Returns the resource id rather than the drawable itself; an unknown name gives 0.
        return context.getResources().getIdentifier(resourceName,
                "drawable", packageName);
    }
}
