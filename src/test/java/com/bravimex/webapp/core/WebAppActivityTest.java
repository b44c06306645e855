/*
 * Robolectric tests of WebAppActivity as the user and the system meet it. They cover the startup
 * state, back and menu keys, gamepad and remote input, and camera requests from the page. They
 * also cover renderer crashes, URL routing, shortcut intents, audio focus, lifecycle calls into
 * the page, the one-time move of saved files, and direct script evaluation. Input tests register
 * fake devices before launch, then check the last javascript: URL the activity loaded, since every
 * input reaches the page that way.
 */
package com.bravimex.webapp.core;

import static com.bravimex.webapp.core.LaunchApp.lastUrl;
import static com.bravimex.webapp.core.LaunchApp.launch;
import static com.bravimex.webapp.core.LaunchApp.logged;
import static com.bravimex.webapp.core.LaunchApp.page;
import static com.bravimex.webapp.core.LaunchApp.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bravimex.anova.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {
    /**
     * Ids of the fake input devices; they reach the page as the second argument of gamepadDown and
     * gamepadUp, as '7' or '8'.
     */
    private static final int GAMEPAD = 7, REMOTE = 8;

    /**
     * Every test here calls this before launch, so the device is already known when the activity
     * starts.
     */
    private static void addInputDevice(int id, int sources, int keyboardType) {
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder()
                .setId(id).setName("device " + id).setSources(sources).setKeyboardType(keyboardType).build());
    }

    /**
     * Sends a down then an up for each key and records the last loaded URL after each event, so
     * every key adds two entries, in press order.
     */
    private static List<String> pressAndRelease(WebAppActivity activity, int deviceId, int... keyCodes) {
        List<String> urls = new ArrayList<>();
        for (int keyCode : keyCodes) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // The long constructor sets down time, event time, action, key code, repeat count
                // 0, meta state, device id and scan code, so the event carries the fake device's
                // id.
                activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0));
                urls.add(lastUrl(activity));
            }
        }
        return urls;
    }

    @Test
    public void launchShowsSplashLoadsHomePageAndTracksTheScreen() throws Exception {
        WebAppActivity activity = launch(null).get();

        assertTrue(activity.getApplication() instanceof WebAppApplication);
        // A phone launch gets the light theme; the TV test expects the dark fullscreen one
        // instead.
        assertEquals(android.R.style.Theme_DeviceDefault_Light_NoActionBar, activity.getThemeResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Loading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        assertTrue(page(activity) instanceof JsBridge);
        assertEquals("file:///android_asset/html5/index.html", lastUrl(activity));
        assertTrue(logged("Analytics", "screen Web App Core v1.0 for Android / true"));
        assertTrue(logged("MarketClient", "init tracking-1 / webapp-market / 2 / phone / tv false"));
        // A free user with banners gets the orientation locked
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void backGoesToThePageAndMenuToOnMenuPress() throws Exception {
        WebAppActivity activity = launch(null).get();

        // Back does not finish the activity; the page decides what it means through
        // interfaceBackPress.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:interfaceBackPress()", lastUrl(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("javascript:onMenuPress()", lastUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gamepadButtonsAndDpadReachThePageWithRepeatsSuppressed() throws Exception {
        addInputDevice(GAMEPAD, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
        WebAppActivity activity = launch(null).get();

        assertEquals(List.of("javascript:gamepadDown('a','7')", "javascript:gamepadUp('a','7')"),
                pressAndRelease(activity, GAMEPAD, KeyEvent.KEYCODE_BUTTON_A));

        // A held d-pad key repeats its down event: only the first reaches the page
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, GAMEPAD, 0));
        // Loading a marker first makes a swallowed repeat visible: had the repeated down reached
        // the page, the last URL would no longer be the marker.
        activity.loadUrl("javascript:marker()");
        // Repeat count 1 marks this down as a held-key repeat.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1, 0, GAMEPAD, 0));
        assertEquals("javascript:marker()", lastUrl(activity));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0, 0, GAMEPAD, 0));
        assertEquals("javascript:gamepadUp('up','7')", lastUrl(activity));
    }

    @Test
    public void sticksAndTriggersCrossTheThresholdOnce() throws Exception {
        addInputDevice(GAMEPAD, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
        WebAppActivity activity = launch(null).get();

        // An X value of -0.9 is past the stick threshold, so the left press is sent and the event
        // is reported handled.
        assertTrue(activity.onGenericMotionEvent(stick(MotionEvent.AXIS_X, -0.9f)));
        assertEquals("javascript:gamepadDown('left','7')", lastUrl(activity));
        // At -0.8 the stick is still past the threshold, so nothing new is sent and the event is
        // reported not handled.
        assertFalse(activity.onGenericMotionEvent(stick(MotionEvent.AXIS_X, -0.8f)));
        // Returning to 0 releases the direction and sends the matching up.
        assertTrue(activity.onGenericMotionEvent(stick(MotionEvent.AXIS_X, 0f)));
        assertEquals("javascript:gamepadUp('left','7')", lastUrl(activity));

        // A right trigger at 0.4 stays below the trigger threshold; the gas axis at 0.5 crosses it
        // and is sent as 'rt'.
        assertFalse(activity.onGenericMotionEvent(stick(MotionEvent.AXIS_RTRIGGER, 0.4f)));
        assertTrue(activity.onGenericMotionEvent(stick(MotionEvent.AXIS_GAS, 0.5f)));
        assertEquals("javascript:gamepadDown('rt','7')", lastUrl(activity));
    }

    /**
     * Builds a one-pointer ACTION_MOVE from the gamepad's id and SOURCE_JOYSTICK with a single
     * axis set, so every other axis reads 0.
     */
    private static MotionEvent stick(int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, GAMEPAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void remoteKeysActAsAController() throws Exception {
        addInputDevice(REMOTE, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        WebAppActivity activity = launch(null).get();

        // On a non-alphabetic keyboard with a d-pad, center acts as the 'a' button and
        // fast-forward as 'rb'.
        assertEquals(List.of("javascript:gamepadDown('a','8')", "javascript:gamepadUp('a','8')",
                        "javascript:gamepadDown('rb','8')", "javascript:gamepadUp('rb','8')"),
                pressAndRelease(activity, REMOTE, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
    }

    @Test
    public void cameraRequestFromThePageIsGrantedWhenTheUserSaysYes() throws Exception {
        WebAppActivity activity = launch(null).get();
        final List<String[]> granted = new ArrayList<>();
        // A hand-built request for video capture from an asset page; grant records each call so
        // the test sees whether, and how often, it happened.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.add(resources); }
            public void deny() { }
        };

        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The page's request is held until the user answers the system camera prompt.
        assertTrue(granted.isEmpty());

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting CAMERA grants the page the matching video-capture resource.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted.get(0));
        // A later answer, as to the bridge's own request, does not grant the answered request again
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, granted.size());
    }

    @Test
    public void rendererCrashShowsReloadingAndRebuildsTheWebView() throws Exception {
        WebAppActivity activity = launch(null).get();
        WebView oldWebView = webView(activity);
        JsBridge oldBridge = page(activity);

        // The crash detail is null here; the callback alone triggers the recovery.
        shadowOf(oldWebView).getWebViewClient().onRenderProcessGone(oldWebView, null);

        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertTrue(logged("Analytics", "event Android WAC Error / WebView Crash / Low Mem? / false"));
        assertTrue(activity.hasRenderCrashed());
        assertNotSame(oldWebView, webView(activity));
        // The rebuilt web view has a new bridge, so a bridge handle taken before the crash is no
        // longer the page's.
        assertNotSame(oldBridge, page(activity));
        assertEquals("file:///android_asset/html5/index.html", lastUrl(activity));
    }

    @Test
    public void onlyTheAppsOwnPagesStayInTheWebViewAndFilePagesReadNoOtherFiles() throws Exception {
        WebAppActivity activity = launch(null).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false keeps the asset page in the web view; true for the outside URL means the activity
        // handled it by starting the ACTION_VIEW intent checked below.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/html5/help.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/", opened.getDataString());
        // File pages may read neither other file: URLs nor any origin through script.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void shortcutIntentSetsTheShortcutPath() throws Exception {
        Intent shortcut = new Intent().putExtra("shortcut_path", "games/").putExtra("shortcut_data", " games/chess ");
        // shortcut_data is trimmed and wins over shortcut_path.
        assertEquals("games/chess", launch(shortcut).get().getShortcutPath());

        Intent named = new Intent().putExtra("shortcut_path", "games/").putExtra("wac_shortcut_intent", "news/");
        // wac_shortcut_intent also wins over shortcut_path.
        assertEquals("news/", launch(named).get().getShortcutPath());
    }

    @Test
    public void audioFocusIsAskedAndGivenUp() throws Exception {
        WebAppActivity activity = launch(null).get();

        activity.requestAudioFocus();
        assertTrue(activity.isAudioFocused());
        activity.abandonAudioFocus();
        assertFalse(activity.isAudioFocused());
    }

    @Test
    public void lifecycleTellsThePageAndPausesTheWebView() throws Exception {
        ActivityController<WebAppActivity> controller = launch(null);
        WebAppActivity activity = controller.get();
        page(activity).markPageLoaded();
        page(activity).setPlayGamesVisible(true);

        controller.pause();
        // Pausing both calls the page's onPause() and pauses the web view itself.
        assertEquals("javascript:onPause()", lastUrl(activity));
        assertTrue(shadowOf(webView(activity)).wasOnPauseCalled());
        controller.stop().start().resume();
        assertTrue(shadowOf(webView(activity)).wasOnResumeCalled());
        assertEquals("javascript:onResume()", lastUrl(activity));

        // destroy posts the web view's teardown, which ends the process: the clock is not advanced past it
        controller.pause().stop().destroy();
        // The last scheduled task sits 400 ms past the current clock, which is the teardown posted
        // by destroy.
        assertEquals(400, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }

    @Test
    public void savedFilesMoveFromTheOlderFolderExceptCacheAndAudio() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File older = new File(context.getCacheDir(), "older");
        new File(older, "saves").mkdirs();
        for (String name : new String[]{"save.dat", "cache", "audio", "saves/slot1.dat"})
            Files.writeString(new File(older, name).toPath(), name);
        // A saved file that can't be read leaves the move to be finished at the next start
        Path gone = Files.createSymbolicLink(new File(older, "gone.dat").toPath(), new File(older, "missing").toPath());
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // These two entries mark a move still to be done and the folder it comes from.
        prefs.edit().putBoolean("has_init_folder", true).putString("init_folder_path", older.getAbsolutePath()).apply();

        File files = launch(null).get().getFilesDir();

        assertTrue(new File(files, "save.dat").isFile());
        assertEquals("saves/slot1.dat", Files.readString(new File(files, "saves/slot1.dat").toPath()));
        assertFalse(new File(files, "cache").exists());
        // Top-level cache and audio entries are skipped, while nested saves are copied with their
        // relative paths.
        assertFalse(new File(files, "audio").exists());
        assertFalse(new File(files, "gone.dat").exists());
        // The dangling link can't be read, so gone.dat is not copied and the flag stays set for
        // another try.
        assertTrue(prefs.getBoolean("has_init_folder", false));

        // Changing save.dat before the second launch checks that an already-moved file is not
        // overwritten by the older copy.
        Files.writeString(new File(files, "save.dat").toPath(), "played since");
        Files.delete(gone);
        // Replacing the link with a real file lets the retry succeed.
        Files.writeString(gone, "gone.dat");
        launch(null);

        assertEquals("gone.dat", Files.readString(new File(files, "gone.dat").toPath()));
        assertEquals("played since", Files.readString(new File(files, "save.dat").toPath()));
        // With every file moved, the flag is cleared, so later launches skip the move.
        assertFalse(prefs.getBoolean("has_init_folder", true));
    }

    @Test
    public void runJavascriptEvaluatesInThePage() throws Exception {
        WebAppActivity activity = launch(null).get();

        activity.runJavascript("score(3)");
        // runJavascript evaluates the script rather than loading a javascript: URL, so it shows up
        // as evaluated, not as the last URL.
        assertEquals("score(3)", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }
}
