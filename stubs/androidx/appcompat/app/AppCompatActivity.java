// Stand-in for AndroidX AppCompat's AppCompatActivity, which no reachable registry serves:
// a plain platform Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AndroidX's AppCompatActivity, this one gives no support action bar and does not require
 * an AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
