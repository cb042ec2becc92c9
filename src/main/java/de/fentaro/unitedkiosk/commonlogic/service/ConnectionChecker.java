/*
 * Reports the current connection state and passes a boolean to registered listeners when it
 * changes.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface ConnectionChecker {
    boolean isConnected();
    void addListener(ConnectionListener listener);
    void removeListener(ConnectionListener listener);

    interface ConnectionListener {
        void onConnectionChanged(boolean connected);
    }
}
