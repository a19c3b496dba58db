// Stand-in for TwinklingRefreshLayout (pull-to-refresh container, not served): a plain RelativeLayout
// around its content, without the pull gesture.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TwinklingRefreshLayout extends RelativeLayout {

    public TwinklingRefreshLayout(Context context) {
        super(context);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pure scroll mode: over-scroll only, without refresh or load-more; this stand-in has no pull to set up. */
    public void setPureScrollModeOn() {
    }
}
