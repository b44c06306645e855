/*
 * Robolectric tests of the paid and ad-supported paths as seen from the page: the premium
 * purchase, refusal of a licence file, the ad loads a free user gets, the TV layout without
 * banners, and the page's Play Games button. Each test launches through LaunchApp and drives the
 * bridge. It then checks toasts, dialogs, the last javascript: URL and tagged log lines.
 */
package com.bravimex.webapp.core;

import static com.bravimex.webapp.core.LaunchApp.lastUrl;
import static com.bravimex.webapp.core.LaunchApp.launch;
import static com.bravimex.webapp.core.LaunchApp.logged;
import static com.bravimex.webapp.core.LaunchApp.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravimex.anova.launcher.R;
import com.premium.billing.PremiumManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PremiumAdsAndGamesTest {
    @Test
    public void upgradeIsTrackedAndOnlyACompletedPurchaseMakesTheUserPremium() throws Exception {
        WebAppActivity activity = launch(null).get();
        JsBridge page = page(activity);
        page.clearSplash();
        assertTrue(page.canPurchasePremium());

        page.showPremiumUpgrade();
        assertTrue(logged("Analytics", "checkout Web App Premium Upgrade / Google Play"));
        // Starting the upgrade records the checkout but does not make the user premium.
        assertFalse(page.isPremium());

        // The test's own call on the billing stand-in completes the purchase
        Field premiumManager = WebAppActivity.class.getDeclaredField("premiumManager");
        // The activity keeps its manager in a private field, so reflection is used to reach it.
        premiumManager.setAccessible(true);
        ((PremiumManager) premiumManager.get(activity)).completePurchase();

        assertTrue(page.isPremium());
        assertFalse(page.canPurchasePremium());
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        // The page is told through a javascript: URL to switch itself to premium and drop its
        // banner ads.
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastUrl(activity));
        assertTrue(logged("MarketClient", "premium purchase 2.99 / webapp-market"));
        assertTrue(logged("Analytics", "purchase Web App Premium Upgrade / premium_upgrade / 2.99"));
        page.refreshBanner();
        ViewGroup banner = activity.findViewById(R.id.ad_container);
        // After the purchase, a banner refresh empties and hides the container instead of loading
        // an ad.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void licenceFileIsRefusedAndNotHandedToThePage() throws Exception {
        File licence = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Premium.AMK");
        // An empty file with this name is enough for the launch to try to verify it as a licence.
        licence.createNewFile();
        JsBridge page = page(launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(licence))).get());

        assertEquals("This licence file for Web App could not be verified", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isPremium());
        // The refused file is not kept as the pending file, so the page reads an empty string.
        assertEquals("", page.getPendingFile());
    }

    @Test
    public void freeUserGetsInterstitialAndBottomBannerFromTheAllowedNetworks() throws Exception {
        WebAppActivity activity = launch(null).get();
        page(activity).clearSplash();

        // Loads are checked by their exact logged text, which lists the store, app and each
        // network id as configured.
        assertTrue(logged("InterstitialAd", "load store=2 app=webapp admob=admob-interstitial-1 colortv=colortv-gplay-1 amazon=0 mobfox=0"));
        assertTrue(logged("BannerAd", "load store=2 app=webapp admob=admob-app-1/admob-banner-1 amazon=amazon-1 mobfox=mobfox-1 facebook=facebook-banner-1 kidSafe=false"));
        ViewGroup banner = activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        // Only the bottom container carries the banner; the upper one stays GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container_upper).getVisibility());

        page(activity).showInterstitial();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(interstitial.isShowing());
    }

    @Test
    public void tvGetsTheDarkFullscreenThemeAndNoBanner() throws Exception {
        UiModeManager uiModeManager = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
        // The UI mode is set to television before launch, so the activity starts as a TV app.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        WebAppActivity activity = launch(null).get();
        page(activity).clearSplash();

        assertEquals(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen, activity.getThemeResId());
        assertTrue(logged("Analytics", "event TV App / Opened / Web App / true"));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
        // No BannerAd line at all means no banner load was even attempted on TV.
        assertTrue(ShadowLog.getLogsForTag("BannerAd").isEmpty());
    }

    @Test
    public void signingInAndOutChangesThePagesButton() throws Exception {
        WebAppActivity activity = launch(null).get();
        JsBridge page = page(activity);
        page.setPlayGamesVisible(true);

        page.refreshPlayGames();
        // Refreshing signs in, so the page hides its sign-in button; disconnecting shows it again.
        assertEquals("javascript:setPlayGamesButtonVisible(false)", lastUrl(activity));
        page.disconnectPlayGames();
        assertEquals("javascript:setPlayGamesButtonVisible(true)", lastUrl(activity));
    }
}
