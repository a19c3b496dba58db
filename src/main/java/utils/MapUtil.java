/*
 * Opens a destination in one of three installed map apps by building that app's URI and firing a
 * VIEW intent limited to its package. openMap picks the app from the codes amap, bdmap or txmap
 * and checks that it is installed, showing a toast otherwise. For bdmap the coordinates pass
 * through convertToBaidu first.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public class MapUtil {
    /**
     *
     * @param map 地图名称标识 amap bdmap txmap
     * @param lat 目的地纬度
     * @param lng 目的地经度
     * @param mAddress 目的地地址名称
     */
    public static void openMap(Context context,String map, double lat, double lng, String mAddress) {

        // An unknown code matches no case and does nothing, without a toast; a null code throws
        // NullPointerException in the string switch.
        switch (map){
            case "amap":
                if(isAmapInstalled()){
                    openAmap(context,lat, lng,mAddress);
                }else{
                    Toast.makeText(context,"尚未安装高德地图", Toast.LENGTH_SHORT).show();
                }
                break;
            case "bdmap":
                if(isBaiduMapInstalled()){
                    openBaiduMap(context,lat,lng,mAddress);
                }else{
                    Toast.makeText(context,"尚未安装百度地图", Toast.LENGTH_SHORT).show();
                }
                break;
            case "txmap":
                if(isTencentMapInstalled()){
                    openTencentMap(context,lat,lng,mAddress);
                }else{
                    Toast.makeText(context,"尚未安装腾讯地图", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public static boolean isAmapInstalled(){
        return isAppInstalled("com.autonavi.minimap");
    }

    public static boolean isBaiduMapInstalled(){
        return isAppInstalled("com.baidu.BaiduMap");
    }

    public static boolean isTencentMapInstalled(){
        return isAppInstalled("com.tencent.map");
    }

    /**
     * asks the package manager
     */
    private static boolean isAppInstalled(String uri) {
        // Delegates to the utilcode library's AppUtils, not the class in this package, hence the
        // fully qualified name.
        boolean installed = false;
        if(com.blankj.utilcode.util.AppUtils.isAppInstalled(uri)){
            installed = true;
        }else{
            installed = false;
        }
        return installed;
    }

    /**
     * Shifts the pair in polar form: the radius gains 0.00002·sin(y·PI) and the angle gains
     * 0.000003·cos(x·PI), then 0.0065 and 0.006 are added to the two outputs.
     */
    private static double[] convertToBaidu(double gd_lon, double gd_lat) {
        double x = gd_lon, y = gd_lat;
        double[] bd_lat_lon = new double[2];
        // Not pi itself but pi scaled by 3000/180, used as the frequency of the sine and cosine
        // terms.
        double PI = 3.14159265358979324 * 3000.0 / 180.0;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * PI);
        bd_lat_lon[0] = z * Math.cos(theta) + 0.0065;
        bd_lat_lon[1] = z * Math.sin(theta) + 0.006;
        return bd_lat_lon;
    }


    public static void openAmap(Context context,double dlat, double dlon, String dname) {
        final String amapPkg = "com.autonavi.minimap";
        String destUri = "amapuri://viewMap?sourceApplication=demoapp";
        StringBuilder sb = new StringBuilder(destUri);
        // Uri.encode percent-escapes the name so spaces or & in it cannot split the query; the
        // coordinates are appended as plain doubles.
        sb.append("&poiname=").append(Uri.encode(dname)).append("&lat=").append(dlat)
                .append("&lon=").append(dlon).append("&dev=0");
        destUri = sb.toString();


        // This literal is the same action as Intent.ACTION_VIEW used in the other two methods.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage(amapPkg);
        intent.setData(Uri.parse(destUri));
        // startActivity throws ActivityNotFoundException if nothing in that package handles the
        // URI; openMap checks installation first, but direct callers get no such check.
        context.startActivity(intent);
    }

    public static void openTencentMap(Context context,double dlat, double dlon, String dname) {
        final String txmapPkg = "com.tencent.map";
        String uri = "qqmap://map/marker?type=drive&policy=0&referer=samplecorp";
        StringBuilder sb = new StringBuilder(uri);
        // tocoord is written as latitude, a comma, then longitude.
        sb.append("&to=").append(Uri.encode(dname)).append("&tocoord=").append(dlat).append(",")
                .append(dlon);
        uri = sb.toString();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(txmapPkg);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    public static void openBaiduMap(Context context,double dlat, double dlon, String dname) {
        final String baiduPkg = "com.baidu.BaiduMap";
        // Element 0 of the converted pair is used as latitude and element 1 as longitude, written
        // as location=lat,lon.
        double[] bd_latlon = convertToBaidu(dlat, dlon);
        double destlat = bd_latlon[0];
        double destlon = bd_latlon[1];
        String initUri = "baidumap://map/marker?";

        StringBuilder sb = new StringBuilder(initUri);
        sb.append("location=").append(destlat).append(",").append(destlon)
                .append("&title=").append(Uri.encode(dname))
                .append("&traffic=on&src=andr.baidu.openAPIdemo");
        initUri = sb.toString();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(baiduPkg);
        intent.setData(Uri.parse(initUri));
        context.startActivity(intent);
    }
}
