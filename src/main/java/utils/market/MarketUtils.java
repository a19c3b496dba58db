/*
 * Opens the store page of a given app package, choosing which store app handles the request from
 * the device brand and a caller-supplied markets string. openMarket first tries a manufacturer
 * special case that sends a plain view intent. Otherwise it maps the uppercased Build.BRAND to a
 * store package through getMarketPackage, falls back to stores found installed through
 * isAppInstalled, and starts the chosen store via jumpToMarket and startMarketIntent. markets is
 * tested only by substring containment, so it can be any string listing lowercase keys. The only
 * state is the lazily created single instance.
 */
package utils.market;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

public class MarketUtils {

    private static MarketUtils instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static MarketUtils getInstance() {
        if (instance == null) {
            instance = new MarketUtils();
        }
        return instance;
    }

    // 调用系统应用市场
    public boolean openMarket(Context mContext, String packageName, String markets) {
        try {
            if (markets.contains("samsung") && isSamsung()) {
                try {
                    Uri uri = Uri.parse("market://details?id=" + packageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }

            String deviceBrand = getBrand();
            // Uppercasing lets getMarketPackage compare against its uppercase table, while the
            // lowercase form below is what gets searched for in markets. A brand reported as "Abc"
            // becomes "ABC" and "abc".
            String brandName = deviceBrand.toUpperCase();
            if (TextUtils.isEmpty(brandName)) {
                Log.e("MarketUtils", "没有读取到手机厂商~~");
                return false;
            }
            String brandNameLower = brandName.toLowerCase();

            // A brand not named in markets skips the table entirely. Only the two fallback keys
            // are tried, each launching the same store package if it is installed, and false is
            // returned otherwise.
            if (!markets.contains(brandNameLower)) {

                if (markets.contains("yingyongbao")) {
                    if (isAppInstalled(mContext, "com.tencent.android.qqdownloader")) {
                        jumpToMarket(mContext, packageName, "com.tencent.android.qqdownloader");
                        return true;
                    }
                }

                if (markets.contains("wandoujia")) {
                    if (isAppInstalled(mContext, "com.tencent.android.qqdownloader")) {
                        jumpToMarket(mContext, packageName, "com.tencent.android.qqdownloader");
                        return true;
                    }
                }
                return false;
            }

            String marketPackageName = getMarketPackage(brandName);

            // getMarketPackage gives an empty string for unlisted brands. In that case two
            // installed stores are tried in order, and the first one found wins.
            if (marketPackageName == null || "".equals(marketPackageName)) {
                if (isAppInstalled(mContext, "com.baidu.appsearch")) {
                    jumpToMarket(mContext, packageName, "com.baidu.appsearch");
                    return true;
                }
                if (isAppInstalled(mContext, "com.tencent.android.qqdownloader")) {
                    jumpToMarket(mContext, packageName, "com.tencent.android.qqdownloader");
                    return true;
                }
                return false;
            }
            jumpToMarket(mContext, packageName, marketPackageName);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("MarketUtils", "要跳转的应用市场不存在!");
        } catch (Exception e) {
            Log.e("MarketUtils", "其他错误：" + e.getMessage());
        }
        return false;
    }

    /**
     * A store that is not there is logged and rethrown as ActivityNotFoundException, so the caller
     * can tell the launch failed; other errors are logged only.
     */
    public void jumpToMarket(Context mContext, String packageName, String marketPackageName) {
        try {
            startMarketIntent(mContext, packageName, marketPackageName);
        } catch (ActivityNotFoundException e) {
            Log.e("MarketUtils", "要跳转的应用市场不存在!");
            throw e;
        } catch (Exception e) {
            Log.e("MarketUtils", "其他错误：" + e.getMessage());
        }
    }

    /**
     * 启动到应用商店app详情界面
     */
    private void startMarketIntent(Context mContext, String packageName, String marketPackageName) {
        // setPackage limits the view intent to the chosen store app. FLAG_ACTIVITY_NEW_TASK lets
        // the start work from a Context that is not an Activity.
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(marketPackageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("MarketUtils", "要跳转的应用市场不存在!");
            throw e;
        } catch (Exception e) {
            Log.e("MarketUtils", "其他错误：" + e.getMessage());
        }
    }

    /**
     * 是否安装了应用
     */
    private boolean isAppInstalled(Context mContext, String packageName) {
        return isPackageInstalled(packageName, mContext);
    }

    private boolean isPackageInstalled(@NonNull String pkgName, Context context) {
        boolean result = false;
        // For an empty name, no lookup is made and false is returned.
        if (!"".equals(pkgName) && pkgName.length() > 0) {
            PackageInfo packageInfo = null;
            try {
                // getPackageInfo throws NameNotFoundException for an absent package. The catch
                // leaves packageInfo null, which gives false.
                packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
            }
            if (packageInfo != null) {
                result = true;
            }
        }
        return result;
    }

    private String getMarketPackage(String brandName) {
        // Maps an uppercase brand to a store package. Some brands share a package, and any brand
        // not listed yields an empty string, never null.
        return "HUAWEI".equals(brandName) ? "com.huawei.appmarket"
                : "OPPO".equals(brandName) ? "com.oppo.market"
                        : "VIVO".equals(brandName) ? "com.bbk.appstore"
                                : "XIAOMI".equals(brandName) ? "com.xiaomi.market"
                                        : "LENOVO".equals(brandName) ? "com.lenovo.leos.appstore"
                                                : "360".equals(brandName) ? "com.qihoo.appstore"
                                                        : "MEIZU".equals(brandName) ? "com.meizu.mstore"
                                                                : "HONOR".equals(brandName) ? "com.huawei.appmarket"
                                                                        : "XIAOLAJIAO".equals(brandName) ? "com.zhuoyi.market"
                                                                                : "ZTE".equals(brandName) ? "zte.com.market"
                                                                                        : "NUBIA".equals(brandName) ? "com.nubia.neostore"
                                                                                                : "ONEPLUS".equals(brandName) ? "com.oppo.market"
                                                                                                        : "MEITU".equals(brandName) ? "com.android.mobile.appstore"
                                                                                                                : "SONY".equals(brandName) ? "com.android.vending"
                                                                                                                        : "GOOGLE".equals(brandName) ? "com.android.vending"
                                                                                                                                : "";
    }

    private String getBrand() {
        return Build.BRAND;
    }

    public static boolean isSamsung() {
        // Case-insensitive substring test on the manufacturer, not on the brand that openMarket
        // uses.
        return getManufacturer().toLowerCase().indexOf("samsung") != -1;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
