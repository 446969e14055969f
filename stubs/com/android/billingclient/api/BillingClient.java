// Stand-in for Play Billing: a store with no payment service. A purchase flow answers unpaid
// (USER_CANCELED, no purchase); only a test's own call, setPurchasesPaidForTests(true), makes it
// answer paid (OK with a PURCHASED purchase; a product bought once is owned afterwards). The store
// listing (name, description, price) is what setStoreListing put there, by tests or the app's run.
// Callbacks are posted to the main Looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {
    private static final Map<String, ProductDetails> LISTING = new ConcurrentHashMap<>();
    private static final Set<String> OWNED = Collections.synchronizedSet(new HashSet<>());
    private static volatile boolean paid;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Stand-in setting: puts a product in the store listing. */
    public static void setStoreListing(String productId, String productType, String name, String description,
                                       String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        LISTING.put(productId, new ProductDetails(productId, productType, name, description, formattedPrice,
                priceAmountMicros, priceCurrencyCode));
    }

    /** For tests only: purchases answer paid (true) or unpaid (false, the default; owned products are forgotten). */
    public static void setPurchasesPaidForTests(boolean purchasesPaid) {
        paid = purchasesPaid;
        if (!purchasesPaid) OWNED.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = LISTING.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) found.add(details);
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /** Starts the purchase flow; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        if (params.productDetailsParamsList.isEmpty()) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product to buy.");
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!LISTING.containsKey(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The product is not in the store.");
        }
        final BillingResult result;
        final List<Purchase> purchases;
        if (OWNED.contains(productId)) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            purchases = null;
        } else if (paid) {
            OWNED.add(productId);
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(new Purchase(productId, UUID.randomUUID().toString(),
                    System.currentTimeMillis()));
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid.");
            purchases = null;
        }
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Call startConnection first.");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
