/*
 * Collects one tracking event as a single JSON object. Each add method writes a key into the
 * shared data object and returns the same tracker, so calls chain. Product events build up in an
 * ec_Event array, while billing and target entries are positional arrays. getData hands the live
 * object itself to package code, not a copy. Checked JSON exceptions are rethrown unchecked, so
 * callers need no try blocks.
 */
package de.evtelin.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
	protected final JSONObject data = new JSONObject();

	/**
	 * Writing a name that is already present replaces its earlier value.
	 */
	public EventTracker addParam(String name, String contents) {
		try {
			data.put(name, contents);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	public EventTracker addArray(String name, JSONArray contents) {
		try {
			data.put(name, contents);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	public EventTracker addContent(String contents) {
		return addParam("content", contents);
	}

	public EventTracker addSource(String contents) {
		return addParam("source", contents);
	}

	public EventTracker addDownload(String contents) {
		return addParam("download", contents);
	}

	/**
	 * The array order is product id, product name, built path, then value, so the value comes last
	 * although it is the third parameter.
	 */
	public EventTracker addBilling(String productId, String productName, Double value, String salesChannel, String folder, String campaign) {
		JSONArray array = new JSONArray();
		array.put(productId);
		array.put(productName);
		array.put(buildPath(salesChannel, folder, campaign));
		array.put(value);
		return addArray("billing", array);
	}

	/**
	 * Channel web, folder books and campaign spring give web/b/bo/spring/books. A folder of two
	 * characters or fewer skips the prefix segment but is still appended at the end, and all-null
	 * input gives the text NULL.
	 */
	private static String buildPath(String salesChannel, String folder, String campaign) {
		StringBuilder sb = new StringBuilder();
		if (salesChannel != null) {
			sb.append(salesChannel);
			sb .append("/");
		}
		if (folder != null && folder.length()>2 ) {
			sb .append(folder.charAt(0));
			sb .append("/");
			sb .append(folder.substring(0,2));
			sb .append("/");
		}
		if (campaign != null) {
			sb .append(campaign);
			sb .append("/");
		}
		if (folder != null) {
			sb.append(folder);
		}
		if (sb.length()==0)
			return "NULL";
		else
			return sb.toString();
	}

	/**
	 * Adds monitoring of a conversion with parameters
	 * @param target		is the conversion name
	 * @param orderValue 	is the value of the conversion
	 * @param mode 			is the mode of tracking for this conversion
	 */
	public EventTracker addTarget(String orderId, String target, double orderValue, TrackingMode mode) {
		try {
			JSONArray array = new JSONArray();
			array.put(orderId);
			array.put(target);
			array.put(orderValue);
			// The mode must be non-null, since its one-letter code is what gets sent; a NaN or
			// infinite orderValue makes the array put throw.
			array.put(mode.code);
			return addArray("Target", array);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * sets the orderprocess
	 */
	public EventTracker addOrderProcess(String contents) {
		return addParam("orderProcess", contents);
	}
	/**
	 * sets the siteid
	 */
	public EventTracker addSiteId(String siteId) {
		return addParam("siteid", siteId);
	}

	public EventTracker addCartAdd(ProductInfo i) {
		return addEcEvent(i, "c_add");
	}

	public EventTracker addPurchase(ProductInfo i) {
		return addEcEvent(i, "buy");
	}

	public EventTracker addProductView(ProductInfo i) {
		return addEcEvent(i, "view");
	}

	public EventTracker addEcEvent(ProductInfo i, String type) {
		try {
			JSONObject child = new JSONObject();
			child.put("type", type);
			i.writeTo(child);
			// The array is created on the first product event and reused after that, so repeated
			// calls append events in call order.
			JSONArray events = data.optJSONArray("ec_Event");
			if (events == null) {
				events = new JSONArray();
				data.put("ec_Event", events);
			}
			events.put(child);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	JSONObject getData() {
		return data;
	}
}
