/*
 * Exposes the hosting activity to the page's script through @JavascriptInterface methods. Most
 * calls forward straight to WebAppActivity. Calls that touch views, start a purchase or show an ad
 * are posted with runOnUiThread; the rest run on the bridge thread the call arrived on. The bridge
 * itself keeps a launch-file Uri, a folder for named save files, and the ad managers and banner
 * views it was handed. setAdManagers may replace the ad managers after construction.
 */
package com.bravimex.webapp.core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.bravimex.apps.library.BannerAdManager;
import com.bravimex.apps.library.InterstitialAdManager;
import com.premium.billing.PremiumManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The page's "Android" object. Calls from the page arrive off the UI thread. */
public class JsBridge {
    private final WebAppActivity activity;
    /**
     * The caller's list is stored, not copied, so views later added to that same list are toggled
     * by setBannersVisible too.
     */
    private final ArrayList<View> adViews;
    private final File dataDir;
    /**
     * Set from the constructor and only ever cleared to null, by clearPendingFile; while null,
     * getPendingFile returns an empty string.
     */
    private Uri pendingUri;
    /**
     * Not final: setAdManagers may install it after construction, and it can be null until then,
     * which is why showInterstitial checks it.
     */
    private InterstitialAdManager interstitialAds;
    private final PremiumManager premiumManager;
    private BannerAdManager adManager;

    public JsBridge(WebAppActivity activity, ArrayList<View> adViews, File dataDir, Uri pendingUri,
                    InterstitialAdManager interstitialAds, PremiumManager premiumManager, BannerAdManager adManager) {
        this.activity = activity;
        this.adViews = adViews;
        this.dataDir = dataDir;
        this.pendingUri = pendingUri;
        this.interstitialAds = interstitialAds;
        this.premiumManager = premiumManager;
        this.adManager = adManager;
    }

    /**
     * Posted lambdas read these fields when they run on the UI thread, not when they were posted,
     * so a swap made before they run is seen by them.
     */
    public void setAdManagers(BannerAdManager adManager, InterstitialAdManager interstitialAds) {
        this.adManager = adManager;
        this.interstitialAds = interstitialAds;
    }

    // The activity's callbacks: the bridge holds nothing that needs them.
    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onCameraPermissionGranted() {
    }

    /**
     * Copies the whole stream into memory in 4096-byte chunks and decodes UTF-8 once at the end,
     * so a multi-byte character split across two reads still decodes whole. The stream is left
     * open; both callers close it with try-with-resources.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);
        return out.toString("UTF-8");
    }

    @JavascriptInterface
    public void markPageLoaded() {
        activity.markPageLoaded();
    }

    @JavascriptInterface
    public void clearSplash() {
        activity.runOnUiThread(activity::clearSplash);
    }

    @JavascriptInterface
    public void showSplash(final String message) {
        activity.runOnUiThread(() -> activity.showSplash(message));
    }

    @JavascriptInterface
    public boolean isPremium() {
        return activity.isPremium();
    }

    @JavascriptInterface
    public boolean canPurchasePremium() {
        return activity.canPurchasePremium();
    }

    @JavascriptInterface
    public void showPremiumUpgrade() {
        // The activity's upgrade step runs first, then the billing purchase starts; isPremium
        // stays false until that purchase completes.
        activity.runOnUiThread(() -> {
            activity.showPremiumUpgrade();
            premiumManager.purchase();
        });
    }

    @JavascriptInterface
    public void showInterstitial() {
        activity.runOnUiThread(() -> {
            // The null check runs on the UI thread at run time, so a call made before any manager
            // is set is dropped, not queued.
            if (interstitialAds != null)
                interstitialAds.show();
        });
    }

    @JavascriptInterface
    public void setBannersVisible(final boolean visible) {
        activity.runOnUiThread(() -> {
            for (View v : adViews)
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    @JavascriptInterface
    public void refreshBanner() {
        activity.runOnUiThread(activity::refreshBanner);
    }

    @JavascriptInterface
    public String getPendingFile() {
        // No launch file, or one already cleared, returns the same empty string as a failed read,
        // so the page can't tell the two apart.
        if (pendingUri == null)
            return "";

        // Reading through the content resolver serves both file: and content: Uris; any failure,
        // including a null stream, is caught below and yields an empty string.
        try (InputStream in = activity.getContentResolver().openInputStream(pendingUri)) {
            return read(in);
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public void clearPendingFile() {
        // The bridge's own Uri is dropped first so a later getPendingFile returns an empty string;
        // the activity is then told as well.
        pendingUri = null;
        activity.clearPendingFile();
    }

    @JavascriptInterface
    public String getShortcutPath() {
        return activity.getShortcutPath();
    }

    @JavascriptInterface
    public boolean saveData(String name, String data) {
        // The name is resolved under dataDir and an existing file is overwritten whole. An empty
        // name resolves to dataDir itself, which can't be opened for writing, so the call returns
        // false and writes nothing.
        try (OutputStream out = new FileOutputStream(new File(dataDir, name))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public String loadData(String name) {
        // A missing file, or an empty name that resolves to the folder itself, throws here and
        // returns an empty string, the same as an empty save.
        try (InputStream in = new FileInputStream(new File(dataDir, name))) {
            return read(in);
        } catch (IOException e) {
            return "";
        }
    }

    @JavascriptInterface
    public void refreshPlayGames() {
        // This and the forwards below run on the bridge thread, not the UI thread.
        activity.refreshPlayGames();
    }

    @JavascriptInterface
    public void disconnectPlayGames() {
        activity.disconnectPlayGames();
    }

    @JavascriptInterface
    public void setPlayGamesVisible(boolean visible) {
        activity.setPlayGamesVisible(visible);
    }

    @JavascriptInterface
    public void submitScore(String leaderboardId, int score) {
        activity.submitScore(leaderboardId, score);
    }

    @JavascriptInterface
    public void submitLeaderboard(String leaderboardId, String score, String successCheck) {
        activity.submitLeaderboard(leaderboardId, score, successCheck);
    }

    @JavascriptInterface
    public void reportAchievement(String achievementId) {
        activity.reportAchievement(achievementId);
    }

    @JavascriptInterface
    public void reportPlayGamesEvent(String eventId, int amount, String caller) {
        activity.reportPlayGamesEvent(eventId, amount, caller);
    }

    @JavascriptInterface
    public void logPlayGamesEvent(String eventId, String caller, String outcome) {
        activity.logPlayGamesEvent(eventId, caller, outcome);
    }

    @JavascriptInterface
    public void trackEvent(String category, String action, String label, boolean isPlayGames) {
        activity.trackEvent(category, action, label, isPlayGames);
    }

    @JavascriptInterface
    public void trackMarketEvent(String category, String action, String label) {
        activity.trackMarketEvent(category, action, label);
    }

    @JavascriptInterface
    public void requestAudioFocus() {
        activity.requestAudioFocus();
    }

    @JavascriptInterface
    public void abandonAudioFocus() {
        activity.abandonAudioFocus();
    }

    @JavascriptInterface
    public boolean isTvMode() {
        return activity.isTvMode();
    }

    @JavascriptInterface
    public boolean isDarkTheme() {
        return activity.isDarkTheme();
    }

    @JavascriptInterface
    public String getTrackingId() {
        return activity.getTrackingId();
    }

    @JavascriptInterface
    public String getBuildId() {
        return activity.getBuildId();
    }

    @JavascriptInterface
    public boolean isNoAdsPeriod() {
        return activity.isNoAdsPeriod();
    }

    @JavascriptInterface
    public boolean isKidGloveMode() {
        return activity.isKidGloveMode();
    }
}
