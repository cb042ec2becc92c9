package de.fentaro.unitedkiosk.magazine.billing.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an inventory query: the owned purchases and the details of the queried products.
 */
public class Inventory {

	/**
	 * Keyed by product id; a second entry with the same id replaces the first.
	 */
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** The details of a product, or null for a product the store does not know. */
	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	/** All owned purchases, of both types; never null. */
	public List<Purchase> getAllPurchases() {
		// A new list each call, so callers may change it without touching the map.
		return new ArrayList<Purchase>(purchaseMap.values());
	}

	void addSkuDetails(SkuDetails d) {
		skuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		purchaseMap.put(p.getSku(), p);
	}
}
