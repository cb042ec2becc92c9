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

    void checkCustomerExists(String email, ToggleCallback callback);
    /**
     * The same email is used for both the customer check and the login.
     */
    void login(String email, byte[] password, TransferCallback callback);

    void requestNewPassword(String email, ProcessCallback processCallback);
}
