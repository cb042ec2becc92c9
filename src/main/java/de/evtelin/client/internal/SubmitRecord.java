package de.evtelin.client.internal;

import org.b.b_2;
import org.b.c;

/**
 * A tracking event together with the time it was submitted.
 */
public class SubmitRecord {
	private final c json;
	private final long submitTime;

	public SubmitRecord(c json, long submitTime) {
		this.json = json;
		this.submitTime = submitTime;
	}

	public static SubmitRecord fromJson(c json) throws b_2 {
		// The submit time lives inside the stored JSON, so a record read back from the file keeps
		// its original time.
		final long submitTime = json.g("submit-time");
		return new SubmitRecord(json, submitTime);
	}

	/**
	 * For upload, the absolute time is swapped for the age in milliseconds at send time. toJson
	 * swaps it back for saving to disk. Both change the shared object in place.
	 */
	public c toJsonAt(long time) throws b_2 {
		json.r("submit-time");
		json.b("tdiff", time - submitTime);
		return json;
	}

	public c toJson() throws b_2 {
		json.r("tdiff");
		json.b("submit-time", submitTime);
		return json;
	}
}
