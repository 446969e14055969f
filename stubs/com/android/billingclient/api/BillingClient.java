// Stand-in for Play Billing: a store with no payment service. A purchase flow answers unpaid
// (USER_CANCELED, no purchase); only a test's own call, setPurchasesPaidForTests(true), makes it
// answer paid (OK with a PURCHASED purchase). The store listing (description, price) is what
// setStoreListing put there, by tests or the app's run. Callbacks are posted to the main Looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {
    private static final Map<String, ProductDetails> LISTING = new ConcurrentHashMap<>();
    private static volatile boolean paid;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored in this stub, unlike Play Billing, which uses it to bind to the Play
     * Store billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Stand-in setting: puts a product in the store listing. */
    public static void setStoreListing(String productId, String description, String formattedPrice) {
        LISTING.put(productId, new ProductDetails(productId, description, formattedPrice));
    }

    /** For tests only: purchases answer paid (true) or unpaid (false, the default). */
    public static void setPurchasesPaidForTests(boolean purchasesPaid) {
        paid = purchasesPaid;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always reports OK here, whereas the real client reports an error code when the
        // billing service is unavailable.
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Empty in this stub; the real client closes its service connection and releases what it
     * holds.
     */
    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = LISTING.get(product.productId);
            if (details != null) found.add(details);
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** Starts the purchase flow; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final BillingResult result = new BillingResult(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
        final List<Purchase> purchases = paid ? Collections.singletonList(new Purchase(productId)) : null;
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK);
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
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }
}
