// Stand-in for Play Billing: a purchase the store answered as paid.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final List<String> products;

    Purchase(String productId) {
        this.products = Collections.singletonList(productId);
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        // Always PURCHASED in this stub; a real purchase can also be pending.
        return PurchaseState.PURCHASED;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
