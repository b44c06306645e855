// Stand-in for the maker's IapManager (com.bravimex.apps.library), which can't be had; in-app
// billing is not rebuilt here, so the user is never premium through it.
package com.bravimex.apps.library;

import android.app.Activity;

public class IapManager {
    public IapManager(Activity activity, String billingKey, String appId, String productId, boolean tvMode, boolean darkTheme) {
    }

    public boolean isPremium() {
        return false;
    }
}
