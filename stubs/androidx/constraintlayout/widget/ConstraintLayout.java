// Stand-in for AndroidX's ConstraintLayout, which no reachable registry serves:
// a RelativeLayout, so new_layout places its children with RelativeLayout's rules.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {
    /**
     * layout_constraint attributes are ignored here, unlike AndroidX, so children with no
     * RelativeLayout rules stack at the top left.
     */
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
