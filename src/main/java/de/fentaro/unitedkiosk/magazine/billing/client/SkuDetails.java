package de.fentaro.unitedkiosk.magazine.billing.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product (in-app item or subscription), read from the store's JSON.
 */
public class SkuDetails {

	String itemType;
	String sku;
	String price;
	String priceCurrency;
	String json;

	/**
	 * The item type is kept as given and not checked against the JSON.
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		this.json = jsonSkuDetails;
		JSONObject o = new JSONObject(json);
		// A missing field reads as an empty string; only JSON that does not parse makes the
		// constructor throw.
		sku = o.optString("productId");
		// the price as the store shows it, e.g. "4,99 €"
		price = o.optString("price");
		// ISO 4217 currency code, e.g. "EUR"
		priceCurrency = o.optString("price_currency_code");
	}

	public String getSku() {
		return sku;
	}

	/** The localised, formatted price. */
	public String getPrice() {
		return price;
	}

	/** The currency code of the price. */
	public String getPriceCurrency() {
		return priceCurrency;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
