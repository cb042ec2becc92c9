package de.fentaro.unitedkiosk.commonlogic.callbacks;

/**
 * Empty marker interface.
 */
public interface Marker {
}
