/*
 * Handles in-app billing for sticker gallery purchases in a retained fragment with no view, found
 * or added under a fixed tag. onCreate creates the billing helper and starts its asynchronous
 * setup, and purchases and price requests are refused until setup reports success. A purchase runs
 * in stages: the flow's result comes back through onActivityResult into the helper, and a
 * successful purchase is marked unconsumed and reported as a payment. It is then passed to the
 * Galleries buy verification, and only after that succeeds is it consumed and the gallery recorded
 * as purchased. onDestroy disposes the helper and clears the setup flag.
 */
package com.brarefen.im.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.billing.IabHelper;
import com.brarefen.im.billing.IabResult;
import com.brarefen.im.billing.IabServiceDisconnectedException;
import com.brarefen.im.billing.Purchase;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.TimeUtils;

public class IabFragment extends Fragment {

    /**
     * Set only by a successful setup callback and cleared on dispose; it gates launchPurchaseFlow
     * and requestSkuPrice.
     */
    private boolean mIabSetupDone;
    private IabHelper mIabHelper;

    /**
     * Optional label added to the analytics event after verification; it stays null unless
     * setSourceInfo is called.
     */
    private String mSourceInfo;

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            if (LOG.isLogEnabled()) LOG.DO(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed, ignore
            if (mIabHelper != null)
            {
                if (result.isFailure())
                {
                    complain("Error purchasing: " + result);
                }
                else
                {
                    // Marked unconsumed first, so the SKU's state reflects a purchase still
                    // waiting for consumption; the consume listener later sets it to true.
                    Galleries.setGallerySkuConsumed(purchase.getSku(), false);
                    String orderId = purchase.getOrderId();
                    if (LOG.isLogEnabled())
                    {
                        LOG.DO(TAG, "OrderId: " + orderId
                               + "   Price: " + Galleries.getSkuPriceAsFloat(purchase.getSku())
                               + "   GalleryName: " + Galleries.getGalleryNameEn(Galleries.getGalleryIdFromSKU(purchase.getSku()))
                               + "   PriceCurrency: " + Galleries.mPriceCurrencyISOCode);
                    }
                    // Price, English gallery name and currency code all come from Galleries, keyed
                    // by this purchase's SKU.
                    float price = Galleries.getSkuPriceAsFloat(purchase.getSku());
                    String galleryName = Galleries.getGalleryNameEn(Galleries.getGalleryIdFromSKU(purchase.getSku()));
                    DevToDev.realPayment(orderId, price, galleryName, Galleries.mPriceCurrencyISOCode);

                    verifyDeveloperPayload(purchase);
                }
            }
        }
    };

    /**
     * Runs after consumeAsync. On success the gallery id is derived from the SKU and recorded as
     * purchased with the current UTC time divided by 1000, turning milliseconds into seconds, so
     * 123456 becomes 123.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (LOG.isLogEnabled()) LOG.DO(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess())
            {
                Galleries.setGallerySkuConsumed(purchase.getSku(), true);
                if (LOG.isLogEnabled()) LOG.DO(TAG, "Consumption successful. Provisioning.");
                try
                {
                    int galleryId = Galleries.getGalleryIdFromSKU(purchase.getSku());
                    long currentDate = TimeUtils.currentUTCNotAutoReset();
                    Galleries.onGalleryPurchased(galleryId, currentDate / 1000);
                }
                catch(IllegalArgumentException ex)
                {
                }
            }
            else
            {
                complain("Error while consuming: " + result);
            }
            if (LOG.isLogEnabled()) LOG.DO(TAG, "End consumption flow.");
        }
    };

    /**
     * Callbacks for the asynchronous setup result. Only one listener is held, and each
     * setIabSetupListener call replaces it.
     */
    public interface IabSetupListener {
        public abstract void onIabSetupSuccess();
        public abstract void onIabSetupError(String message);
    }
    private IabSetupListener mIabSetupListener;

    /**
     * Must be set before setup finishes to be notified; a listener set later gets no callback for
     * the earlier result.
     */
    public void setIabSetupListener(IabSetupListener listener) {
        mIabSetupListener = listener;
    }

    public void setSourceInfo(String sourceInfo) {
        mSourceInfo = sourceInfo;
    }

    private static final String TAG = "IabFragment";
    /**
     * Returns the fragment already under TAG or adds a new one. commit is asynchronous, so a
     * second call right afterwards may not find the first instance yet.
     */
    public static IabFragment findOrCreateFragment(FragmentManager fm)
    {
        IabFragment instance = (IabFragment) fm.findFragmentByTag(TAG);
        if (instance == null)
        {
            instance = new IabFragment();
            fm.beginTransaction().add(instance, TAG).commit();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);

        // Because the instance is retained, onCreate and this setup run once per fragment, not
        // once per activity re-creation.
        setupIabHelper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disposeIabHelper();
    }

    /**
     * Handle Activity.onActivityResult() within Fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (LOG.isLogEnabled()) LOG.DO(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Billing results are passed on only while the helper exists; the boolean it returns only
        // decides whether the log line is written.
        if (mIabHelper != null)
        {
            try
            {
                if (mIabHelper.handleActivityResult(requestCode, resultCode, data))
                    if (LOG.isLogEnabled()) LOG.DO(TAG, "onActivityResult handled by IABUtil.");
            }
            catch(IabServiceDisconnectedException ex)
            {
                complain("Failed to handle billing result: " + ex);
            }
        }
    }

    /**
     * Returns false when setup is unfinished, the fragment has no activity, or the billing service
     * is disconnected. True means the flow was started, not that the purchase succeeded; the SKU
     * is built from the gallery id, and the outcome arrives later in mPurchaseFinishedListener.
     */
    public boolean launchPurchaseFlow(int galleryId, int requestCode)
    {
        boolean success = false;
        if (mIabSetupDone)
        {
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                success = true;
                if (LOG.isLogEnabled()) LOG.DO(TAG, "Launching purchase flow");
                try
                {
                    mIabHelper.launchPurchaseFlow(
                        activity,
                        Galleries.constructGallerySKU(galleryId),
                        requestCode,
                        mPurchaseFinishedListener,
                        ""
                    );
                }
                catch(IabServiceDisconnectedException ex)
                {
                    success = false;
                    complain("Failed to launch purchase flow: " + ex);
                }
            }
        }
        return success;
    }

    /**
     * Only starts the price request. True means setup was done, and the prices themselves are
     * delivered through Galleries.
     */
    public boolean requestSkuPrice(String sku)
    {
        boolean success = false;
        if (mIabSetupDone)
        {
            success = true;
            Galleries.requestSkuPrices(mIabHelper, true, sku);
        }
        return success;
    }

    private void setupIabHelper()
    {
        if (LOG.isLogEnabled()) LOG.DO(TAG, "Creating IAB helper.");
        mIabHelper = new IabHelper(getActivity(),
            "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        );

        // enable debug logging (for a production application, you should set this to false).
        mIabHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        if (LOG.isLogEnabled()) LOG.DO(TAG, "Starting setup.");
        // Until this callback reports success, mIabSetupDone stays false, and launchPurchaseFlow
        // and requestSkuPrice return false.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                if (LOG.isLogEnabled()) LOG.DO(TAG, "Setup finished.");

                if (result.isSuccess()) {
                    mIabSetupDone = true;
                    if (mIabSetupListener != null)
                        mIabSetupListener.onIabSetupSuccess();
                }
                else
                {
                    complain("Problem setting up in-app billing: " + result);
                    if (mIabSetupListener != null)
                        mIabSetupListener.onIabSetupError(result.getMessage());
                }
            }
        });
    }
    /**
     * The null check makes a second call a no-op.
     */
    private void disposeIabHelper()
    {
        if (LOG.isLogEnabled()) LOG.DO(TAG, "Destroying helper.");
        if (mIabHelper != null)
        {
            mIabHelper.dispose();
            mIabHelper = null;
            mIabSetupDone = false;
        }
    }

    /**
     * Sends the purchase token with the gallery id for verification. Consumption happens only in
     * onSuccess, so a failed verification leaves the purchase unconsumed.
     */
    private void verifyDeveloperPayload(Purchase purchase) {
        final String orderId = purchase.getToken();
        try
        {
            final int galleryId = Galleries.getGalleryIdFromSKU(purchase.getSku());
            Galleries.performGalleryBuyVerificationAsync(galleryId, orderId, false, new Galleries.BuyVerificationListener() {

                @Override
                public void onSuccess() {
                    if (LOG.isLogEnabled()) LOG.DO(TAG, "Purchase successful.");
                    CustomEventParams params = new CustomEventParams();
                    params.putString("SetName", Galleries.getGalleryNameEn(galleryId));
                    if (mSourceInfo != null) {
                        params.putString("SourceInfo", mSourceInfo);
                    }
                    DevToDev.customEvent("Stickers set added", params);

                    // Verification is asynchronous, so the helper may have been disposed
                    // meanwhile; in that case the purchase is not consumed.
                    if (mIabHelper != null)
                    {
                        try
                        {
                            mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                        catch(IabServiceDisconnectedException ex)
                        {
                            complain("Failed to consume puchase: " + ex);
                        }
                    }
                }

                @Override
                public void onError(int errorCode) {
                    complain("Error purchasing. Authenticity verification failed.");
                }
            });
        }
        catch(IllegalArgumentException ex)
        {
        }
    }

    /**
     * Errors are written only to the log, and only when logging is enabled; the user is shown
     * nothing.
     */
    private void complain(String message) {

        if (LOG.isLogEnabled()) LOG.DO(TAG, "**** Iab Error: " + message);
    }
}
