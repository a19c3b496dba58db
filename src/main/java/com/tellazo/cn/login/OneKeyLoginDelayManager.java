/*
 * Lazily created singleton around PhoneNumberAuthHelper. init must come first: it stores the
 * context and the listener and binds the helper to a single token callback. That callback serves
 * both the environment check and the token request and tells them apart by the "code" field of the
 * JSON reply.
 */
package com.tellazo.cn.login;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.tellazo.cn.login.config.FullPortConfig;

/**
 * One-key login through the number-auth service. setAuthSecret checks the environment ahead of time;
 * login() shows the auth page later (FullPortConfig) and asks for the login token. The results go to
 * the listener given to the last init; cancel() drops it, so nothing more is reported.
 */
public class OneKeyLoginDelayManager {
    private static final String CODE_TOKEN_SUCCESS = "600000";
    private static final String CODE_ENV_AVAILABLE = "600024";
    private static final int TOKEN_TIMEOUT = 5000;

    private static OneKeyLoginDelayManager instance;
    private Context context;
    private PhoneNumberAuthHelper authHelper;
    private LoginResultListener listener;

    public static synchronized OneKeyLoginDelayManager getInstance() {
        if (instance == null) {
            instance = new OneKeyLoginDelayManager();
        }
        return instance;
    }

    public void init(Context context, LoginResultListener listener) {
        this.context = context;
        this.listener = listener;
        // The same tokenResultListener object is passed on every init, so the one callback below
        // handles replies whichever init came last.
        authHelper = PhoneNumberAuthHelper.getInstance(context, tokenResultListener);
    }

    public void setAuthSecret(String secret) {
        authHelper.setAuthSDKInfo(secret);
        authHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
    }

    public void login() {
        // The context from init must be an Activity, or this cast throws ClassCastException; the
        // page style is applied before the token request, so the auth page opens with it.
        new FullPortConfig((Activity) context, authHelper).applyConfig();
        authHelper.getLoginToken(context, TOKEN_TIMEOUT);
    }

    public void cancel() {
        // Only the listener is cleared; the helper and its callback stay live, so a pending reply
        // still closes the auth page, and a later init attaches a new listener.
        listener = null;
    }

    private final TokenResultListener tokenResultListener = new TokenResultListener() {
        @Override
        public void onTokenSuccess(String ret) {
            JSONObject result = JSON.parseObject(ret);
            String code = result.getString("code");
            // Read once into a local, so a cancel() between the null check and the call cannot
            // clear it midway.
            LoginResultListener l = listener;
            if (CODE_TOKEN_SUCCESS.equals(code)) {
                authHelper.quitLoginPage();
                // The login token, for the listener to exchange for the phone number.
                if (l != null) l.onSuccess(result.getString("token"));
            } else if (CODE_ENV_AVAILABLE.equals(code)) {
                if (l != null) l.onSuccess(result.getString("msg"));
            }
            // Other codes (600001: the auth page is shown) are no result yet.
        }

        @Override
        public void onTokenFailed(String ret) {
            authHelper.quitLoginPage();
            LoginResultListener l = listener;
            if (l != null) l.onFailed(JSON.parseObject(ret).getString("msg"));
        }
    };
}
