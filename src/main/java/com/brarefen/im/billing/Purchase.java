package com.brarefen.im.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it (its purchase data JSON).
 */
public class Purchase {

	private final String mOriginalJson;
	private final String mOrderId;
	private final String mSku;
	private final String mToken;

	Purchase(String json_purchase_info) throws JSONException {
		JSONObject o = new JSONObject(json_purchase_info);

		mOriginalJson = json_purchase_info;
		mOrderId = o.optString("orderId");
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	/**
	 * What the server checks (Galleries.performGalleryBuyVerification) and what consuming names.
	 */
	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo: " + mOriginalJson;
	}
}
