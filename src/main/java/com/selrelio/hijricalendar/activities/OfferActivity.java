/*
 * Shows the in-app products offered for sale and lets the user buy them through Google Play
 * Billing. On create, the layout is inflated and init connects a BillingClient; once setup
 * succeeds it looks up details for the single "remove_ads" product and only then attaches the list
 * adapter. Each row's buy button starts a billing flow, and the purchase result comes back through
 * the client's PurchasesUpdatedListener, which turns ads off in shared preferences. The skuDetails
 * field is the shared state: it is written by the billing callback and read by the adapter.
 */
package com.selrelio.hijricalendar.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import helpers.LanguageHelper;
import helpers.UiHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.selrelio.hijricalendar.R;

import java.util.ArrayList;
import java.util.List;

import utils.ActivityUtils;
import utils.PrefUtils;

public class OfferActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private BillingClient billingClient;
    /**
     * Stays null until the product query succeeds, and the adapter counts zero rows while it is
     * null.
     */
    private List<SkuDetails> skuDetails = null;
    private List<Purchase> purchases;
    private LayoutInflater inflater;

    private ListView offerList;

    /**
     * Must run after setContentView, because it looks up offer_list in the inflated layout; it
     * also starts the asynchronous billing connection.
     */
    private void init() {
        prefs = PrefUtils.getPreferences(this);
        inflater = LayoutInflater.from(this);
        offerList = findViewById(R.id.offer_list);

        getSupportActionBar();
        setupBilling();
    }

    private void applyLocale() {
        LanguageHelper.applyLanguage(this);
    }

    /**
     * Only completed purchases count, so pending ones, which are allowed by
     * enablePendingPurchases, change nothing here.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // A purchase can carry several product ids, and only "remove_ads" is matched, ignoring
        // case; setting show_ads to false is the only effect.
        for (String sku : purchase.getSkus()) {
            if ("remove_ads".equalsIgnoreCase(sku)) {
                //disable ads
                prefs.edit().putBoolean("show_ads", false).apply();
            }
        }

    }

    /**
     * The client is built with the purchase listener first, so results from launchBillingFlow in
     * OfferViewHolder.onClick reach handlePurchase.
     */
    private void setupBilling() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {

                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                        // A failed or cancelled result, or a null list, is ignored and leaves the
                        // preferences unchanged.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                list != null) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase);
                            }
                        }
                    }
                }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                    }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The product query is only sent after a successful connection, so no offers
                // appear if setup fails.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("remove_ads");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Queried as a one-time in-app product, not a subscription.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                                    // The adapter is attached only on this success path, so any
                                    // failure in the chain leaves the list empty.
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                            list != null) {
                                        skuDetails = list;
                                        Purchase.PurchasesResult res = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                        // Keeps the earlier purchases value when the result or its
                                        // list is null.
                                        if (res != null && res.getPurchasesList()!=null)purchases = res.getPurchasesList();
                                        offerList.setAdapter(new OfferAdapter());
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that resources resolve in the language chosen in the app.
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onBackPressed() {
        // Returns to MainActivity; CLEAR_TOP reuses an existing instance from the back stack and
        // closes any activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLocale();
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // The language is applied before setContentView, so the layout's strings are inflated in
        // that language.
        applyLocale();
        setContentView(R.layout.offer_activity_layout);
        UiHelper.setupToolbar(this);
        // Clears the title so the toolbar set up on the line above shows no title text.
        setTitle(null);
        init();
        ActivityUtils.onActivityCreated(this);
    }

    /**
     * Kept as the row view's tag so each recycled row reuses its looked-up views; it also acts as
     * the buy button's click listener.
     */
    private class OfferViewHolder implements View.OnClickListener {
        SkuDetails sku;
        ImageView image;
        TextView  titleView, priceView, descriptionView;
        Button buyButton;
        public OfferViewHolder(View v) {
            super();
            image = v.findViewById(R.id.offer_image);
            titleView = v.findViewById(R.id.offer_title);
            priceView = v.findViewById(R.id.offer_price);
            descriptionView = v.findViewById(R.id.offer_description);
            buyButton = v.findViewById(R.id.buy_button);
            buyButton.setOnClickListener(this);
        }

        public void bind(SkuDetails skuDetails) {
            // The bound details are stored because onClick needs them to build the billing flow.
            this.sku = skuDetails;
            String price = skuDetails.getPrice();
            String sku = skuDetails.getSku();
            String description = skuDetails.getDescription();
            String title = skuDetails.getTitle();

            // Any product other than "remove_ads" gets resource id 0 instead of a drawable.
            image.setImageResource(sku.equals("remove_ads")?R.drawable.ic_remove_ads:0);
            titleView.setText(title);
            priceView.setText(price);
            descriptionView.setText(description);
        }

        @Override
        public void onClick(View v) {
            // Starts the Play purchase screen for this row's product; the outcome arrives in
            // onPurchasesUpdated.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku)
                    .build();
            billingClient.launchBillingFlow(OfferActivity.this, flowParams);
        }
    }

    private class OfferAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return skuDetails != null ? skuDetails.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated only when there is no recycled view, and a recycled view
            // already carries its holder in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.offer_list_item, parent, false);
                convertView.setTag(new OfferViewHolder(convertView));
            }
            OfferViewHolder vh = (OfferViewHolder) convertView.getTag();
            vh.bind(skuDetails.get(position));
            return convertView;
        }
    }
}
