/*
 * Hosts an HTML5 app in a WebView and links it to native ads, premium purchases, analytics, game
 * services, audio focus and gamepad input. onCreate picks the theme and device type, reads the
 * launch intent, builds the billing, market and premium objects, and moves saved files into
 * internal storage. finishInit then creates the web view with a JsBridge exposed as "Android",
 * sets up ads and loads the home page after a short delay. Native events reach the page as
 * "javascript:" URLs that call page functions such as gamepadDown, interfaceBackPress and onPause,
 * and the page calls back through the bridge. Input devices are sorted into gamepadIds and
 * keyboardIds by scanGamepads on every resume, and lifecycle calls are passed on to the bridge, ad
 * managers, premium manager and game services.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bravimex.anova.launcher.R;
import com.bravimex.apps.games.GameServices;
import com.bravimex.apps.library.AdHelper;
import com.bravimex.apps.library.Analytics;
import com.bravimex.apps.library.AppConfig;
import com.bravimex.apps.library.BannerAdManager;
import com.bravimex.apps.library.IapManager;
import com.bravimex.apps.library.InterstitialAdManager;
import com.bravimex.apps.library.LaunchIntentParser;
import com.bravimex.apps.library.MarketClient;
import com.bravimex.apps.library.ThemeHelper;
import com.premium.billing.PremiumManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class WebAppActivity extends AppCompatActivity {
    private static boolean sRetained = false;
    private WebAppApplication app;
    private AppConfig appConfig;
    private PremiumManager premiumManager;
    private BannerAdManager adManager;
    private InterstitialAdManager interstitialAds;
    private ContentWebView webView;
    private RelativeLayout bannerContainer;
    /**
     * "0" means no id is set; finishInit fills it from resources for store ids "2" and "3" only,
     * and initAds passes it to InterstitialAdManager.
     */
    private String colorTvAppId = "0";
    /**
     * Stays "0" unless the launch intent carries a shortcut; onCreate may replace it with the
     * trimmed shortcut data or the "wac_shortcut_intent" extra.
     */
    private String shortcutPath = "0";
    /**
     * Pressed flags for each gamepad device id. Repeated d-pad downs and continuous stick values
     * become a single down and a single up per direction. scanGamepads rebuilds the map empty, so
     * flags do not survive a resume.
     */
    private TreeMap<Integer, GamepadState> gamepadStates;
    /**
     * Device ids from the last scanGamepads call. Gamepads get the full button mapping;
     * keyboard-type devices get only the d-pad and media-key mapping. A device can appear in both
     * lists.
     */
    private ArrayList<Integer> keyboardIds, gamepadIds;
    private MarketClient marketClient;
    /**
     * Set in onCreate when the UI mode type is television. It forces the dark theme and skips
     * launch notices, banners, Amazon and Mobfox ad ids and the Play Games button.
     */
    private boolean tvMode;
    private boolean audioFocused;
    /**
     * Set only when the launch file type is "amk"; onCreate clears it after passing the file to
     * premiumManager.applyLicenseFile.
     */
    private boolean pendingPremiumRestore;
    /**
     * A transient loss only clears the flag, because AUDIOFOCUS_GAIN can follow and set it again.
     * A permanent loss also abandons the request. Other changes, such as a duckable loss, leave
     * audioFocused as it is.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocused = false;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocused = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(audioFocusListener);
                    audioFocused = false;
                    break;
            }
        }
    };
    private AudioManager audioManager;
    private AdHelper adHelper;
    private DisplayMetrics displayMetrics;
    private IapManager billing;
    /**
     * dataDir is the internal files folder that finishInit hands to each new JsBridge. pendingFile
     * and pendingUri come from the launch intent unless the file is an "amk" license. Only
     * pendingUri is passed to the bridge, and clearPendingFile drops both.
     */
    private File dataDir, pendingFile;
    private Uri pendingUri;
    private boolean initialized;
    /**
     * Read by onCreateOptionsMenu: a light colour here gives menu icons a dark translucent tint
     * instead of white.
     */
    public String themeColor = "#333333";
    private String appTheme;
    /**
     * homeUrl is set in finishInit and also decides which links stay inside the web view. The ad
     * ids are read from resources in finishInit, and "0" marks an unused network.
     */
    private String homeUrl, storeId, marketId, admobAppId, admobUnitId, admobInterstitialId, facebookBannerPlacement, mobfoxId, amazonId;
    private FrameLayout menuOverlay;
    private FrameLayout overlayHolder;
    /**
     * Starts empty in onCreate. onCreateOptionsMenu adds one menu item per entry and returns false
     * while the list is still null.
     */
    private ArrayList<MenuEntry> menuItems;
    private JsBridge jsBridge;
    private Toolbar toolbar;
    private String filesPath = null;
    private Analytics analytics;

    /**
     * Set when the render process dies. Nothing in this class sets it back to false, so
     * hasRenderCrashed keeps reporting the crash after the rebuild.
     */
    private boolean renderCrashed = false;

    /**
     * Read from R.bool.i_fgm in onCreate; while true, isPremium returns true before any purchase
     * is checked.
     */
    boolean fgmMode = false;

    /**
     * Read from gplay_no_ads_period in finishInit and again in initAds, where any store other than
     * "2" sets it to false. While true, refreshBanner clears the banner and kidSafe is set.
     */
    private boolean noAdsPeriod = false;

    /**
     * toggleMenuOverlay returns at once while this is false.
     */
    boolean menuEnabled = false;

    /**
     * One of "phone", "tablet", "tv" or "firetv" after onCreate; MarketClient receives it.
     */
    private String deviceType = "none";
    /**
     * Screen density in dpi. It holds 240 until onCreate reads densityDpi, so dpToPx scales by 1.5
     * before then.
     */
    private float dpScale = 240;

    /**
     * Set only through markPageLoaded; onResume calls the page's onResume() only after this and
     * playGamesVisible are both true.
     */
    private boolean pageLoaded = false;
    /**
     * Set in initAds for store "2" when kid_glove_advertising is on or a no-ads period is active.
     * It stops Mobfox ids from being set and is passed to BannerAdManager.
     */
    private boolean kidSafe = false;

    /**
     * Set by the page through setPlayGamesVisible. Until then updatePlayGamesButton sends nothing
     * and onResume skips the page's onResume() call.
     */
    private boolean playGamesVisible = false;

    /**
     * Set by lockOrientation only when it locks to a landscape orientation; checkOrientation
     * returns early while it is set.
     */
    private boolean orientationLocked = false;

    /**
     * True from onCreate and onResume, false from onPause; read through isActivityResumed.
     */
    private boolean resumed = false;
    /**
     * Web permission requests waiting for the runtime prompt with request code 142 (camera) or 143
     * (audio); onRequestPermissionsResult grants them.
     */
    private PermissionRequest pendingCameraRequest, pendingAudioRequest;
    private GameServices playGames;
    /**
     * Every sign-in change re-evaluates whether the page should show its Play Games button.
     */
    private GameServices.SignInListener playGamesListener = new GameServices.SignInListener() {
        @Override
        public void onSignInChanged(Boolean signedIn) {
            updatePlayGamesButton();
        }
    };

    /**
     * Cleared on every pause.
     */
    String pendingUrl = null;

    /**
     * Handles the end of each page load, decides which navigations stay in the web view, and
     * rebuilds the web view when its render process dies.
     */
    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The transparent background is set again after every load, as well as in
            // createWebView, when transparency is allowed.
            super.onPageFinished(view, url);

            if (isTransparencyAllowed())
                webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Only the app's own pages stay in the web view, which holds the Android bridge; other links open outside
            String appRoot = homeUrl.substring(0, homeUrl.indexOf('/', homeUrl.indexOf("//") + 3) + 1);
            if (url.startsWith(appRoot))
                return false;

            try {
                // Other URLs go to whatever app handles ACTION_VIEW. If none can, the exception is
                // only printed. True is returned either way, so the web view never loads them
                // itself.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // Set first, so anything that asks hasRenderCrashed during the rebuild already sees
            // the crash.
            renderCrashed = true;

            Log.d("WebAppCore", "onRenderProcessGone!!!!!!");

            // The splash is shown through runOnUiThread, so "Reloading..." covers the screen while
            // the new web view starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSplash("Reloading...");
                }
            });

            // The old bridge is dropped; createWebView makes a new JsBridge for the new view.
            jsBridge = null;

            // Only a view that still exists is removed, destroyed and reported. The rebuild below
            // runs whether or not it did.
            if (webView != null) {
                Log.d("WebAppCore", "render process dead");

                ((FrameLayout) findViewById(R.id.wvHolder)).removeView(webView);
                webView.destroy();
                webView = null;

                // The crash detail goes to analytics. It stays "Low Mem?" when the detail is null
                // or its toString throws.
                if (analytics != null){
                    String details = "Low Mem?";
                    if (detail != null) {
                        try{
                            details = detail.toString();
                        }
                        catch (Exception e){}
                    }

                    analytics.trackEvent("Android WAC Error", "WebView Crash", details, false);
                }
            }

            // Rebuild the web view and reload the page after the renderer died
            createWebView();
            // The home page is loaded again from the start, so in-page state from before the crash
            // is gone.
            loadHomePage();
            // Returning true tells WebView the app handled the renderer loss, so the app process
            // is not killed with it.
            return true;
        }
    }

    /**
     * WebView subclass that always reports itself as a text editor and lets joystick moves go up
     * to the activity.
     */
    public class ContentWebView extends WebView {
        public ContentWebView(Context context) {
            super(context);
        }

        /**
         * Returning true tells the input method framework that this view takes text input, so a
         * soft keyboard can attach to it.
         */
        @Override
        public boolean onCheckIsTextEditor() {
            Log.d("Web App Core", "TEXT EDITOR CHECK");
            return true;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            // Joystick movement is handled by the activity, not the web view
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)
                    && event.getAction() == MotionEvent.ACTION_MOVE) {
                return false;
            }

            // All other generic motion, such as mouse scrolling or joystick events that are not
            // moves, is still handled by WebView.
            return super.onGenericMotionEvent(event);
        }

        /**
         * Both key overrides only call WebView's handling. The activity's dispatchKeyEvent sees
         * every key first and may consume it before it gets here.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Sends page console output to logcat and turns page requests for camera or microphone into
     * Android runtime permission prompts.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks the message as handled after it is logged.
            Log.d("Web App Core", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Before Android M there are no runtime permissions, so both capture resources are
            // granted without a prompt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else {
                // The first capture resource in the request decides which prompt is shown, and the
                // method returns, so one request triggers one prompt. If a page asks for audio
                // then video, only the audio prompt appears, and on success the whole request is
                // granted with all its resources.
                for (String r : request.getResources()) {
                    switch (r) {
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            pendingAudioRequest = request;
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, 143);
                            return;

                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            pendingCameraRequest = request;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 142);
                            return;
                    }
                }

                // Reached only when the request lists neither audio nor video capture.
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }
        }
    }

    public boolean isAudioFocused() {
        return audioFocused;
    }

    public boolean isTvMode() {
        return tvMode;
    }

    /**
     * Scales a menu icon to 24 dp. At 480 dpi, dpToPx(24) is 24 × 480 / 160 = 72 px. The cast
     * requires a bitmap drawable; any other Drawable type throws ClassCastException.
     */
    private Drawable scaleIcon(Drawable inputIcon) {
        int iconSize = dpToPx(24);
        if (iconSize <= 0) iconSize = 24;
        Bitmap bitmap = ((BitmapDrawable) inputIcon).getBitmap();
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
        return new BitmapDrawable(getResources(), scaleBitmap);
    }

    /**
     * Only records that checkout started. Store "2" is labelled Google Play, "3" Amazon Appstore,
     * and every other store id PayPal.
     */
    public void showPremiumUpgrade() {
        String action = "PayPal";
        if (appConfig.getStoreId().contentEquals("2"))
            action = "Google Play";

        if (appConfig.getStoreId().contentEquals("3"))
            action = "Amazon Appstore";

        analytics.trackCheckoutStarted(getString(R.string.app_name) + " Premium Upgrade", action);
    }

    public String getTrackingId() {
        return appConfig.getTrackingId();
    }

    public String getBuildId() {
        return appConfig.getBuildId();
    }

    /**
     * Drops the launch file and URI; a JsBridge that is already built keeps the URI it was given.
     */
    public void clearPendingFile() {
        pendingFile = null;
        pendingUri = null;
    }

    /**
     * The first call after launch runs the one-time launch work: launch hooks and pending notice
     * (not on TV), the free-user hook for non-premium users, and the first banner refresh. Later
     * calls only hide the splash.
     */
    public void clearSplash() {
        Log.d("WAC", "CLEAR SPLASH ACTIVITY");

        findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);

        // splashPending starts true and is cleared below, so this block runs at most once per
        // activity instance.
        if (splashPending) {

            if (!tvMode) {
                appConfig.onLaunch(this);
            }

            if (!tvMode && appConfig.hasPendingNotice()) {
                appConfig.showPendingNotice(this);
            }


            if (!isPremium())
                appConfig.onFreeUserLaunch(this);

            refreshBanner();
        }

        splashPending = false;
    }

    public boolean isNoAdsPeriod() {
        return noAdsPeriod;
    }

    /**
     * Showing the overlay makes dispatchKeyEvent and onGenericMotionEvent bypass the gamepad
     * handling until it is hidden.
     */
    public void toggleMenuOverlay() {
        if (!menuEnabled)
            return;

        if (menuOverlay.getVisibility() == View.VISIBLE){
            menuOverlay.setVisibility(View.GONE);

            // On hide, focus goes back to the page's appFrame so keys reach the game again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:appFrame.contentWindow.focus()");
                }
            });
        }

        else
            menuOverlay.setVisibility(View.VISIBLE);
    }

    public IapManager getIapManager() {
        return billing;
    }

    /**
     * Returns false when already premium or when the current store has no product configured ("0"
     * means not configured).
     */
    public boolean canPurchasePremium() {
        if (isPremium())
            return false;

        // For store "2", both the subscription id and the premium SKU must be "0" to block the
        // purchase; either one alone is enough to pass.
        if (appConfig.getStoreId().contentEquals("2")
                && getString(R.string.gplay_sub_id).contentEquals("0")
                && getString(R.string.gplay_premium_sku).contentEquals("0"))
            return false;

        if (appConfig.getStoreId().contentEquals("3")
                && getString(R.string.amazon_premium_sku).contentEquals("0"))
            return false;

        // This check covers every store. For example, store "2" with a Play SKU set but paypal_id
        // "0" still returns false.
        if (getString(R.string.paypal_id).contentEquals("0"))
            return false;

        return true;
    }

    /**
     * Ad callbacks do nothing in this class.
     */
    public void onAdLoaded() {

    }

    public void onAdClosed() {

    }

    /**
     * The fallback getters all return null and isFallbackActive returns false, so this class never
     * offers a fallback.
     */
    public String getFallbackUrl() {
        return null;
    }

    public String getFallbackTitle() {
        return null;
    }

    public String getFallbackId() {
        return null;
    }

    public void onFallbackReady() {

    }

    public boolean isFallbackActive() {
        return false;
    }

    public void disconnectPlayGames() {
        if (playGames != null)
            playGames.signOut();
    }

    public String getShortcutPath() {
        return shortcutPath;
    }

    public void hideOverlayHolder() {
        if (overlayHolder != null)
            overlayHolder.setVisibility(View.GONE);
    }

    public boolean isAdBlocking() {
        return false;
    }

    /**
     * Runs on the UI thread because WebView.loadUrl must run there. Calls from a JavaScript
     * interface, and possibly the sign-in listener, arrive on other threads.
     */
    public void updatePlayGamesButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String visible = "false";

                // "true" only off TV, on store "2", with a Play Games id configured, and with a
                // game-services object that is not signed in yet.
                if (!tvMode
                        && appConfig != null
                        && appConfig.getStoreId().contentEquals("2")
                        && !getString(R.string.google_play_game_id).contentEquals("0")
                        && playGames != null
                        && !playGames.isSignedIn())
                    visible = "true";

                // Nothing is sent until the page has called setPlayGamesVisible(true); the page's
                // setPlayGamesButtonVisible receives the literal true or false.
                if (playGamesVisible)
                    loadUrl("javascript:setPlayGamesButtonVisible(" + visible + ")");
            }
        });
    }

    /**
     * Starts a game-services sign-in only on store "2" with a Play Games id configured. playGames
     * is null when ape_apps_scores_id is "0".
     */
    public void refreshPlayGames() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appConfig == null || !appConfig.getStoreId().contentEquals("2"))
                    return;

                if (getString(R.string.google_play_game_id).contentEquals("0"))
                    return;

                if (playGames != null)
                    playGames.signIn();
            }
        });
    }

    /**
     * TV is always dark. On Android 10 and later, with sys_def_theme set, the system night mode
     * overrides the dark_theme resource.
     */
    public boolean isDarkTheme() {
        if (tvMode)
            return true;

        boolean darkTheme = getResources().getBoolean(R.bool.dark_theme);

        // UI_MODE_NIGHT_MASK keeps only the night bits of uiMode, so the result is YES, NO or
        // UNDEFINED, and only YES counts as dark.
        if (getResources().getBoolean(R.bool.sys_def_theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            darkTheme = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        }

        return darkTheme;
    }

    public boolean isTransparencyAllowed() {
        return getResources().getBoolean(R.bool.allow_transparency);
    }

    /**
     * Copies a file, or a whole directory tree by recursion. Directories are created with mkdirs,
     * and existing target files are overwritten because FileOutputStream truncates them. IO errors
     * propagate to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Each child keeps its name under dst, so src/a/b.txt becomes dst/a/b.txt.
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File f : src.listFiles())
                copyFile(f, new File(dst, f.getName()));
            return;
        }

        // Both streams are closed by try-with-resources, even when a read or write throws.
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; a 1 KB buffer moves at most
                // 1024 bytes per pass.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Shows the splash with the given text; null becomes "Loading...". It touches views, so it
     * must run on the UI thread.
     */
    public void showSplash(String loadMessage) {
        if (loadMessage == null)
            loadMessage = "Loading...";

        findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvSplashLoading)).setText(loadMessage);
    }

    public void submitScore(String leaderboardId, int scoreValue) {
        if (playGames != null)
            playGames.submitScore(leaderboardId, scoreValue);
    }

    public void reportPlayGamesEvent(String eventId, int incrementAmount, String caller) {
        if (playGames != null)
            playGames.incrementEvent(eventId, incrementAmount, caller);
    }

    public void onHostMessage(String key, String value) {
    }

    public void onStatsReported(String statSet, String statKey, String statValue, String baseUrl, boolean success) {
    }

    public void logPlayGamesEvent(String eventId, String caller, String outcome) {
        if (playGames != null)
            playGames.logEvent(eventId, caller, outcome);
    }

    /**
     * Events are tracked only when the app runs from bundled assets (run_from_server "0"). That is
     * the same condition under which onCreate initialises analytics.
     */
    public void trackEvent(String category, String action, String label, boolean isPlayGames) {
        if (getString(R.string.run_from_server).contentEquals("0") && analytics != null) {
            analytics.trackEvent(category, action, label, isPlayGames);
        }
    }

    public void onTrackResult(String jsonSuccess, String jsonFail, boolean isErrorMessage) {
    }

    public void setPlayGamesVisible(boolean isVisible) {
        playGamesVisible = isVisible;
    }

    public void onFullscreenChanged(String isFullscreen) {
    }

    public void submitLeaderboard(String leaderboardId, String score, String successCheck) {
        if (playGames != null)
            playGames.submitLeaderboardScore(leaderboardId, score, successCheck);
    }

    public void onAdEvent(String action, String platform, String response, boolean success) {
    }

    /**
     * Converts dp to pixels with the stored density. At 320 dpi, 24 dp gives 24 × 2 = 48 px. At
     * the default 240 dpi, 15 dp gives 22.5, which Math.round turns into 23.
     */
    public int dpToPx(int dpValue) {
        float pixelValue = dpValue * (dpScale / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(pixelValue);
    }

    public void onPageLoadError(String pageInfo) {
    }

    /**
     * Failures from the market client are printed and swallowed, so tracking never interrupts the
     * caller.
     */
    public void trackMarketEvent(String category, String action, String label) {
        if (marketClient != null) {
            try {
                marketClient.trackEvent(appConfig.getTrackingId(), category, action, label);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty URLs are ignored. Calls made while the web view is null, for example during a
     * crash rebuild, are dropped rather than queued.
     */
    public void loadUrl(String url) {
        if (url == null || url.contentEquals(""))
            return;

        if (webView != null)
            webView.loadUrl(url);
    }

    /**
     * Key handling order: the menu overlay first, then Back, gamepad buttons, remote and keyboard
     * keys, the Menu key, and finally the default dispatch after giving focus back to the page.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the overlay is visible, only Back or the B button closes it; every other key
        // bypasses the gamepad mapping and goes to the default handling.
        if (menuOverlay != null && menuOverlay.getVisibility() == View.VISIBLE) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_B:
                    menuOverlay.setVisibility(View.GONE);
                    return true;

                default:
                    return super.dispatchKeyEvent(event);
            }
        }

        // Both the down and the up of Back are consumed, so the activity never finishes on Back.
        // Only the down, including key repeats, calls the page's interfaceBackPress.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                return true;

            Log.d("Web App Core", "BACK PRESS");
            loadUrl("javascript:interfaceBackPress()");
            Log.d("Web App Core", "BACK PRESS RETURN TRUE");
            return true;
        }

        // Gamepad devices are tried first; a code that handleGamepadDown does not map falls
        // through to the keyboard loop and later steps.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            for (int i : gamepadIds) {
                if (i != event.getDeviceId())
                    continue;

                if (handleGamepadDown(event.getKeyCode(), i))
                    return true;
            }

            boolean foundKeyboard = false;

            // foundKeyboard records whether the device was known, so a key from an unknown
            // keyboard and d-pad source triggers a rescan below.
            for (int i : keyboardIds) {
                if (i != event.getDeviceId())
                    continue;

                foundKeyboard = true;

                if (onGamepadKeyDown(event.getKeyCode(), i))
                    return true;
            }

            // Unknown keyboard/d-pad device: rescan the connected input devices
            if (event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !foundKeyboard)
                scanGamepads();


            // With use_toolbar "1", Menu only toggles the page toolbar. Otherwise it toggles the
            // overlay and also calls the page's onMenuPress.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                if (getString(R.string.use_toolbar).contentEquals("1")) {
                    loadUrl("javascript:toggleToolbar()");
                    return true;
                }

                toggleMenuOverlay();

                loadUrl("javascript:onMenuPress()");
                return true;
            }
        }

        else if (event.getAction() == KeyEvent.ACTION_UP) {
            for (int i : gamepadIds) {
                if (i != event.getDeviceId())
                    continue;

                if (handleGamepadUp(event.getKeyCode(), i))
                    return true;
            }

            for (int i : keyboardIds) {
                if (i != event.getDeviceId())
                    continue;

                if (onGamepadKeyUp(event.getKeyCode(), i))
                    return true;
            }
        }

        // dispatchKeyEvent runs on the UI thread, so runOnUiThread runs this at once, and the
        // page's appFrame has focus before the default dispatch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:appFrame.contentWindow.focus()");
            }
        });

        return super.dispatchKeyEvent(event);
    }

    /**
     * Store "3" runs code through a javascript: URL; other stores use evaluateJavascript with no
     * result callback. Both do nothing while the web view is null.
     */
    public void runJavascript(String code) {
        if (appConfig.getStoreId().contentEquals("3"))
            loadUrl("javascript:" + code);
        else {
            if (webView != null) {
                webView.evaluateJavascript(code, null);
            }
        }
    }

    public void reportAchievement(String achievementId) {
        if (playGames != null)
            playGames.unlockAchievement(achievementId);
    }

    public void onRestoreFinished(String resultJson) {
    }

    public GameServices getPlayGames() {
        return playGames;
    }

    /**
     * Turns stick and trigger axes into digital down and up events using a ±0.45 threshold. Each
     * move event reports at most one change and returns at once, so the others wait for later
     * events. If X and Y both pass −0.45 in one event, "left" is sent now and "up" on the next
     * move.
     */
    private boolean handleJoystickMotion(MotionEvent event, int deviceId) {
        if (gamepadStates == null)
            return false;

        for (int i : gamepadIds) {
            if (i != event.getDeviceId())
                continue;

            // Example: X moves from 0 to −0.6, which sends "left" down; later X is −0.2, which
            // sends "left" up. Values between −0.45 and 0.45 release the direction.
            if (event.getAxisValue(MotionEvent.AXIS_X) < -0.45f) {
                if (!gamepadStates.get(i).left) {
                    gamepadStates.get(i).left = true;
                    sendGamepadDown("left", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).left) {
                gamepadStates.get(i).left = false;
                sendGamepadUp("left", Integer.toString(i));
                return true;
            }

            if (event.getAxisValue(MotionEvent.AXIS_X) > 0.45f) {
                if (!gamepadStates.get(i).right) {
                    gamepadStates.get(i).right = true;
                    sendGamepadDown("right", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).right) {
                gamepadStates.get(i).right = false;
                sendGamepadUp("right", Integer.toString(i));
                return true;
            }

            if (event.getAxisValue(MotionEvent.AXIS_Y) < -0.45f) {
                if (!gamepadStates.get(i).up) {
                    gamepadStates.get(i).up = true;
                    sendGamepadDown("up", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).up) {
                gamepadStates.get(i).up = false;
                sendGamepadUp("up", Integer.toString(i));
                return true;
            }

            if (event.getAxisValue(MotionEvent.AXIS_Y) > 0.45f) {
                if (!gamepadStates.get(i).down) {
                    gamepadStates.get(i).down = true;
                    sendGamepadDown("down", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).down) {
                gamepadStates.get(i).down = false;
                sendGamepadUp("down", Integer.toString(i));
                return true;
            }

            // The Z and RZ axes are read as the right stick's horizontal and vertical, reported as
            // rleft, rright, rup and rdown.
            if (event.getAxisValue(MotionEvent.AXIS_Z) < -0.45f) {
                if (!gamepadStates.get(i).rightLeft) {
                    gamepadStates.get(i).rightLeft = true;
                    sendGamepadDown("rleft", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).rightLeft) {
                gamepadStates.get(i).rightLeft = false;
                sendGamepadUp("rleft", Integer.toString(i));
                return true;
            }

            if (event.getAxisValue(MotionEvent.AXIS_Z) > 0.45f) {
                if (!gamepadStates.get(i).rightRight) {
                    gamepadStates.get(i).rightRight = true;
                    sendGamepadDown("rright", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).rightRight) {
                gamepadStates.get(i).rightRight = false;
                sendGamepadUp("rright", Integer.toString(i));
                return true;
            }

            if (event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45f) {
                if (!gamepadStates.get(i).rightUp) {
                    gamepadStates.get(i).rightUp = true;
                    sendGamepadDown("rup", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).rightUp) {
                gamepadStates.get(i).rightUp = false;
                sendGamepadUp("rup", Integer.toString(i));
                return true;
            }

            if (event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45f) {
                if (!gamepadStates.get(i).rightDown) {
                    gamepadStates.get(i).rightDown = true;
                    sendGamepadDown("rdown", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).rightDown) {
                gamepadStates.get(i).rightDown = false;
                sendGamepadUp("rdown", Integer.toString(i));
                return true;
            }

            // The left trigger counts when either AXIS_LTRIGGER or AXIS_BRAKE passes 0.45; the
            // right trigger accepts RTRIGGER, THROTTLE or GAS. Different controllers report
            // triggers on different axes.
            if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f
            || event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f) {
                if (!gamepadStates.get(i).leftTrigger) {
                    gamepadStates.get(i).leftTrigger = true;
                    sendGamepadDown("lt", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).leftTrigger) {
                gamepadStates.get(i).leftTrigger = false;
                sendGamepadUp("lt", Integer.toString(i));
                return true;
            }

            if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f
                    || event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45f
                    || event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f) {
                if (!gamepadStates.get(i).rightTrigger) {
                    gamepadStates.get(i).rightTrigger = true;
                    sendGamepadDown("rt", Integer.toString(i));
                    return true;
                }
            } else if (gamepadStates.get(i).rightTrigger) {
                gamepadStates.get(i).rightTrigger = false;
                sendGamepadUp("rt", Integer.toString(i));
                return true;
            }
        }

        return false;
    }

    /**
     * Every result goes to the bridge and the premium manager; game services get only request code
     * 114.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (jsBridge != null)
            jsBridge.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 114 && playGames != null)
            playGames.onActivityResult(requestCode, resultCode, data);

        premiumManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The theme and window flags are applied before super.onCreate, so they are in place before
     * the layout is created. The service objects are then built, saved files are moved, and
     * finishInit completes the setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("WebAppCore", "Creating Activity");

        resumed = true;

        // UiModeManager reports the television mode type on TV devices; all other mode types leave
        // tvMode false.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            tvMode = true;

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        String defaultColor = "#000000";
        // The saved theme colour is "#000000" when none is stored; it is passed to ThemeHelper and
        // later to the banner colour.
        appTheme = prefs.getString("app_theme", defaultColor);

        // Transparency wins over TV mode, and TV mode wins over the hide_statusbar and dark or
        // light choice. Only the last branch can also hide the soft keys.
        if (isTransparencyAllowed()) {
            ThemeHelper.applyTransparentTheme(this, appTheme);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else if (isTvMode()) {
            ThemeHelper.applyFullscreenDarkTheme(this, appTheme);
        } else {
            if (getString(R.string.hide_statusbar).contentEquals("1")) {
                if (isDarkTheme())
                    ThemeHelper.applyFullscreenDarkTheme(this, appTheme);
                else
                    ThemeHelper.applyFullscreenLightTheme(this, appTheme);
            } else {

                if (isDarkTheme())
                    ThemeHelper.applyDarkTheme(this, appTheme);

                else
                    ThemeHelper.applyLightTheme(this, appTheme);
            }

            // Immersive sticky hides the navigation bar; a swipe shows it briefly and it hides
            // again on its own.
            if (getString(R.string.hide_softkeys).contentEquals("1")) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
            }
        }

        // From here the intent, application and resources are used to build the service objects in
        // order.
        super.onCreate(savedInstanceState);

        // The parsed launch data is used for the license file, the pending file or URI, and the
        // shortcut path.
        LaunchIntentParser.LaunchInfo launchInfo = LaunchIntentParser.parse(this, getIntent());

        // An "amk" file is applied as a premium license after premiumManager exists; any other
        // file type is kept for the page.
        if (launchInfo.hasFile) {
            if (launchInfo.fileType.contentEquals("amk"))
                pendingPremiumRestore = true;

            else {
                pendingFile = launchInfo.file;
                pendingUri = launchInfo.uri;
            }
        }

        // The trimmed shortcut data replaces the path when it is longer. For example, path "a" and
        // data " abc " give "abc".
        if (launchInfo.hasShortcut) {
            shortcutPath = launchInfo.shortcutPath;
            if (launchInfo.shortcutData.trim().length() > shortcutPath.trim().length())
                shortcutPath = launchInfo.shortcutData.trim();
        }

        // The "wac_shortcut_intent" extra, when present, overrides both values above.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("wac_shortcut_intent")) {
                shortcutPath = getIntent().getExtras().getString("wac_shortcut_intent");
            }
        }

        app = (WebAppApplication) getApplication();

        appConfig = app.getAppConfig();
        analytics = app.getAnalytics();
        // The Application subclass supplies the shared config and analytics; billing uses the TV
        // and theme flags worked out above.
        billing = new IapManager(this, appConfig.getBillingKey(), appConfig.getAppId(), appConfig.getBillingProductId(), isTvMode(), isDarkTheme());

        // Device type in order: TV ("firetv" on store "3"), otherwise tablet when the width is at
        // least 600 dp, otherwise phone.
        deviceType = "phone";
        displayMetrics = getResources().getDisplayMetrics();
        dpScale = displayMetrics.densityDpi;

        if (tvMode) {
            deviceType = "tv";
            if (appConfig.getStoreId().contentEquals("3"))
                deviceType = "firetv";
        } else {
            // Width in dp is pixels divided by density. 1200 px at density 2.0 gives 600 dp, a
            // tablet; 1080 px at 2.625 gives about 411 dp, a phone.
            if (displayMetrics.widthPixels / displayMetrics.density >= 600)
                deviceType = "tablet";
        }

        // The market client gets the device type and TV flag worked out above, so they must be set
        // first.
        marketClient = new MarketClient(this, getString(R.string.ape_market_id), appConfig.getStoreId(), tvMode, deviceType);

        // Analytics and the market client are initialised only for bundled content, and launch
        // screens are tracked per platform.
        if (getString(R.string.run_from_server).contentEquals("0")) {
            analytics.init(appConfig.getAnalyticsId());
            marketClient.init(appConfig.getTrackingId());

            if (tvMode) {
                analytics.trackEvent("TV App", "Opened", getString(R.string.app_name), true);
                if (appConfig.getStoreId().contentEquals("3"))
                    analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Fire TV", true);
                else
                    analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
            } else
                analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);

            if (!getString(R.string.supplemental_analytics_id).contentEquals("0"))
                analytics.addTracker(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
        }

        // Layout views such as the splash, the web view holder and the banner containers exist
        // only after this, so finishInit must run later.
        setContentView(R.layout.new_layout);

        if (getResources().getBoolean(R.bool.keep_screen_on))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // fgmMode is read here and makes isPremium true from now on, before premiumManager is
        // built.
        fgmMode = getResources().getBoolean(R.bool.i_fgm);
        storeId = appConfig.getStoreId();
        marketId = getString(R.string.ape_market_id);

        String paypalId = getString(R.string.paypal_id);
        String playSaId = getString(R.string.gplay_sub_id);
        String playSkuId = getString(R.string.gplay_premium_sku);
        String amazonSkuId = getString(R.string.amazon_premium_sku);

        menuItems = new ArrayList<>();

        // The purchase listener is set before init, so a purchase that completes during init still
        // calls onPremiumPurchased.
        premiumManager = new PremiumManager(this, storeId, paypalId, playSaId, playSkuId, amazonSkuId);
        premiumManager.setPurchaseListener(new PremiumManager.PurchaseListener() {
            @Override
            public void onPurchased(String sku) {
                onPremiumPurchased(sku);
            }
        });

        premiumManager.init();

        toolbar = null;

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The license file is applied only after init and consumed once through the flag.
        if (pendingPremiumRestore) {
            pendingPremiumRestore = false;
            premiumManager.applyLicenseFile(launchInfo.file, marketId, getString(R.string.app_name));
        }

        SharedPreferences.Editor editor = prefs.edit();
        String oldDefaultFilesPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name);

        filesPath = getFilesDir().getAbsolutePath();

        // has_init_folder true means files from init_folder_path still need moving into the
        // current internal files path.
        boolean hasInit = prefs.getBoolean("has_init_folder", false);
        String lastFilesPath = prefs.getString("init_folder_path", "0");

        // Move saved files from an older data folder into the internal files folder, again at the next start if any fails
        if (hasInit) {
            // Example: the old folder holds saves, cache and audio. cache and audio are skipped,
            // and saves is copied to filesPath/saves unless that already exists. If a copy fails,
            // the partial destination is deleted and migrated becomes false. The flag then stays
            // true, so the next start retries only the missing entries.
            boolean migrated = true;
            if (!lastFilesPath.contentEquals(filesPath)) {
                File lastFilesFolder = new File(lastFilesPath);
                File[] contents = lastFilesFolder.listFiles();

                if (contents != null) {
                    for (int i = 0; i < contents.length; i++) {
                        File f = contents[i];
                        String name = f.getName();
                        // The cache and audio folders are never carried over.
                        if (name.contentEquals("cache") || name.contentEquals("audio"))
                            continue;

                        File dest = new File(filesPath + "/" + f.getName());
                        if (dest.exists())
                            continue; // copied at an earlier start
                        Log.d("MIGRATE FILE", "Source: " + f.getAbsolutePath());
                        Log.d("MIGRATE FILE", "Dest: " + dest.getAbsolutePath());
                        try {
                            copyFile(f, dest);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dest.delete();
                            migrated = false;
                        }
                    }
                }
            }

            // The flag is cleared only when every copy succeeded, or when the old path is the same
            // as the current one.
            editor.putBoolean("has_init_folder", !migrated);
            editor.apply();
        }

        // The internal files path becomes the data folder for the bridge, and appTheme is passed
        // on.
        finishInit(filesPath, appTheme);
    }

    /**
     * Each entry becomes a menu item. Visible entries get a 24 dp tinted icon and appear in the
     * action bar when room allows; hidden entries keep no icon and go to the overflow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuItems == null)
            return false;

        for (MenuEntry e : menuItems) {
            MenuItem menuAdd = menu.add(e.title);

            // The icon resource must be a bitmap, because scaleIcon casts it to BitmapDrawable.
            if (!e.hidden) {
                Drawable d = ContextCompat.getDrawable(this, e.iconRes);
                d = scaleIcon(d);

                // White icons on dark theme colours; on light colours, black at 0x99 alpha (about
                // 60% opacity).
                String tint = "#ffffff";
                if (ThemeHelper.isLightColor(themeColor))
                    tint = "#99000000";

                d.setTint(Color.parseColor(tint));

                menuAdd.setIcon(d);
                menuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return true;
    }

    /**
     * One options-menu entry: its title, icon resource, and whether it is left out of the action
     * bar.
     */
    private class MenuEntry {
        public String title;
        public int iconRes;
        public boolean hidden;
    }

    /**
     * The bridge, banner manager and premium manager are told first. The web view is torn down 400
     * ms later, and that teardown ends the process when a web view exists.
     */
    @Override
    public void onDestroy() {
        if (jsBridge != null)
            jsBridge.onDestroy();

        if (adManager != null)
            adManager.onDestroy();

        if (premiumManager != null)
            premiumManager.onDestroy();

        // This Handler uses the main looper, so destroyWebView runs on the UI thread after
        // super.onDestroy has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                destroyWebView();
            }
        }, 400);

        super.onDestroy();
    }

    /**
     * While the overlay is visible, the default handling runs. For a known gamepad's move events,
     * handleJoystickMotion's result is returned without calling the default handling.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (menuOverlay != null && menuOverlay.getVisibility() == View.VISIBLE)
            return super.onGenericMotionEvent(event);

        // Only ACTION_MOVE from a listed gamepad goes to the axis mapping; other sources and
        // actions reach the default handling.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            for (int i : gamepadIds) {
                if (i == event.getDeviceId()) {
                    return handleJoystickMotion(event, i);
                }
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Pressed flags for one device. The d-pad and the left stick share up, down, left and right,
     * so either input can set them and either can release them.
     */
    private class GamepadState {
        public boolean up = false;
        public boolean down = false;
        public boolean left = false;
        public boolean right = false;
        public boolean rightUp = false;
        public boolean rightDown = false;
        public boolean rightLeft = false;
        public boolean rightRight = false;
        public boolean leftTrigger = false;
        public boolean rightTrigger = false;
        public boolean buttonA = false;
        public boolean buttonB = false;
        public boolean buttonX = false;
        public boolean buttonY = false;
        public boolean leftBumper = false;
        public boolean rightBumper = false;
        public boolean leftStick = false;
        public boolean rightStick = false;
        public boolean start = false;
        public boolean select = false;
    }

    public boolean isKidGloveMode() {
        return kidSafe;
    }

    /**
     * Banners show only when disable_banners is exactly "N", the user is not premium and no no-ads
     * period is active. On TV, nothing is shown or cleared. bannerContainer and, for free users,
     * adManager must exist, so this works only after finishInit.
     */
    public void refreshBanner() {
        // Any value of disable_banners other than "N", such as "Y", removes the banner.
        if (isPremium() || !getString(R.string.disable_banners).contentEquals("N") || noAdsPeriod) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
        } else {
            if (!tvMode) {
                adManager.showBanner(bannerContainer, ThemeHelper.toBannerColor(appTheme));
            }
        }
    }

    /**
     * Checked in order: the fgm flag, demo_mode "Y", the premium manager, then store billing. The
     * first one that is true makes the user premium.
     */
    public boolean isPremium() {
        if (fgmMode)
            return true;

        if (getString(R.string.demo_mode).contentEquals("Y"))
            return true;

        if (premiumManager != null && premiumManager.isPremium()) {
            if (premiumManager == null) {
                Log.d("getIsPremium", "YEAH ITS NULL");
            }

            return true;
        }

        if (billing != null && billing.isPremium())
            return true;

        return false;
    }

    public JsBridge getWebBridge() {
        return jsBridge;
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    public boolean hasRenderCrashed() {
        return renderCrashed;
    }

    /**
     * Face, shoulder, stick and menu buttons are always forwarded, so key repeats send repeated
     * downs. D-pad directions are sent once per press through the shared flags. Unmapped codes
     * return false so the caller can try other handling.
     */
    private boolean handleGamepadDown(int keyCode, int deviceId) {
        String button = "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                button = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                button = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                button = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                button = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                button = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                button = "rb";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                button = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                button = "rs";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                button = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                button = "start";
                break;

            // Because the flag is shared with the left stick, holding the stick up makes a d-pad
            // up press return true without sending anything.
            case KeyEvent.KEYCODE_DPAD_UP:
                button = "up";
                if (gamepadStates.get(deviceId).up)
                    return true;
                gamepadStates.get(deviceId).up = true;
                break;


            case KeyEvent.KEYCODE_DPAD_DOWN:
                button = "down";
                if (gamepadStates.get(deviceId).down)
                    return true;
                gamepadStates.get(deviceId).down = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                button = "left";
                if (gamepadStates.get(deviceId).left)
                    return true;
                gamepadStates.get(deviceId).left = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                button = "right";
                if (gamepadStates.get(deviceId).right)
                    return true;
                gamepadStates.get(deviceId).right = true;
                break;

            // Returning false lets the caller's keyboard check and the default dispatch see the
            // key.
            default:
                return false;
        }

        sendGamepadDown(button, Integer.toString(deviceId));
        return true;
    }

    /**
     * Mirrors handleGamepadDown. A d-pad release whose flag is already clear, for example after
     * the stick released it, is consumed without sending an up.
     */
    private boolean handleGamepadUp(int keyCode, int deviceId) {
        String button = "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                button = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                button = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                button = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                button = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                button = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                button = "rb";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                button = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                button = "rs";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                button = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                button = "start";
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                button = "up";
                // Returns true without sending, so no second "up" release reaches the page.
                if (!gamepadStates.get(deviceId).up)
                    return true;

                gamepadStates.get(deviceId).up = false;
                break;


            case KeyEvent.KEYCODE_DPAD_DOWN:
                button = "down";
                if (!gamepadStates.get(deviceId).down)
                    return true;
                gamepadStates.get(deviceId).down = false;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                button = "left";
                if (!gamepadStates.get(deviceId).left)
                    return true;
                gamepadStates.get(deviceId).left = false;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                button = "right";
                if (!gamepadStates.get(deviceId).right)
                    return true;
                gamepadStates.get(deviceId).right = false;
                break;

            default:
                return false;
        }

        sendGamepadUp(button, Integer.toString(deviceId));
        return true;
    }

    /**
     * Maps remote and keyboard keys to gamepad names: d-pad to directions, centre to "a",
     * play/pause to "start", rewind to "lb", fast forward to "rb". No pressed state is kept, so
     * key repeats send repeated downs.
     */
    private boolean onGamepadKeyDown(int keyCode, int deviceId) {
        String button = "";

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                button = "up";
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                button = "down";
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                button = "left";
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                button = "right";
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                button = "a";
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                button = "start";
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                button = "lb";
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                button = "rb";
                break;

            default:
                return false;
        }

        sendGamepadDown(button, Integer.toString(deviceId));
        return true;
    }

    private boolean onGamepadKeyUp(int keyCode, int deviceId) {
        String button = "";

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                button = "up";
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                button = "down";
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                button = "left";
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                button = "right";
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                button = "a";
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                button = "start";
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                button = "lb";
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                button = "rb";
                break;

            default:
                return false;
        }

        sendGamepadUp(button, Integer.toString(deviceId));
        return true;
    }

    /**
     * Runs on purchase. It thanks the user, removes the banner, and reports the sale to the market
     * client and analytics.
     */
    private void onPremiumPurchased(String sku) {
        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        hideBannerForPremium();
        marketClient.trackPremiumPurchase(getString(R.string.premium_price));
        // premium_price must parse as a double, for example "2.99"; otherwise parseDouble throws
        // after the steps above have already run.
        analytics.trackPurchase(getString(R.string.app_name) + " Premium Upgrade", sku, Double.parseDouble(getString(R.string.premium_price)));
    }

    /**
     * Clears the native banner and tells the page, through finalizePremiumAndRemoveBannerAds, to
     * finish the premium state.
     */
    public void hideBannerForPremium() {
        bannerContainer.removeAllViews();
        bannerContainer.setVisibility(View.GONE);
        loadUrl("javascript:finalizePremiumAndRemoveBannerAds()");
    }

    /**
     * Rebuilds both id lists and resets all pressed flags from the devices connected now. It runs
     * on every resume and when a key comes from an unknown keyboard.
     */
    private void scanGamepads() {
        gamepadIds = new ArrayList<>();
        keyboardIds = new ArrayList<>();
        gamepadStates = new TreeMap<>();

        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            int sources = device.getSources();

            int gamepadSources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

            // Both the GAMEPAD and JOYSTICK source bits must be present. A d-pad-only remote
            // reports neither, so it can only be listed as a keyboard.
            if ((sources & gamepadSources) == gamepadSources) {
                gamepadIds.add(deviceId);
                gamepadStates.put(deviceId, new GamepadState());
            }

            int keyboardSources = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;

            // Non-alphabetic keyboards with a d-pad (remotes) act as simple controllers
            boolean isStandardKeyboard = (sources & keyboardSources) == keyboardSources && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC;

            if (isStandardKeyboard)
                keyboardIds.add(deviceId);
        }
    }

    /**
     * Runs on the UI thread because loadUrl must run there. Button names are fixed words and
     * device ids are decimal digits, so the quoted arguments need no escaping.
     */
    private void sendGamepadDown(final String button, final String deviceId) {
        Log.d("Web App Core", "GAMEPAD DOWN: " + button);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls the page's gamepadDown(button, deviceId); the id is passed as a string.
                loadUrl("javascript:gamepadDown('" + button + "','" + deviceId + "')");
            }
        });
    }

    private void sendGamepadUp(final String button, final String deviceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:gamepadUp('" + button + "','" + deviceId + "')");
            }
        });
    }

    /**
     * Builds a new web view in wvHolder with a fresh JsBridge exposed as "Android". It is called
     * from finishInit and after a renderer crash. bannerContainer and dataDir must already be set.
     */
    private void createWebView() {
        Log.d("WebAppCore", "gooseUpWebView");

        // The banner container is the only ad view given to the bridge.
        ArrayList<View> adViews = new ArrayList<>();
        adViews.add(bannerContainer);

        FrameLayout wvHolder = findViewById(R.id.wvHolder);
        webView = new ContentWebView(this);
        wvHolder.addView(webView);

        // Transparent views use a software layer; all others use hardware.
        if (isTransparencyAllowed()) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        } else
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // On the first call, interstitialAds and adManager are still null because initAds runs
        // later. initAds then hands them over through setAdManagers. After a crash, the current
        // managers are passed here.
        jsBridge = new JsBridge(this, adViews, dataDir, pendingUri, interstitialAds, premiumManager, adManager);
        webView.addJavascriptInterface(jsBridge, "Android");

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setHapticFeedbackEnabled(false);
        webView.setFocusable(true);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // Pages loaded from file URLs cannot read other files or other origins, even though the
        // view itself may load files and content URIs.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setAppCacheEnabled(true);

        // Server-hosted apps use any cached copy, even a stale one, before going to the network.
        if (getString(R.string.run_from_server).contentEquals("1"))
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Premium users get no ad managers at all. Otherwise this builds the interstitial and banner
     * managers, sets the kid-safety and no-ads flags, and attaches extra networks by store and
     * device rules.
     */
    private void initAds() {
        Log.d("Web App Core", "GOOSE UP ADS");

        if (isPremium()) {
            Log.d("Web App Core", "WE ARE PREMIUM");
            return;
        }

        boolean admobGplayOnly = true;

        // Only store "2" reads the no-ads period, the kid-safety option and the AdMob Play-only
        // option; every other store clears them.
        if (appConfig.getStoreId().contentEquals("2")) {
            noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);

            if (getResources().getBoolean(R.bool.kid_glove_advertising)
                    || noAdsPeriod)
                kidSafe = true;

            if (!getResources().getBoolean(R.bool.admob_gplay_only)) {
                admobGplayOnly = false;
            }
        } else {
            noAdsPeriod = false;
            admobGplayOnly = false;
        }


        if (appConfig.getStoreId().contentEquals("3") && admobGplayOnly) {
            admobInterstitialId = "0";
            admobUnitId = "0";
        }

        interstitialAds = new InterstitialAdManager(this, appConfig.getStoreId(), admobInterstitialId, colorTvAppId, appConfig.getAppId());
        interstitialAds.load();

        // Off TV, the Amazon id is attached unless it is "0". The Mobfox id is attached unless it
        // is "0" or kidSafe is set. On store "2", disable_recent_apps "Y" blocks both.
        if (!tvMode) {
            if (!amazonId.contentEquals("0")) {
                if (appConfig.getStoreId().contentEquals("2")
                        && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                } else
                    interstitialAds.setAmazonId(amazonId);
            }

            if (!kidSafe && !mobfoxId.contentEquals("0")) {
                if (appConfig.getStoreId().contentEquals("2")
                        && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                    Log.d("Web App Core", "MOBFOX BLOCKED");
                } else
                    interstitialAds.setMobfoxId(mobfoxId);
            }
        }

        // The banner manager gets the kid-safety flag and the AdHelper made in finishInit; the
        // same Amazon and Mobfox rules then apply to it.
        adManager = new BannerAdManager(this, appConfig.getStoreId(), appConfig.getAppId(), admobAppId, admobUnitId, kidSafe, adHelper);
        adManager.setAnalytics(analytics);

        if (!tvMode) {
            if (!amazonId.contentEquals("0")) {
                if (appConfig.getStoreId().contentEquals("2")
                        && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                } else
                    adManager.setAmazonId(amazonId);
            }

            if (!kidSafe && !mobfoxId.contentEquals("0")) {
                if (appConfig.getStoreId().contentEquals("2")
                        && getString(R.string.disable_recent_apps).contentEquals("Y")) {
                    Log.d("Web App Core", "MOBFOX BLOCKED");
                } else
                    adManager.setMobfoxId(mobfoxId);
            }

            // The Facebook placement is set only on banners, and only off TV.
            if (!facebookBannerPlacement.contentEquals("0"))
                adManager.setFacebookPlacement(facebookBannerPlacement);
        }

        // The bridge was built in createWebView before these managers existed; this gives it the
        // live instances.
        jsBridge.setAdManagers(adManager, interstitialAds);
    }

    /**
     * Tears down the web view: the bridge reference is dropped, the view is detached and blanked,
     * the interface removed, loading stopped, history and cache cleared, timers paused, and the
     * view destroyed. It returns without ending the process when there is no web view.
     */
    private void destroyWebView() {
        if (webView == null)
            return;

        FrameLayout wvHolder = findViewById(R.id.wvHolder);
        if (wvHolder == null) {
            Log.d("WebAppCore", "null holder");
        } else {
            if (jsBridge != null)
                jsBridge = null;

            wvHolder.removeView(webView);

            Log.d("WebAppCore", "destroy webview");

            // about:blank is loaded before the view is destroyed, so the old page's scripts stop
            // running.
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.removeJavascriptInterface("Android");
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.onPause();

            webView.destroyDrawingCache();
            webView.pauseTimers();
            webView.destroy();

            webView = null;

            wvHolder.removeAllViews();
        }

        // Ends the process once the web view is torn down
        System.exit(0);
    }

    private void checkOrientation() {
        if (orientationLocked)
            return;
    }

    /**
     * Locks the screen to the orientation it has now, using both rotation and size, since the
     * natural orientation differs between devices. Example: rotation 90 with width greater than
     * height gives landscape and sets the flag. On a device whose natural orientation is
     * landscape, the same rotation gives reverse portrait and leaves the flag clear.
     */
    private void lockOrientation() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int rotation = defaultDisplay.getRotation();
        Point size = new Point();

        defaultDisplay.getSize(size);

        int height = size.y;
        int width = size.x;

        // Locks to the current orientation; only landscape locks set orientationLocked
        switch (rotation) {
            // Each case picks the landscape or portrait variant that matches the current width and
            // height; only landscape results set orientationLocked.
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationLocked = true;
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;

            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    orientationLocked = true;
                }
                break;

            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    orientationLocked = true;
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case Surface.ROTATION_0:
            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationLocked = true;
                }
                break;
        }
    }

    /**
     * True until the first clearSplash, which uses it to run the launch work once.
     */
    private boolean splashPending = true;

    /**
     * Also called after a renderer crash and after the short delay in finishInit; it does nothing
     * while homeUrl or the web view is missing.
     */
    private void loadHomePage() {
        loadUrl(homeUrl);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Reads the ad ids, builds game services when a scores id is set, sets the data folder and
     * banner container, and creates the web view. It then picks homeUrl, locks orientation for
     * free users with banners, creates the AdHelper, sets up ads and audio, and loads the home
     * page 100 ms later. The steps must stay in this order.
     */
    private void finishInit(String saveDataPath, final String defaultStatusColor) {
        Log.d("WAC", "FINISH INIT");

        storeId = appConfig.getStoreId();
        marketId = getString(R.string.ape_market_id);

        admobAppId = getString(R.string.admob_app);
        admobUnitId = getString(R.string.admob_id);
        admobInterstitialId = getString(R.string.admob_interstitial);
        facebookBannerPlacement = getString(R.string.facebook_banner_placement_new);
        mobfoxId = getString(R.string.mobfox_id);
        amazonId = getString(R.string.amazon_id);

        colorTvAppId = "0";

        if (appConfig.getStoreId().contentEquals("2"))
            colorTvAppId = getString(R.string.colortv_gplay);

        if (appConfig.getStoreId().contentEquals("3"))
            colorTvAppId = getString(R.string.colortv_amazon);

        // playGames stays null when ape_apps_scores_id is "0"; every game-services method in this
        // class checks for that.
        if (!getString(R.string.ape_apps_scores_id).contentEquals("0")) {
            playGames = new GameServices(this, appConfig.getStoreId(), appConfig.getTrackingId(), getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), isTvMode());

            playGames.setSignInListener(playGamesListener);
        }

        initialized = true;

        // Must be set before createWebView, which gives it to the bridge.
        dataDir = new File(saveDataPath);

        noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);

        // banner_ad_on_top chooses the upper container; createWebView reads this field, so it must
        // be assigned before that call.
        bannerContainer = findViewById(getResources().getBoolean(R.bool.banner_ad_on_top) ? R.id.ad_container_upper : R.id.ad_container);
        // With translucent bars, fitsSystemWindows pads the layout below them, and clipToPadding
        // false still lets content draw under them.
        if (isTransparencyAllowed()) {
            ConstraintLayout baseLayout = findViewById(R.id.base_layout_view);
            baseLayout.setFitsSystemWindows(true);
            baseLayout.setClipToPadding(false);
        }

        checkOrientation();

        // The web view exists before homeUrl is set; the delayed load below happens after both are
        // ready.
        createWebView();

        // Bundled content is served from the app's assets unless run_from_server is "1".
        homeUrl = "file:///android_asset/html5/index.html";

        if (getString(R.string.run_from_server).contentEquals("1")) {
            String host = "0";

            if (tvMode)
                host = "1";

            // The app name is lowercased and its spaces become hyphens. The host segment is "1" on
            // TV and "0" otherwise, followed by the store id. For example, "My App" on TV with
            // store "2" ends in "/my-app/androidhost/1/2/".
            homeUrl = "https://www.webapps.example/" + getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/androidhost/" + host + "/" + appConfig.getStoreId() + "/";
        }

        // Orientation is locked only for free users with banners enabled.
        if (!isPremium() && getString(R.string.disable_banners).contentEquals("N"))
            lockOrientation();

        // Created before initAds because the banner manager receives it.
        adHelper = new AdHelper(this);

        initAds();

        // Until this point, requestAudioFocus and abandonAudioFocus return at once.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The home page loads 100 ms later on the main thread, after onCreate has returned.
        new Handler().postDelayed(this::loadHomePage, 100);
    }

    /**
     * Tells the ad managers, the page and the bridge about the pause and releases audio focus. On
     * stores other than "3" it also pauses the web view, and its timers when pause_timers_on_pause
     * is set.
     */
    @Override
    public void onPause() {
        resumed = false;

        if (adManager != null)
            adManager.onPause();

        if (interstitialAds != null)
            interstitialAds.onPause();

        // The page's onPause() is called while the web view still runs, so its script can react
        // before the view pauses.
        pendingUrl = null;
        loadUrl("javascript:onPause()");

        abandonAudioFocus();

        if (jsBridge != null)
            jsBridge.onPause();

        super.onPause();

        // On store "3" the web view is never paused here, so its page keeps running in the
        // background.
        if (appConfig != null && !appConfig.getStoreId().contentEquals("3")) {
            if (webView != null) {
                Log.d("WebAppCore", "pause webview");
                webView.onPause();

                if (getResources().getBoolean(R.bool.pause_timers_on_pause))
                    webView.pauseTimers();
            }
        }
    }

    /**
     * Handles the camera (142) and audio (143) prompts raised by ChromeClient and passes every
     * other code to the bridge and the app config.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked. If no web request is waiting, the bridge is told
            // instead, because it asked for the camera itself.
            case 142: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingCameraRequest != null)
                        pendingCameraRequest.grant(pendingCameraRequest.getResources());
                    else {
                        if (jsBridge != null)
                            jsBridge.onCameraPermissionGranted();
                    }
                }
                pendingCameraRequest = null;

                return;
            }

            // Only the first result, RECORD_AUDIO, decides the grant; MODIFY_AUDIO_SETTINGS is
            // asked for alongside it but not checked.
            case 143: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingAudioRequest != null)
                        pendingAudioRequest.grant(pendingAudioRequest.getResources());
                }

                return;
            }

            // Codes other than 142 and 143 go to both the bridge and the app config.
            default: {
                if (jsBridge != null)
                    jsBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);

                if (appConfig != null)
                    appConfig.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Asks for full, long-lived focus on the music stream. The flag is set only on an immediate
     * grant; later changes arrive through audioFocusListener.
     */
    public void requestAudioFocus() {
        if (audioManager == null)
            return;

        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocused = true;
        }
    }

    /**
     * Clears the flag only when the manager reports success. Called on every pause.
     */
    public void abandonAudioFocus() {
        if (audioManager == null)
            return;

        int result = audioManager.abandonAudioFocus(audioFocusListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocused = false;
        }
    }

    /**
     * Rescans input devices so controllers connected while the app was away are listed. It then
     * resumes the ad, premium and bridge helpers, and the web view on stores other than "3".
     */
    @Override
    public void onResume() {
        Log.d("WAC", "ON RESUME");

        resumed = true;

        super.onResume();

        // The rescan resets all pressed flags, so directions held across a pause start released.
        scanGamepads();

        if (adManager != null)
            adManager.onResume();

        if (interstitialAds != null)
            interstitialAds.onResume();

        if (premiumManager != null)
            premiumManager.onResume();

        if (jsBridge != null)
            jsBridge.onResume();

        // Store "3" never paused the web view in onPause, so it is not resumed here either.
        if (appConfig != null && !appConfig.getStoreId().contentEquals("3")) {
            if (webView != null) {
                Log.d("WebAppCore", "resume webview");
                webView.onResume();

                if (getResources().getBoolean(R.bool.pause_timers_on_pause))
                    webView.resumeTimers();
            }
        }

        // The page's onResume() is called only once it has loaded and has set Play Games
        // visibility.
        if (playGamesVisible && pageLoaded) {
            loadUrl("javascript:onResume()");
        }
    }

    /**
     * Start and stop are forwarded to the bridge and to game services when they exist.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (jsBridge != null)
            jsBridge.onStart();

        if (playGames != null)
            playGames.onStart();
    }

    /**
     * The bridge and game services are stopped before the activity's own onStop.
     */
    @Override
    public void onStop() {
        if (jsBridge != null)
            jsBridge.onStop();

        if (playGames != null)
            playGames.onStop();

        super.onStop();
    }

    /**
     * Called when the page reports it has loaded; this enables the page's onResume() calls in
     * onResume.
     */
    public void markPageLoaded() {
        pageLoaded = true;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
