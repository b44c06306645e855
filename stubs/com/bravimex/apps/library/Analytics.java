// Stand-in for the maker's Analytics (com.bravimex.apps.library), which can't be had: there is
// no analytics server here, so each hit is written to the Android log under the tag "Analytics".
package com.bravimex.apps.library;

import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public void init(String analyticsId) {
        Log.i(TAG, "init " + analyticsId);
    }

    public void trackEvent(String category, String action, String label, boolean isPlayGames) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + isPlayGames);
    }

    public void trackScreen(String screen, boolean isPlayGames) {
        Log.i(TAG, "screen " + screen + " / " + isPlayGames);
    }

    public void addTracker(String trackerId, String appName) {
        Log.i(TAG, "tracker " + trackerId + " / " + appName);
    }

    public void trackCheckoutStarted(String product, String action) {
        Log.i(TAG, "checkout " + product + " / " + action);
    }

    public void trackPurchase(String product, String sku, double price) {
        Log.i(TAG, "purchase " + product + " / " + sku + " / " + price);
    }
}
