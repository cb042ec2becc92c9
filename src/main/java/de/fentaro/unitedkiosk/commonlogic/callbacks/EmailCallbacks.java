package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.entity.MessageResultEmail;

/**
 * Both sends report through the same callback type, so one handler can serve either call.
 */
public interface EmailCallbacks {
    interface EmailResultCallback {
        void onResult(MessageResultEmail result);
        void onError();
    }

    void sendEmail(String info, EmailResultCallback emailRelay);

    /**
     * Despite the name, the parameters are an owner id and a body; no subject is passed.
     */
    void sendEmailWithSubject(String ownerId, String body, EmailResultCallback mailCallback);
}
