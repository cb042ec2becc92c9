/*
 * Holds one product's details for an e-commerce event and writes them into the event's child JSON
 * object; the setters chain, and writeTo is the only way the values leave.
 */
package de.evtelin.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProductInfo {
	private String pid = null;
	private String name = null;
	private String sku = null;
	private String group = null;
	private List<String> variants = new ArrayList<String>();
	private double price = 0;
	private int count = 0;

	public ProductInfo setPrice(double price) {
		this.price = price;
		return this;
	}

	public ProductInfo setGroup(String group) {
		this.group = group;
		return this;
	}

	public ProductInfo setName(String name) {
		this.name = name;
		return this;
	}

	public ProductInfo setCount(int count) {
		this.count = count;
		return this;
	}

	public ProductInfo setSku(String sku) {
		this.sku = sku;
		return this;
	}

	public ProductInfo setVariants(List<String> variants) {
		this.variants = variants;
		return this;
	}

	void writeTo(JSONObject json) throws JSONException {
		putIfPresent(json, "pid", pid);
		putIfPresent(json, "name", name);
		putIfPresent(json, "sku", sku);
		// Price and count are always written, as 0 when never set, while the text fields appear
		// only when non-null.
		json.put("price", price);
		putIfPresent(json, "group", group);
		json.put("count", count);
		if (variants != null) {
			for (int i=0; i<variants.size(); i++) {
				String s = variants.get(i);
				if (s != null)
					json.put("var"+Integer.toString(i+1), s);
			}
		}
	}

	private void putIfPresent(JSONObject json, String key, String text) throws JSONException {
		if (text != null) {
			json.put(key, text);
		}
	}
}
