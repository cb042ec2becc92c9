package de.fentaro.unitedkiosk.commonlogic.service;

/**
 * Reports a category and action event.
 */
public interface EventReporter {
    void report(String category, String action);
}
