/*
 * Hosts the level-select screen: a single fragment container switched between offline, daily and
 * online modes, plus a title and a message line that fragments set through GameListener callbacks.
 * A lock shows a spinner and disables the mode and menu buttons while work runs. The Daily and
 * Online buttons appear only when Remote Config enables them, and a disabled mode falls back to
 * Offline. The screen also owns the billing connection: once connected it fetches the no-ads
 * product details, which the shop dialog and the purchase flow both need, and purchase results
 * come back through onPurchasesUpdated.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import analytics.Analytics;
import app.ui.DebugMenu;
import app.ui.PreferenceKeys;

/**
 * The level-select hub and launcher: hosts one mode fragment at a time (offline levels, daily
 * puzzles, online), and opens the stats, settings, shop and tutorial screens.
 */
public class LevelsActivity extends BaseMusicActivity implements GameListener {
    /**
     * The same product id is used for the details query and for matching a completed purchase.
     */
    static final String NO_ADS_PRODUCT = "no_ads";

    /**
     * LevelsFragment hides its grid and locks this host before launching the tutorial. A finished
     * tutorial starts the chosen level; a cancelled one shows the grid again.
     */
    final ActivityResultLauncher<Intent> tutorialLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onTutorialResult);

    AppCompatTextView titleText;
    AppCompatTextView messageText;
    ProgressBar progress;
    /**
     * Every button in this array is disabled while the screen is locked, so no other mode or
     * screen can be started during a load.
     */
    View[] lockableButtons;
    BillingClient billingClient;
    /**
     * Null until the details query succeeds, and null again after the billing service disconnects;
     * showShop and purchaseNoAds both check it.
     */
    ProductDetails noAdsDetails;
    /**
     * Kept so that a successful purchase can close the dialog it was started from.
     */
    ShopFragment shopFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored fragments may read Remote Config while super.onCreate runs.
        FirebaseApp.initializeApp(this);
        // With these defaults set, getBoolean returns the bundled values before any fetch has
        // completed.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levels);

        titleText = findViewById(R.id.levels_text_title);
        messageText = findViewById(R.id.levels_text_message);
        progress = findViewById(R.id.levels_progress);

        View offline = findViewById(R.id.levels_button_offline);
        View daily = findViewById(R.id.levels_button_daily);
        View online = findViewById(R.id.levels_button_online);
        View stats = findViewById(R.id.levels_button_stats);
        View settings = findViewById(R.id.levels_button_settings);
        View shop = findViewById(R.id.levels_button_shop);
        lockableButtons = new View[]{offline, daily, online, stats, settings, shop};

        // The flags are read once, at creation, so the buttons follow a changed Remote Config
        // value only on a later onCreate.
        daily.setVisibility(isModeEnabled(GameModel.GameMode.Daily) ? View.VISIBLE : View.GONE);
        online.setVisibility(isModeEnabled(GameModel.GameMode.Online) ? View.VISIBLE : View.GONE);
        offline.setOnClickListener(v -> onModeChanged(GameModel.GameMode.Offline));
        daily.setOnClickListener(v -> onModeChanged(GameModel.GameMode.Daily));
        online.setOnClickListener(v -> onModeChanged(GameModel.GameMode.Online));
        stats.setOnClickListener(v -> startActivity(new Intent(this, StatsActivity.class)));
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        shop.setOnClickListener(v -> showShop());

        connectBilling();

        // On recreation the fragment manager restores the previous fragment, so a mode is chosen
        // only on the first creation.
        if (savedInstanceState == null) {
            // The game screens hand back the mode they were started from.
            onModeChanged(GameModel.GameMode.fromCode(getIntent().getIntExtra("lv_mode", 0)));
            DebugMenu.showDialogEvery7thLaunch(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LevelsFragment has read lv_rank_msg by now; a later fragment or a restart with the same
        // intent must not show its dialog again.
        getIntent().removeExtra("lv_rank_msg");
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    private boolean isModeEnabled(GameModel.GameMode mode) {
        // Offline is always enabled; Daily and Online each follow their own Remote Config flag.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        switch (mode) {
            case Daily:
                return config.getBoolean(PreferenceKeys.modeDailyKey);
            case Online:
                return config.getBoolean(PreferenceKeys.modeOnlineKey);
            default:
                return true;
        }
    }

    @Override
    public void onModeChanged(GameModel.GameMode mode) {
        // A disabled mode, including one handed back by a game screen, lands on Offline.
        if (!isModeEnabled(mode)) {
            mode = GameModel.GameMode.Offline;
        }
        switch (mode) {
            case Daily:
                loadDaily();
                break;
            case Online:
                showModeFragment(OnlineModeFragment.newInstance());
                break;
            default:
                showModeFragment(LevelsFragment.newInstance());
                break;
        }
    }

    /**
     * Fetches the daily info off the main thread, then shows the daily grid from what GamePrefs
     * holds (the stored info when the level server cannot be reached).
     */
    private void loadDaily() {
        // The screen stays locked until showDaily runs, so the buttons remain disabled for the
        // whole download.
        onLockChanged(true);
        // The thread uses the application context so that it does not hold on to this activity.
        final Context context = getApplicationContext();
        new Thread(() -> {
            boolean loaded = false;
            try {
                DailyController.loadDailyInfo(context);
                loaded = true;
            } catch (IOException | XmlPullParserException e) {
                // A failed load is logged and still leads to showDaily, which then works from the
                // values GamePrefs already has.
                Analytics.logException(e);
            }
            final boolean infoLoaded = loaded;
            runOnUiThread(() -> showDaily(infoLoaded));
        }).start();
    }

    private void showDaily(boolean infoLoaded) {
        // The thread can finish after the activity is gone; in that case nothing is shown.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        onLockChanged(false);
        if (!infoLoaded) {
            Toast.makeText(this, R.string.error_connection, Toast.LENGTH_LONG).show();
        }
        GamePrefs prefs = GamePrefs.getInstance(getApplicationContext());
        Context context = getApplicationContext();
        showModeFragment(DailyLevelsFragment.newInstance(DailyController.parseDate(prefs.getDailyDate(context)),
                prefs.getDailyCount(context), prefs.getDailyMaxDays(context), prefs.getDailyUrl(context)));
    }

    private void showModeFragment(Fragment fragment) {
        // Both lines are cleared so that a fragment which sets no text does not inherit the
        // previous mode's title or message.
        titleText.setText("");
        messageText.setText("");
        // replace removes whatever fragment was in the container, so only one mode fragment is
        // ever hosted.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.levels_fragment_container, fragment)
                .commit();
    }

    @Override
    public void onTitleChanged(String title) {
        titleText.setText(title);
    }

    @Override
    public void onMessageChanged(String text) {
        messageText.setText(text);
    }

    @Override
    public void onLockChanged(boolean locked) {
        progress.setVisibility(locked ? View.VISIBLE : View.GONE);
        for (View button : lockableButtons) {
            button.setEnabled(!locked);
        }
    }

    private void onTutorialResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            // The tutorial's LEVEL_SELECTED extra is used when present; without result data or
            // that extra, LevelsFragment.currentLevel is used instead.
            int level = data != null ? data.getIntExtra("LEVEL_SELECTED", LevelsFragment.currentLevel) : LevelsFragment.currentLevel;
            LevelsFragment.launchGame(this, level);
            return;
        }
        // Only the levels grid was hidden before the tutorial, so the other mode fragments need
        // only the unlock.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container);
        if (fragment instanceof LevelsFragment) {
            ((LevelsFragment) fragment).setRecyclerVisible(true);
        }
        onLockChanged(false);
    }

    private void connectBilling() {
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Details are queried only after a successful setup; any other response leaves
                // noAdsDetails null and the shop unavailable.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryNoAds();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Cleared so that the shop reports itself unavailable until a new details query
                // succeeds.
                noAdsDetails = null;
            }
        });
    }

    private void queryNoAds() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(NO_ADS_PRODUCT)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, details) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !details.isEmpty()) {
                // Only one product id was requested, so the first entry returned is the no-ads
                // product.
                noAdsDetails = details.get(0);
            }
        });
    }

    private void showShop() {
        // Copied into a local so that both checks and the offer read the same value, even if the
        // query callback replaces the field meanwhile.
        ProductDetails details = noAdsDetails;
        if (details == null || details.getOneTimePurchaseOfferDetails() == null) {
            Toast.makeText(this, R.string.levels_shop_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        shopFragment = ShopFragment.newInstance(details.getOneTimePurchaseOfferDetails().getFormattedPrice(), details.getDescription());
        shopFragment.show(getSupportFragmentManager(), "shop");
    }

    /**
     * Starts the "no ads" purchase; the result arrives in onPurchasesUpdated.
     */
    public void purchaseNoAds() {
        if (noAdsDetails == null) {
            Toast.makeText(this, R.string.levels_shop_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(noAdsDetails)
                        .build()))
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        boolean paid = false;
        // paid becomes true only when an OK result contains a PURCHASED entry for the no-ads
        // product; pending, cancelled and failed updates all end in the failure toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts().contains(NO_ADS_PRODUCT)) {
                    paid = true;
                }
            }
        }
        final boolean noAdsBought = paid;
        // Moved to the UI thread because the result shows toasts and may close the dialog.
        runOnUiThread(() -> onPurchaseResult(noAdsBought));
    }

    private void onPurchaseResult(boolean noAdsBought) {
        if (!noAdsBought) {
            Toast.makeText(this, R.string.levels_purchase_failed, Toast.LENGTH_LONG).show();
            return;
        }
        GamePrefs.getInstance(getApplicationContext()).setAdsEnabled(getApplicationContext(), true);
        // getDialog is null when the shop is no longer showing, for example when it was dismissed
        // before the result arrived.
        if (shopFragment != null && shopFragment.getDialog() != null) {
            shopFragment.close();
        }
        Toast.makeText(this, R.string.levels_purchase_done, Toast.LENGTH_LONG).show();
    }
}
