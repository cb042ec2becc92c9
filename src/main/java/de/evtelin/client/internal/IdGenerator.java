/*
 * Makes 24-byte ids, an 8-byte millisecond timestamp followed by 16 random bytes, written as 32
 * URL-safe Base64 characters without padding or line breaks.
 */
package de.evtelin.client.internal;

import android.util.Base64;

import java.util.Random;

public class IdGenerator {
	private static final Random random = new Random();

	public static String generateId() {
		final byte[] time = currentTimeBytes();
		final byte[] rand = new byte[16];
		random.nextBytes(rand);

		final byte[] id = new byte[8+rand.length];
		System.arraycopy(time, 0, id, 0, 8);
		System.arraycopy(rand, 0, id, 8, 16);
		return Base64.encodeToString(id, Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE);
	}

	private static byte[] currentTimeBytes() {
		final long time = System.currentTimeMillis();
		final byte[] buffer = new byte[8];
		for (int i=0; i<buffer.length; i++) {
			// Byte i takes bits 63-8i down to 56-8i, so the most significant byte comes first.
			buffer[i] = (byte) ((time>>(56-i*8))&0xff);
		}
		return buffer;
	}
}
