package de.fentaro.unitedkiosk.commonlogic.callbacks;

/**
 * The three callback types have the same shape except ToggleCallback, which reports a boolean
 * result.
 */
public interface StoreCallbacks {
    interface ProcessCallback {
        void onSuccess();
        void onError();
    }

    interface TransferCallback {
        void onSuccess();
        void onError();
    }

    interface ToggleCallback {
        /**
         * status is only meaningful on this path; onError gives no status.
         */
        void onResult(boolean status);
        void onError();
    }

    void checkAccess(String registrationInfo, ToggleCallback checkAccessInterface);
    /**
     * The same registrationInfo string is used for both the access check and the upload.
     */
    void uploadData(String registrationInfo, byte[] data, TransferCallback uploadInterface);

    void requestNewPassword(String email, ProcessCallback processCallback);
}
