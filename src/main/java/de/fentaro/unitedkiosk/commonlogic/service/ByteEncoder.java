/*
 * Declares one operation that turns a byte array into a String.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface ByteEncoder {
    String encodeBytes(byte[] value);
}
