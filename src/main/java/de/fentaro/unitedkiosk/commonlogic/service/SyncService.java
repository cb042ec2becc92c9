/*
 * Starts and stops syncing and tells registered listeners when a sync finishes.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface SyncService {
    void start();
    void addSyncListener(SyncListener listener);
    void stop();

    interface SyncListener {
        void onSyncFinished();
    }
}
