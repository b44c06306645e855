// Stand-in for the maker's ThemeHelper (com.bravimex.apps.library), which can't be had:
// sets a platform theme without an action bar and the status bar colour.
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;

public class ThemeHelper {
    private static void apply(Activity activity, int theme, String color) {
        activity.setTheme(theme);
        activity.getWindow().setStatusBarColor(Color.parseColor(color));
    }

    public static void applyLightTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar, color);
    }

    public static void applyDarkTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_DeviceDefault_NoActionBar, color);
    }

    public static void applyFullscreenLightTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen, color);
    }

    public static void applyFullscreenDarkTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen, color);
    }

    public static void applyTransparentTheme(Activity activity, String color) {
        apply(activity, android.R.style.Theme_DeviceDefault_NoActionBar_TranslucentDecor, color);
    }

    public static boolean isLightColor(String color) {
        return Color.luminance(Color.parseColor(color)) > 0.5f;
    }

    public static int toBannerColor(String color) {
        return Color.parseColor(color);
    }
}
