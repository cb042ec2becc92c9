// Stand-in for the issue search screen (action de.unitedkiosk.SEARCH) of the UnitedKiosk
// library/reader app de.unitedkiosk.bibliothek, another program that can't be had here: a plain
// screen that only says it is the library's search; the search itself is not rebuilt.
package de.unitedkiosk.bibliothek;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SearchActivity extends Activity {

    public static final String ACTION_SEARCH = "de.unitedkiosk.SEARCH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Bibliothek: Suche");
        setContentView(text);
    }
}
