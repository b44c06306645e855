// Stand-in for the maker's AdHelper (com.bravimex.apps.library), which can't be had; ad networks
// are not rebuilt here, and BannerAdManager's stand-in needs nothing from it.
package com.bravimex.apps.library;

import android.app.Activity;

public class AdHelper {
    public AdHelper(Activity activity) {
    }
}
