package com.brarefen.im.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one item (its details JSON): the formatted price, and the amount and currency
 * behind it.
 */
public class SkuDetails {

	private final String mSku;
	private final String mPrice;
	private final String mPriceCurrencyCode;
	private final float mPriceAsFloat;

	SkuDetails(String json_sku_details) throws JSONException {
		JSONObject o = new JSONObject(json_sku_details);

		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
		// The store gives the amount in millionths of the currency unit.
		mPriceAsFloat = o.optLong("price_amount_micros") / 1000000f;
	}

	public String getSku() {
		return mSku;
	}

	/**
	 * Formatted for display, with the currency sign.
	 */
	public String getPrice() {
		return mPrice;
	}

	/**
	 * ISO 4217 code, "" when the store gives none.
	 */
	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public float getPriceAsFloat() {
		return mPriceAsFloat;
	}
}
