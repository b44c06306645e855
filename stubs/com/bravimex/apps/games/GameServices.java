// Stand-in for the maker's GameServices (com.bravimex.apps.games), which can't be had; game
// sign-in is not rebuilt here. Sign-in is local, with no account server, and tells the listener;
// scores, achievements and events are written to the Android log under the tag "GameServices".
package com.bravimex.apps.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GameServices {
    public interface SignInListener {
        void onSignInChanged(Boolean signedIn);
    }

    private static final String TAG = "GameServices";
    private SignInListener listener;
    private boolean signedIn = false;

    public GameServices(Activity activity, String storeId, String trackingId, String scoresId, String googleGameId, boolean tvMode) {
    }

    public void setSignInListener(SignInListener listener) {
        this.listener = listener;
    }

    private void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
        Log.i(TAG, signedIn ? "signed in" : "signed out");
        if (listener != null)
            listener.onSignInChanged(signedIn);
    }

    public void signIn() {
        setSignedIn(true);
    }

    public void signOut() {
        setSignedIn(false);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void submitScore(String leaderboardId, int score) {
        Log.i(TAG, "score " + leaderboardId + " " + score);
    }

    public void submitLeaderboardScore(String leaderboardId, String score, String successCheck) {
        Log.i(TAG, "leaderboard " + leaderboardId + " " + score + " " + successCheck);
    }

    public void unlockAchievement(String achievementId) {
        Log.i(TAG, "achievement " + achievementId);
    }

    public void incrementEvent(String eventId, int amount, String caller) {
        Log.i(TAG, "event " + eventId + " +" + amount + " " + caller);
    }

    public void logEvent(String eventId, String caller, String outcome) {
        Log.i(TAG, "log " + eventId + " " + caller + " " + outcome);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
