package de.fentaro.unitedkiosk.commonlogic.service;

import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;

/**
 * Receives callbacks for the stages of one content operation, from start to complete or cancel.
 */
public interface ContentListener {
    void onStart();
    void onProgress(long index);
    void onError(String title);
    void onSuccess(String title, String key);
    void onTitleReady(String title, String key, String note, TitleInfo info);
    void onComplete();
    void onWarning(String message);
    void onPairUpdate(String key, String value);
    void onCancel();
}
