/*
 * Connects to Google Play Billing, finds out which one-time products the user owns and turns that
 * into show-ads or hide-ads calls on a Callback. initialize must run first. It builds the client,
 * and both its purchase listener and its startup purchase query feed handlePurchase, which reports
 * the state of the remove_ads product and acknowledges new purchases. loadAdsRemovePrice looks up
 * that product and starts its purchase flow, and the result comes back through the listener set in
 * initialize. setCallback can be called at any time, because every callback site checks for null
 * and skips when no callback is set.
 */
package com.selrelio.hijricalendar.helpers;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingClientHelper {

    /**
     * Product id, compared case-insensitively with the ids in purchases and product details.
     */
    private final String SKU_REMOVE_ADS = "remove_ads";
    private final Context mContext;
    /**
     * Created only in initialize, and loadAdsRemovePrice dereferences it, so calling that method
     * before initialize throws a NullPointerException.
     */
    private BillingClient mBillingClient;
    private Callback mCallback;

    public BillingClientHelper(Context context) {
        mContext = context;
    }

    /**
     * A completed purchase hides ads and any other state, such as pending, shows them, but only
     * when the purchase lists remove_ads. A purchase that lists the id more than once gives one
     * callback per match.
     */
    private void handlePurchase(Purchase purchas) {
        if (purchas.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            for (String skus : purchas.getProducts()) {
                if (SKU_REMOVE_ADS.equalsIgnoreCase(skus) && mCallback != null) {
                    mCallback.onDisableAds();
                }
            }
            // Only purchases not yet acknowledged are sent for acknowledgement, so querying an
            // owned product again does not acknowledge it twice.
            if (!purchas.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchas.getPurchaseToken()).build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                });
            }
        } else {
            for (String s : purchas.getProducts()) {
                if (SKU_REMOVE_ADS.equalsIgnoreCase(s) && mCallback != null) {
                    mCallback.onShowAds();
                }
            }
        }
    }

    /**
     * Asks only for in-app (one-time) purchases. An empty list, whatever the response code, means
     * nothing is owned, and ads are shown.
     */
    private void queryPurchasesAsync() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, (response, purs) -> {
            // process returned purchase list
            if (purs.isEmpty()) {
                if (mCallback != null) {
                    mCallback.onShowAds();
                }
            } else {
                for (Purchase purchas : purs) {
                    handlePurchase(purchas);
                }
            }
        });
    }

    /**
     * Starts the purchase of remove_ads rather than returning a price. It returns silently when
     * the client is not connected; otherwise it queries the product and launches the billing flow
     * for the first matching details.
     */
    public void loadAdsRemovePrice() {
        if (!mBillingClient.isReady()) {
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SKU_REMOVE_ADS)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // A non-OK response or an empty list ends the call with no callback at all.
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && !productDetailsList.isEmpty()) {
                for (ProductDetails pd : productDetailsList) {
                    if (SKU_REMOVE_ADS.equalsIgnoreCase(pd.getProductId())) {
                        ImmutableList productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                .setProductDetails(pd)
                                                .build()
                                );

                        // The context given to the constructor is cast to AppCompatActivity here,
                        // so this path needs the helper to have been built with such an activity.
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        // Launch the billing flow
                        mBillingClient.launchBillingFlow((AppCompatActivity) mContext, billingFlowParams);
                        // Stops at the first matching product, so the flow is launched at most
                        // once per call.
                        break;
                    }
                }

            }
        });
    }

    public void initialize() {
        // Establish a connection to Google Play.
        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener((billingResult, purs) -> {
                    // Only successful updates are handled. A failed or cancelled flow, or a null
                    // list, produces no callback.
                    if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            && purs != null) {
                        for (Purchase pur : purs) {
                            // process pur and call acknowledgePurchase if this is a new purchase
                            // or check to see if this is an existing "acknowledged" purchase
                            handlePurchase(pur);
                        }
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // Setup finishes asynchronously, so the owned-purchase query is chained to an OK setup
        // result instead of running right after startConnection.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    queryPurchasesAsync();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onShowAds();

        void onDisableAds();
    }
}
