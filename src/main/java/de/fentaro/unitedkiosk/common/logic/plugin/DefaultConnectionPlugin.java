/*
 * Reports network connectivity. isConnected asks ConnectivityManager for the active network. As a
 * BroadcastReceiver, the class answers CONNECTIVITY_ACTION broadcasts by passing the current state
 * to every registered listener. The listeners live in a synchronized list shared by add/remove
 * callers and the receive path.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;

public class DefaultConnectionPlugin extends BroadcastReceiver implements ConnectionChecker {

    private ConnectivityManager connectivityManager;
    private final List<ConnectionListener> listeners = Collections.synchronizedList(new ArrayList<ConnectionListener>());

    public DefaultConnectionPlugin(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false, and a network that is still connecting already counts as
        // connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void addListener(ConnectionListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener is notified once per broadcast.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Falls back to the receiving Context when the constructor's lookup returned null.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // Any other action is ignored.
        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Computed once, so all listeners see the same value.
            boolean connection = isConnected();
            // A synchronized list must be locked by hand while it is iterated. Holding the lock
            // makes add and remove calls from other threads wait until every listener has been
            // called.
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onConnectionChanged(connection);
                }
            }
        }
    }
}
