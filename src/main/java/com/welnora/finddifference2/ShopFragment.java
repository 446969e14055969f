/*
 * Shows a dialog offering a no-ads purchase, with a price and description passed in through
 * newInstance, and routes the buy button to the hosting LevelsActivity. onCreate reads the two
 * strings back from the argument bundle. onCreateView inflates the layout, fills both text views
 * and wires the close and no-ads buttons. The close button dismisses the dialog.
 */
package com.welnora.finddifference2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

public class ShopFragment extends DialogFragment {
    public static String DESCRIPTION_KEY = "PURCHASE_DESCRIPTION";
    public static String PRICE_KEY = "PURCHASE_PRICE";
    AppCompatButton closeButton;
    String description;
    LinearLayoutCompat noAdsButton;
    String price;
    WeakReference selfRef;

    private void onCloseClicked(View view) {
        close();
    }

    /**
     * The cast requires requireActivity() to return a LevelsActivity; any other type throws ClassCastException
     * on click.
     */
    private void onNoAdsClicked(View view) {
        ((LevelsActivity) requireActivity()).purchaseNoAds();
    }

    /**
     * Price and description travel in the argument bundle under the keys that onCreate reads back.
     */
    static ShopFragment newInstance(String price, String description) {

        ShopFragment myFragment = new ShopFragment();

        Bundle args = new Bundle();
        args.putString(DESCRIPTION_KEY, description);
        args.putString(PRICE_KEY, price);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is filled by newInstance. The empty-string defaults give the text views
        // "" rather than null when a key is missing from the bundle.
        description = getArguments().getString(DESCRIPTION_KEY, "");
        price = getArguments().getString(PRICE_KEY, "");
        // A theme of 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);
        selfRef = new WeakReference(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop, container, false);
        closeButton = v.findViewById(R.id.shop_button_close);
        closeButton.setOnClickListener((view) -> {
            onCloseClicked(view);
        });
        noAdsButton = v.findViewById(R.id.shop_no_ads_button);
        noAdsButton.setOnClickListener((view) -> {
            onNoAdsClicked(view);
        });
        AppCompatTextView shopDescription = v.findViewById(R.id.shop_no_ads_description);
        shopDescription.setText(description);
        AppCompatTextView shopPrice = v.findViewById(R.id.shop_no_ads_price);
        shopPrice.setText(price);

        // The window is touched only when both getDialog() and its window are non-null; otherwise the
        // default background and title remain.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window.requestFeature only takes effect before content is attached to the window, so
            // it runs here while the view is still being built.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Reached from the close button; dismiss() removes the dialog through its fragment manager.
     */
    public void close() {
        dismiss();
    }
}
