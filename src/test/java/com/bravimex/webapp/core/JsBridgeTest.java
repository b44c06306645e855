/*
 * Robolectric tests that launch the real activity through LaunchApp and call the bridge the way
 * the page's script would. They then check the views, preferences, toasts and log lines that
 * result.
 */
package com.bravimex.webapp.core;

import static com.bravimex.webapp.core.LaunchApp.launch;
import static com.bravimex.webapp.core.LaunchApp.logged;
import static com.bravimex.webapp.core.LaunchApp.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.bravimex.anova.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    @Test
    public void pageReadyClearsSplashRunsLaunchHooksAndShowsBanner() throws Exception {
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE);
        // A stored build id of 0 differs from the app's, so this launch counts as an update and
        // shows the update toast checked below.
        config.edit().putString("last_build_id", "0").apply();
        WebAppActivity activity = launch(null).get();

        page(activity).markPageLoaded();
        page(activity).clearSplash();

        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals(1, config.getInt("launch_count", 0));
        assertEquals(1, config.getInt("free_launch_count", 0));
        assertEquals("Updated to build 1", ShadowToast.getTextOfLatestToast());
        ViewGroup banner = activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());

        // The hooks run once a launch
        page(activity).clearSplash();
        assertEquals(1, config.getInt("launch_count", 0));
    }

    @Test
    public void launchFileIsReadAndClearedAndShortcutPathRead() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "level.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("level 3");
        }
        // The file Uri becomes the pending file the page reads, and the extra becomes its shortcut
        // path.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("shortcut_path", "levels/");
        JsBridge page = page(launch(intent).get());

        assertEquals("level 3", page.getPendingFile());
        assertEquals("levels/", page.getShortcutPath());
        page.clearPendingFile();
        // After clearing, the read returns an empty string, as when no file was given at launch.
        assertEquals("", page.getPendingFile());
    }

    @Test
    public void gameServiceCallsReachTheGameServices() throws Exception {
        JsBridge page = page(launch(null).get());

        // Each call is checked by the exact text its handler logs under the GameServices tag; an
        // event amount of 2 is logged with a leading plus, as +2.
        page.submitScore("board-1", 1200);
        page.submitLeaderboard("board-2", "900", "check");
        page.reportAchievement("first-win");
        page.reportPlayGamesEvent("rounds", 2, "level-end");
        page.logPlayGamesEvent("boss", "level-5", "won");

        assertTrue(logged("GameServices", "score board-1 1200"));
        assertTrue(logged("GameServices", "leaderboard board-2 900 check"));
        assertTrue(logged("GameServices", "achievement first-win"));
        assertTrue(logged("GameServices", "event rounds +2 level-end"));
        assertTrue(logged("GameServices", "log boss level-5 won"));
    }

    @Test
    public void analyticsAndMarketEventsReachTheirClients() throws Exception {
        JsBridge page = page(launch(null).get());

        page.trackEvent("Game", "Start", "Level 1", false);
        page.trackMarketEvent("Game", "End", "Level 2");

        assertTrue(logged("Analytics", "event Game / Start / Level 1 / false"));
        // The market line starts with tracking-1, which trackMarketEvent is not given, so the
        // logged text has more than the call's three arguments.
        assertTrue(logged("MarketClient", "event tracking-1 / Game / End / Level 2"));
    }

    @Test
    public void dataSavedIsLoadedBackAndAnEmptyNameDoesNoHarm() throws Exception {
        JsBridge page = page(launch(null).get());

        assertTrue(page.saveData("slot1", "{\"level\":4}"));
        assertEquals("{\"level\":4}", page.loadData("slot1"));

        // An empty name resolves to the data folder itself: the save fails, the load returns an
        // empty string, and slot1 is left as it was.
        assertFalse(page.saveData("", "lost"));
        assertEquals("", page.loadData(""));
        assertEquals("{\"level\":4}", page.loadData("slot1"));
    }
}
