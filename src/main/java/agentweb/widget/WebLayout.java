/*
 * Supplies AgentWeb with a custom container: the constructor inflates a layout whose root is a
 * TwinklingRefreshLayout holding the WebView, and the two getters return that root and the WebView
 * found inside it.
 */
package agentweb.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.just.agentweb.IWebLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.tellazo.cn.R;

public class WebLayout implements IWebLayout {
    private Activity mActivity;
    private WebView mWebView = null;
    private final TwinklingRefreshLayout mTwinklingRefreshLayout;

    public WebLayout(Activity activity) {
        this.mActivity = activity;
        // Inflated with no parent, so whoever receives getLayout attaches it; the cast requires
        // the layout's root view to be a TwinklingRefreshLayout.
        mTwinklingRefreshLayout = (TwinklingRefreshLayout) LayoutInflater.from(activity).inflate(R.layout.fragment_twk_web, null);
        mTwinklingRefreshLayout.setPureScrollModeOn();
        mWebView = mTwinklingRefreshLayout.findViewById(R.id.webView);
    }

    @Override
    @NonNull
    public ViewGroup getLayout() {
        return this.mTwinklingRefreshLayout;
    }

    @Nullable
    @Override
    public WebView getWebView() {
        return this.mWebView;
    }

}
