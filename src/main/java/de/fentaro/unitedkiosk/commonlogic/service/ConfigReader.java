/*
 * Looks up configuration values by name, either as a String or an int.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface ConfigReader {
    String readString(String name);
    int readInt(String name);
}
