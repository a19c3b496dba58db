/*
 * Sets up the full-screen portrait style of the one-tap phone-number login page on the shared
 * `authHelper` inherited from `BaseUIConfig`. `applyConfig` first installs a listener for the
 * SDK's built-in controls. It then swaps any previously registered custom views for one switch
 * view that hands the login off to the web page. Last, it builds an `AuthUIConfig` and applies it.
 * The listener and custom view are set before `setAuthUIConfig`, so one call to `applyConfig`
 * prepares everything the page needs.
 */
package com.tellazo.cn.login.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.tellazo.cn.MainActivity;
import com.tellazo.cn.login.OneKeyLoginDelayManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FullPortConfig extends BaseUIConfig {

    /**
     * Log tag shared by every `Log.e` call in the click listener.
     */
    private final String tag = "全屏竖屏样式";

    public FullPortConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        super(activity, authHelper);
    }

    @Override
    public void applyConfig() {
        authHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                // Empty or malformed `jsonObj` falls back to an empty object, so the `opt*` reads
                // below return defaults instead of throwing. For example, `""` becomes `{}`, and
                // `optBoolean("isChecked")` then gives `false`.
                JSONObject jsonObject;
                try {
                    if (!TextUtils.isEmpty(jsonObj)) {
                        jsonObject = new JSONObject(jsonObj);
                    } else {
                        jsonObject = new JSONObject();
                    }
                } catch (JSONException e) {
                    jsonObject = new JSONObject();
                }
                // Codes not listed fall through and are ignored.
                switch (code) {
                    case "700000":
                        Log.e(tag, "点击了授权页默认返回按钮");
                        // Closes the login page when the default back button is pressed.
                        authHelper.quitLoginPage();
                        break;
                    case "700001":
                        Log.e(tag, "点击了授权页默认切换其他登录方式");
                        break;
                    case "700002":
                        // A missing `isChecked` key counts as unchecked, so the agreement toast
                        // also shows when the SDK sends no payload.
                        if(!jsonObject.optBoolean("isChecked")){
                            Toast.makeText(activity, "请详细阅读并同意协议内容", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "700003":
                        Log.e(tag, "checkbox状态变为" + jsonObject.optBoolean("isChecked"));
                        break;
                    case "700004":
                        Log.e(tag, "点击协议，name: " + jsonObject.optString("name") + ", " + "url: " + jsonObject.optString("url"));
                        break;
                }
            }
        });

        // Clears views registered by an earlier config before adding new ones, so calling
        // `applyConfig` again does not stack duplicate custom views.
        authHelper.removeAuthRegisterXmlConfig();
        authHelper.removeAuthRegisterViewConfig();
        // The view comes from the base class's `initSwitchView`, and the click handler below runs
        // when it is tapped.
        authHelper.addAuthRegistViewConfig("switch_msg", new AuthRegisterViewConfig.Builder()
                .setView(initSwitchView(320))
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        // The order matters here. It cancels the pending delayed one-tap login,
                        // triggers `smartLogin()` in the web page through `MainActivity.instance`
                        // (which must already be set), closes the page, and finally drops the auth
                        // listener so no more SDK results arrive after the handoff.
                        OneKeyLoginDelayManager.getInstance().cancel();
                        MainActivity.instance.execJs("smartLogin()");
                        authHelper.quitLoginPage();
                        authHelper.setAuthListener(null);
                    }
                })
                .build());

        // Defaults to sensor-driven portrait; only on API 26 (`Build.VERSION_CODES.O`) does the
        // page follow the activity behind it instead.
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        }

        // One white value is shared by the navigation bar, the status bar and the protocol web
        // page bars, so they always match.
        int ottcolor = Color.parseColor("#ffffff");
        // The drawable and animation names below are app resources, resolved by name by the SDK.
        AuthUIConfig config = new AuthUIConfig.Builder()
                .setAppPrivacyOne("《示例服务协议》", "https://m.app.example/protocol/service_agreement.html")
                .setAppPrivacyTwo("《示例隐私政策》", "https://m.app.example/protocol/privacy_policy.html?t=1")
                .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#3399ff"))
                .setSwitchAccHidden(true)
                .setLogBtnToastHidden(true)

                // 导航条
                .setNavColor(ottcolor)
                .setNavText("")
                .setNavReturnImgPath("ic_gray_back")

                //状态栏
                .setStatusBarColor(ottcolor)                            //授权页面状态栏背景色
                //网页页面
                .setWebViewStatusBarColor(ottcolor)                     //设置webview页面状态栏背景色
                .setWebNavTextColor(Color.parseColor("#334455"))        //设置webview页面导航条文字颜色
                .setLightColor(true)                                    //状态栏文字使用深色
                .setWebNavColor(ottcolor)                               //设置webview页面导航条背景颜色
                .setWebNavTextSizeDp(20)                                //设置协议页标题栏字体大小

                .setLogoOffsetY(20)
                .setNumFieldOffsetY(120)
                .setNumberSizeDp(20)
                .setNumberColor(Color.parseColor("#334455"))

                .setSloganOffsetY(170)
                .setSloganTextColor(Color.parseColor("#778899"))
                .setSloganTextSizeDp(10)

                .setLogBtnOffsetY(260)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnHeight(40)

                .setLogBtnTextSizeDp(12)
                .setUncheckedImgPath("check11")
                .setCheckedImgPath("check22")
                .setPrivacyTextSizeDp(12)

                .setProtocolGravity(Gravity.FILL)
                .setPrivacyEnd("并授权获取本机号码")
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setPageBackgroundPath("page_background_color")
                .setLogoImgPath("logo5")
                .setLogBtnBackgroundPath("login_btn_bg")
                .setScreenOrientation(screenOrientation)
                .create();
        // Applies all the settings built above to the helper; the page picks them up when it is
        // next shown.
        authHelper.setAuthUIConfig(config);
    }
}
