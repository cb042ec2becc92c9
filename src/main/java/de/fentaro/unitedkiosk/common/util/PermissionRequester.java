/*
 * Requests runtime permissions and reports the result to one callback, whether or not a system
 * dialog was needed. Subclasses supply the Activity, and that Activity's permission result must be
 * passed to handlePermissionResult with its request code. Each request that needs the system gets
 * the next code from nextRequestCode, under which the already-granted set and the callback wait
 * until the answer arrives.
 */
package de.fentaro.unitedkiosk.common.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public abstract class PermissionRequester {

    public interface PermissionCallback {

        void onPermissionsResult(Set<String> permissionsGranted, Set<String> permissionsDenied);
    }

    private int nextRequestCode = 0;
    private SparseArray<Set<String>> pendingGranted = new SparseArray<>();
    private SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();

    protected abstract Activity getActivity();

    protected void sendPermissionRequest(int requestCode, @NonNull String[] permissions) {
        ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
    }

    /**
     * Only permissions not yet granted go to the system. If CAMERA is granted and LOCATION is not,
     * code 0 stores {CAMERA}, and a denied LOCATION later reports ({CAMERA}, {LOCATION}). With no
     * permissions, or all of them granted, the callback runs at once.
     */
    public final void requestPermissions(PermissionCallback callback, String... permissions) {
        Set<String> alreadyGranted = new HashSet<>();
        Set<String> denied = new HashSet<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                alreadyGranted.add(permission);
            } else {
                denied.add(permission);
            }
        }

        if (denied.isEmpty()) {
            // short-cut: all permissions already granted
            callback.onPermissionsResult(alreadyGranted, denied);
        } else {
            pendingGranted.put(nextRequestCode, alreadyGranted);
            pendingCallbacks.put(nextRequestCode, callback);

            sendPermissionRequest(nextRequestCode, denied.toArray(new String[denied.size()]));

            // Advanced only for requests sent to the system, so every pending request keeps a
            // distinct code.
            nextRequestCode++;
        }
    }

    public final void handlePermissionResult(int requestCode, @NonNull String[] permissions,
                                       @NonNull int[] grantResults) {
        Set<String> granted = pendingGranted.get(requestCode);
        Set<String> denied = new HashSet<>();

        // An unknown or already answered code finds no callback, so nothing is changed or called.
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Added to the set stored with the request, so the callback gets earlier and
                    // newly granted permissions together.
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                }
            }

            pendingGranted.remove(requestCode);
            pendingCallbacks.remove(requestCode);

            callback.onPermissionsResult(granted, denied);
        }
        // else: request code does not match
    }
}
