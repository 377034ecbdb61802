package com.brarefen.im.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import com.brarefen.im.R;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.StickersManagerActivity;

/**
 * Job 52, a paid pack: with a store on the device (the test's own billing service) the pack has a
 * price and its purchase screen says "paid", but the purchase check stays with the server, which
 * can verify no payment here: the pack stays locked and the purchase is not consumed.
 */
public class PaidStickersTest extends AppTestCase {
	private static final String STARS = "com_brarefen_im_stickers_3";

	@After
	public void noStore() {
		IabHelper.setBillingServiceForTests(null);
	}

	@Test
	public void storeSaysPaidServerRefuses() throws Exception {
		final List<String> consumed = new ArrayList<String>();
		IabHelper.setBillingServiceForTests(new IabHelper.BillingService() {
			@Override
			public int isBillingSupported(String package_name) {
				return IabHelper.BILLING_RESPONSE_RESULT_OK;
			}

			@Override
			public Intent getBuyIntent(String package_name, String sku, String developer_payload) {
				return new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			}

			@Override
			public int consumePurchase(String package_name, String purchase_token) {
				consumed.add(purchase_token);
				return IabHelper.BILLING_RESPONSE_RESULT_OK;
			}

			@Override
			public List<String> getPurchases(String package_name) {
				return new ArrayList<String>();
			}

			@Override
			public List<String> getSkuDetails(String package_name, List<String> skus) {
				List<String> details = new ArrayList<String>();
				for (String sku : skus)
					details.add("{\"productId\":\"" + sku + "\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\",\"price_amount_micros\":990000}");
				return details;
			}
		});
		TestApp.registerAndLogIn("70000005211", "Ann", "Lee");
		StickersManagerActivity manager = TestApp.open(StickersManagerActivity.class);
		ViewPager pager = manager.findViewById(R.id.ft_stickers_pager);
		ListView store = (ListView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		TestApp.waitUntil("the price of Stars", () -> store.getChildCount() == 4 && "$0.99".equals(buy(store).getText().toString())
				&& buy(store).getVisibility() == View.VISIBLE);
		buy(store).performClick();

		Intent[] screen = new Intent[1];
		TestApp.waitUntil("the store's purchase screen", () -> {
			for (ShadowActivity.IntentForResult next; screen[0] == null && (next = shadowOf(manager).getNextStartedActivityForResult()) != null;)
				if (STARS.equals(next.intent.getStringExtra("sku")))
					screen[0] = next.intent;
			return screen[0] != null;
		});
		JSONObject purchase = new JSONObject().put("orderId", "GPA.0001").put("productId", STARS).put("purchaseToken", "token-of-stars");
		shadowOf(manager).receiveResult(screen[0], Activity.RESULT_OK, new Intent().putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, purchase.toString()));
		// the server is asked and refuses: nothing is consumed, Stars is not bought
		TestApp.waitUntil("the buy button replaced by the wait", () -> buy(store).getVisibility() == View.GONE);
		TestApp.settle(1500);
		assertTrue(consumed.toString(), consumed.isEmpty());
		assertEquals(View.GONE, row(store).findViewById(R.id.ft_bought_icon).getVisibility());
		assertEquals(View.GONE, buy(store).getVisibility());
	}

	private static View row(ListView store) {
		for (int i = 0; i < store.getChildCount(); i++)
			if ("Stars".equals(((TextView) store.getChildAt(i).findViewById(R.id.ft_title)).getText().toString()))
				return store.getChildAt(i);
		throw new AssertionError("no Stars");
	}

	private static Button buy(ListView store) {
		return row(store).findViewById(R.id.ft_btn_buy);
	}
}
