/*
 * Holds one constant switch, ENABLED, fixed at false.
 */
package de.fentaro.unitedkiosk.magazine;

public final class MagazineFlags {
	public static final Boolean ENABLED = false;
}
