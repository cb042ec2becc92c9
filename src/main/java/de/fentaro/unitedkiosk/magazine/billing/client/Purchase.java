package de.fentaro.unitedkiosk.magazine.billing.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it (in-app item or subscription).
 *
 * The purchase state follows the Play Billing Library convention that callers rely on:
 * {@link #PURCHASED} (1) means purchased. The store's raw purchase data uses 0 for purchased, so
 * the raw value is translated here.
 */
public class Purchase {

	public static final int UNSPECIFIED_STATE = 0;
	public static final int PURCHASED = 1;

	String itemType;  // "inapp" or "subs"
	String orderId;
	String sku;
	int purchaseState;
	String token;
	String originalJson;
	String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(originalJson);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		// raw store state: 0 purchased, 1 cancelled, 2 refunded
		purchaseState = o.optInt("purchaseState", 0) == 0 ? PURCHASED : UNSPECIFIED_STATE;
		// "token" is preferred and "purchaseToken" is the fallback; optString yields an empty
		// string when neither is present.
		token = o.optString("token", o.optString("purchaseToken"));
		this.signature = signature;
	}

	/** "inapp" or "subs". */
	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	/** {@link #PURCHASED} (1) for a purchased item. */
	public int getPurchaseState() {
		return purchaseState;
	}

	/** The purchase token; the backend verifies the purchase with it. */
	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
