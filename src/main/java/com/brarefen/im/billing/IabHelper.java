package com.brarefen.im.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of in-app billing: it finds the store's billing service, checks that in-app
 * items are sold, runs the purchase screen, lists owned items and prices, and consumes purchases.
 *
 * This host has no billing service: setup reports "billing unavailable" and nothing is ever
 * bought. Only a test may install a service (setBillingServiceForTests).
 *
 * Purchases are not checked against the public key on the device: the app's server verifies each
 * purchase token (Galleries.performGalleryBuyVerification) before anything is consumed.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// Response codes of the store's billing API
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	// The helper's own codes
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	// Extras of the purchase screen's result
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		/**
		 * info is null unless the purchase succeeded.
		 */
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The store's billing service, as far as this helper uses it.
	 */
	interface BillingService {
		/**
		 * BILLING_RESPONSE_RESULT_OK when the store sells in-app items to the package.
		 */
		int isBillingSupported(String package_name);

		/**
		 * The store's purchase screen for sku, or null when the item cannot be bought. The screen
		 * ends with RESULT_OK and the extras RESPONSE_CODE and INAPP_PURCHASE_DATA (the purchase's
		 * JSON: orderId, productId, purchaseToken), or with RESULT_CANCELED.
		 */
		Intent getBuyIntent(String package_name, String sku, String developer_payload);

		/**
		 * A response code.
		 */
		int consumePurchase(String package_name, String purchase_token);

		/**
		 * Purchase JSON of every owned item not consumed yet.
		 */
		List<String> getPurchases(String package_name);

		/**
		 * Details JSON (productId, price, price_currency_code, price_amount_micros) of those of the
		 * skus the store lists.
		 */
		List<String> getSkuDetails(String package_name, List<String> skus);
	}

	/**
	 * The only way a billing service reaches the helper on this host.
	 */
	private static volatile BillingService sTestService;

	/**
	 * Tests only: the service that helpers set up from now on find (null: none, as on this host).
	 */
	static void setBillingServiceForTests(BillingService service) {
		sTestService = service;
	}

	private final Context mContext;
	private boolean mDebugLog;
	private volatile boolean mDisposed;
	private volatile BillingService mService;

	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * base64PublicKey is the store's key for the app; see the class comment on verification.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String message) {
		if (mDebugLog && LOG.isLogEnabled()) LOG.DO(TAG, message);
	}

	/**
	 * Looks for the billing service and asks whether in-app items are sold; the listener hears
	 * the outcome later, on the UI thread. Nothing is reported once the helper is disposed.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");

		final BillingService service = sTestService;

		MT.post(new MTTask() {
			@Override
			public void execute() {
				if (mDisposed) {
					return;
				}

				IabResult result;

				if (service == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				} else {
					int response = service.isBillingSupported(mContext.getPackageName());

					if (response == BILLING_RESPONSE_RESULT_OK) {
						mService = service;
						result = new IabResult(response, "Setup successful.");
					} else {
						result = new IabResult(response, "Error checking for billing support.");
					}
				}

				logDebug("Setup finished: " + result);

				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
		mService = null;
		mPurchaseListener = null;
	}

	private BillingService connectedService() throws IabServiceDisconnectedException {
		BillingService service = mService;

		if (service == null) {
			throw new IabServiceDisconnectedException();
		}
		return service;
	}

	/**
	 * Opens the store's purchase screen; its result must be handed to handleActivityResult, which
	 * reports to the listener. Failures to open it are reported at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws IabServiceDisconnectedException {
		BillingService service = connectedService();

		logDebug("Constructing buy intent for " + sku);
		Intent buy_intent = service.getBuyIntent(mContext.getPackageName(), sku, extraData);

		if (buy_intent == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item " + sku), null);
			return;
		}

		mRequestCode = requestCode;
		mPurchaseListener = listener;

		try {
			act.startActivityForResult(buy_intent, requestCode);
		} catch (ActivityNotFoundException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * true when the result belongs to the purchase flow under way; its listener has been told.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) throws IabServiceDisconnectedException {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}

		connectedService();

		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// A missing response code means OK.
		final int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		final String purchase_data = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);

		logDebug("Purchase result: " + resultCode + ", response " + response + ", data " + purchase_data);

		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase = null;

			try {
				if (purchase_data != null) {
					purchase = new Purchase(purchase_data);
				}
			} catch (JSONException e) {
				if (LOG.isLogEnabled()) LOG.DO(TAG, "Failed to parse purchase data", e);
			}

			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data in IAB result"), null);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Blocks on the service: not on the UI thread. Throws when the store refuses.
	 */
	public void consume(Purchase purchase) throws IabServiceDisconnectedException {
		BillingService service = connectedService();

		logDebug("Consuming sku " + purchase.getSku());
		int response = service.consumePurchase(mContext.getPackageName(), purchase.getToken());

		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IllegalStateException(new IabResult(response, "Error consuming sku " + purchase.getSku()).toString());
		}
	}

	/**
	 * Consumes off the UI thread; the listener hears the outcome on the UI thread unless the
	 * helper has been disposed by then.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabServiceDisconnectedException {
		final BillingService service = connectedService();

		MT.post(MT.QUEUE_MISC_WORKLINE, new MTTask() {
			@Override
			public void execute() {
				int response = service.consumePurchase(mContext.getPackageName(), purchase.getToken());

				final IabResult result = response == BILLING_RESPONSE_RESULT_OK ?
						new IabResult(response, "Successful consume of sku " + purchase.getSku()) :
						new IabResult(response, "Error consuming sku " + purchase.getSku());

				MT.post(new MTTask() {
					@Override
					public void execute() {
						if (!mDisposed && listener != null) {
							listener.onConsumeFinished(purchase, result);
						}
					}
				});
			}
		});
	}

	/**
	 * The owned, not yet consumed items. Prices are not part of it here (querySkuDetails reads
	 * them), so querySkuDetails and moreSkus change nothing. Blocks on the service.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabServiceDisconnectedException, JSONException {
		BillingService service = connectedService();
		Inventory inventory = new Inventory();

		for (String json : service.getPurchases(mContext.getPackageName())) {
			inventory.addPurchase(new Purchase(json));
		}
		return inventory;
	}

	/**
	 * Store listings of those of the skus the store sells. Blocks on the service.
	 */
	public List<SkuDetails> querySkuDetails(List<String> skus) throws IabServiceDisconnectedException, JSONException {
		BillingService service = connectedService();
		List<SkuDetails> details = new ArrayList<SkuDetails>();

		for (String json : service.getSkuDetails(mContext.getPackageName(), skus)) {
			details.add(new SkuDetails(json));
		}
		return details;
	}
}
