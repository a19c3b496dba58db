// Stand-in for BGAProgressBar (cn.bingoogolapple:bga-progressbar, not served): a plain
// android.widget.ProgressBar; the trimmer's progress dialog only sets its progress.
package cn.bingoogolapple.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class BGAProgressBar extends ProgressBar {

    public BGAProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
