package de.fentaro.unitedkiosk.commonlogic.service;

/**
 * Opens the store page of an app.
 */
public interface EventReporter {
    void openStorePage(String storeName, String packageName);
}
