/*
 * Passes content-provider change notifications on to the sync-listener interface. start registers
 * this observer on ProviderUris.ISSUE_STATES_URI and its descendants, and stop unregisters it.
 * Each change notification in between is reported to the single listener as a finished sync.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;

import de.fentaro.unitedkiosk.common.util.ProviderUris;
import de.fentaro.unitedkiosk.commonlogic.service.SyncService;

public class ContentChangeObserver extends ContentObserver implements SyncService {

    private ContentResolver resolver;
    private SyncListener listener;

    public ContentChangeObserver(Context context) {
        // No Handler is passed, so onChange is not posted to a chosen looper thread.
        super(null);
        resolver = context.getContentResolver();
    }

    @Override
    public void start() {
        resolver.registerContentObserver(ProviderUris.ISSUE_STATES_URI, true, this);
    }

    @Override
    public void stop() {
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void addSyncListener(SyncListener listener) {
        // Only one listener is kept, and a later call replaces the earlier one.
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        if(listener != null) {
            listener.onSyncFinished();
        }
    }
}
