package de.fentaro.unitedkiosk.commonlogic.service;

import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;

/**
 * Reports the app's usage events (start, resume, screens, events, downloads, orders) to the analytics service.
 */
public interface ContentListener {
    void trackStart();
    void trackResidenceTime(long seconds);
    void trackScreenView(String screenName);
    void trackEvent(String category, String action);
    void trackOrder(String orderType, String orderNumber, String sku, TitleInfo info);
    void trackResume();
    void trackScreenExit(String screenName);
    void trackDownload(String category, String name);
    void flush();
}
