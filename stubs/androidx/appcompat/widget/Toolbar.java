// Stand-in for AndroidX AppCompat's Toolbar, which no reachable registry serves:
// WebAppActivity only declares a field of this type.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class Toolbar extends FrameLayout {
    /**
     * Only this one-argument constructor exists, so inflating this Toolbar from XML fails here,
     * unlike AndroidX's, which has the AttributeSet constructors.
     */
    public Toolbar(Context context) {
        super(context);
    }
}
