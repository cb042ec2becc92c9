/*
 * Both conversions edit and return the record's own JSON object, so it carries either a relative
 * tdiff for sending or an absolute submit-time for the file, never both.
 */
package de.evtelin.client.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracking event together with the time it was submitted.
 */
public class SubmitRecord {
	private final JSONObject json;
	private final long submitTime;

	public SubmitRecord(JSONObject json, long submitTime) {
		this.json = json;
		this.submitTime = submitTime;
	}

	public static SubmitRecord fromJson(JSONObject json) throws JSONException {
		final long submitTime = json.getLong("submit-time");
		return new SubmitRecord(json, submitTime);
	}

	public JSONObject toJsonAt(long time) throws JSONException {
		json.remove("submit-time");
		// Submitted at 1000 and sent at 4500 gives a tdiff of 3500 milliseconds.
		json.put("tdiff", time - submitTime);
		return json;
	}

	public JSONObject toJson() throws JSONException {
		json.remove("tdiff");
		json.put("submit-time", submitTime);
		return json;
	}
}
