/*
 * Thin wrapper over MMKV's default instance for string key-value storage. init must run once
 * before any other method, since each call fetches MMKV.defaultMMKV().
 */
package utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.tencent.mmkv.MMKV;

public class LocalStorageUtils {
    private static boolean initialized=false;
    public static void init(Context context){
        MMKV.initialize(context);
        initialized=true;
    }

    public static boolean put(String key,String val){
        MMKV kv=MMKV.defaultMMKV();
        kv.encode(key,val);
        return true;
    }

    public static boolean remove(String key){
        MMKV kv=MMKV.defaultMMKV();
        kv.remove(key);
        return true;
    }

    public static String getString(String key){
        MMKV kv=MMKV.defaultMMKV();
        return kv.decodeString(key);
    }

    public static int getInt(String key){
        MMKV kv=MMKV.defaultMMKV();
        // Values are written as strings by put, so they are parsed here; a missing key gives 0,
        // and a non-numeric value throws NumberFormatException.
        return kv.contains(key)?Integer.parseInt(kv.decodeString(key)):0;
    }

    public static JSONArray getVideoPrices(){
        String config=MMKV.defaultMMKV().decodeString("zfvideoprice");
        JSONArray jsonArray=null;
        try{
            // Any failure, including a JSON object where an array is expected
            // (ClassCastException), is printed and yields null.
            jsonArray=(JSONArray) JSON.parse(config);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return jsonArray;
    }
}
