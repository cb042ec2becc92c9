// Stand-in for the reader of the UnitedKiosk library/reader app de.unitedkiosk.bibliothek, another
// program that can't be had here: it receives the kiosk app's ACTION_START_PDF_READER broadcast and,
// instead of showing the PDF, records what it was asked to open (the file URI and the issue's
// IssueReaderData as JSON), newest last.
package de.unitedkiosk.bibliothek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderReceiver extends BroadcastReceiver {

    public static final String ACTION_START_PDF_READER = "de.fentaro.unitedkiosk.common.ACTION_START_PDF_READER";

    /** One entry per request: {fileUri, issueReaderDataJson}. */
    public final List<String[]> opened = new CopyOnWriteArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_START_PDF_READER.equals(intent.getAction())) {
            opened.add(new String[] {intent.getStringExtra("fileUri"), intent.getStringExtra("issueReaderDataJson")});
        }
    }
}
