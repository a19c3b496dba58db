/*
 * Base for auth page styles: subclasses get the Activity and the helper through the constructor
 * and implement applyConfig. OneKeyLoginDelayManager.login calls applyConfig before requesting the
 * token. initSwitchView is a shared builder for an extra view a subclass can add to the page.
 */
package com.tellazo.cn.login.config;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

/**
 * Base of the auth page styles: holds the activity and the auth helper; applyConfig sets up the page.
 */
public abstract class BaseUIConfig {
    protected Activity activity;
    protected PhoneNumberAuthHelper authHelper;

    public BaseUIConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        this.activity = activity;
        this.authHelper = authHelper;
    }

    public abstract void applyConfig();

    /**
     * The "switch to another way" text under the login button, marginTop dp from the top.
     */
    protected View initSwitchView(int marginTop) {
        TextView switchTV = new TextView(activity);
        // Full width and 50dp tall; dp values go through SizeUtils, so the size scales with screen
        // density.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(50));
        params.setMargins(0, SizeUtils.dp2px(marginTop), 0, 0);
        switchTV.setText("切换到其他方式");
        switchTV.setGravity(Gravity.CENTER);
        switchTV.setLayoutParams(params);
        return switchTV;
    }
}
