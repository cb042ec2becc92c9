/*
 * Requests a pincode for an email address and checks it, both answering through onResult or
 * onError of EmailResultCallback.
 */
package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.entity.MessageResultEmail;

public interface EmailCallbacks {
    interface EmailResultCallback {
        void onResult(MessageResultEmail result);
        void onError();
    }

    void requestPincode(String email, EmailResultCallback emailRelay);

    void checkPincode(String email, String pincode, EmailResultCallback mailCallback);
}
