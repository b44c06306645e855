// Stand-in for the maker's PremiumManager (com.premium.billing), which can't be had; app stores,
// PayPal and the licence server are not rebuilt here. The user is unpaid: a purchase started from
// the app never completes, and a licence file is always refused. Only a test's own call to
// completePurchase completes one.
package com.premium.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class PremiumManager {
    public interface PurchaseListener {
        void onPurchased(String sku);
    }

    private final Activity activity;
    private final String sku;
    private PurchaseListener listener;
    private boolean premium = false;

    public PremiumManager(Activity activity, String storeId, String paypalId, String playSubId, String playSkuId, String amazonSkuId) {
        this.activity = activity;
        if (storeId.contentEquals("2"))
            sku = playSkuId.contentEquals("0") ? playSubId : playSkuId;
        else if (storeId.contentEquals("3"))
            sku = amazonSkuId;
        else
            sku = paypalId;
    }

    public void setPurchaseListener(PurchaseListener listener) {
        this.listener = listener;
    }

    public void init() {
        Log.i("PremiumManager", "init " + sku);
    }

    public boolean isPremium() {
        return premium;
    }

    public void purchase() {
        Log.i("PremiumManager", "purchase " + sku + " started; no store here, so it never completes");
        Toast.makeText(activity, "Purchases are not available here", Toast.LENGTH_LONG).show();
    }

    /** A test's own call: completes a purchase and tells the listener. */
    public void completePurchase() {
        premium = true;
        if (listener != null)
            listener.onPurchased(sku);
    }

    public void applyLicenseFile(File file, String marketId, String appName) {
        Log.i("PremiumManager", "licence file " + file + " for " + marketId + " refused");
        Toast.makeText(activity, "This licence file for " + appName + " could not be verified", Toast.LENGTH_LONG).show();
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }
}
