/*
 * Sends requests to an endpoint, optionally with a payload and a JSON or XML format, and answers
 * through RequestCallback with either onFailure or the response text.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface RemoteClient {

    enum ResponseFormat {
        JSON, XML
    }

    void requestWithFormat(String endpoint, String payload, ResponseFormat format, RequestCallback callback);
    void request(String endpoint, RequestCallback callback);

    interface RequestCallback {
        void onFailure();
        void onResponseText(String content);
    }
}
