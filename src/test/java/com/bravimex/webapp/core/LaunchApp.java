/*
 * Test helpers shared by the other test classes, plus one runnable check. launch starts the
 * manifest's launcher activity under Robolectric and advances the main looper so delayed startup
 * work runs. The other helpers reach into that activity's web view for its script bridge and last
 * loaded URL, or search Robolectric's captured log. main runs this class's own test through
 * JUnitCore so the launch can be watched from the command line, exiting with 1 on any failure.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.anova.launcher.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Starts the app under Robolectric as a phone would, and prints what the user sees (mvn -q test-compile exec:java). */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Launches the manifest's launcher activity with the given intent (the plain launcher intent when null)
     * and lets the delayed home-page load run.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<WebAppActivity> launch(Intent intent) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the launcher intent from the package manager binds every test to whatever
        // activity the manifest names.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null)
            intent = launcher;
        // A caller's intent is forced onto the launcher component, so tests only supply action,
        // data and extras; a null intent just gets its own component again.
        intent.setComponent(launcher.getComponent());

        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() drives the activity through create, start, post-create, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Advances the paused main looper by 100 ms so tasks posted with a delay during startup,
        // such as the home-page load, have run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (ActivityController<WebAppActivity>) controller;
    }

    static WebView webView(Activity activity) {
        // Relies on the web view being child 0 of wvHolder; it is looked up on every call because
        // a renderer crash replaces it.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    /** The page's "Android" object, as the web view holds it. */
    static JsBridge page(Activity activity) {
        // Returns whatever object is currently registered as Android, so after a rebuild it gives
        // the new bridge.
        return (JsBridge) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Whether a stand-in wrote this hit to the log. */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.equals(text))
                return true;
        return false;
    }

    @Test
    public void start() throws Exception {
        WebAppActivity activity = launch(null).get();
        View splash = activity.findViewById(R.id.rlSplashScreen);
        View banner = activity.findViewById(R.id.ad_container);

        System.out.println("activity:    " + activity.getClass().getName());
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("splash:      \"" + ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText()
                + "\" " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("web view:    " + lastUrl(activity));
        System.out.println("banner:      " + (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", " + ((ViewGroup) banner).getChildCount() + " view(s)");
    }
}
