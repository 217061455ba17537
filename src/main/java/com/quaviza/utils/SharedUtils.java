/*
 * Reads and writes app data in one private SharedPreferences file named by FILE_NAME. saveData and
 * getData pick the typed put or get from the runtime class of the value or default passed in, and
 * the JSON helpers read a stored string through getData and parse it. Bitmaps are converted to and
 * from Base64 text.
 */
package com.quaviza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedUtils {

    /**
     * Changing this name points every read at a new, empty file.
     */
    private static final String FILE_NAME = "sportmanageclient";

    /** 存储键值 */
    public static final String AccountKey = "account";
    /**
     * Each key string is the stored name; changing one leaves values saved under the old name
     * unreachable.
     */
    public static final String PasswordKey = "password";
    public final static String TokenKey = "tokenkey";
    public final static String BannerListKey = "bannerlistkey";
    public final static String UserInfosKey = "userinfoskey";
    public final static String AreaLstKey = "arealstkey";// 区域列表
    public final static String RepairStatusLstKey = "repairstatuslsteky"; // 报修状态
    public final static String RunItemLstKey = "runitemlstkey"; // 运行项目
    public final static String GuideItemLstKey = "guideitemlstkey"; // 指导项目
    public final static String GradLstKey = "gradlstkey"; // 评级列表
    public final static String AdvertListKey = "advertlistkey";// 广告列表
    public final static String SortLstKey = "sortlstkey";// 排序列表

    //经纬度
    public final static String Lat = "lat";
    public final static String Lon = "lon";

    /**
     * Supports Integer, Boolean, String, Float and Long; any other type writes nothing yet still
     * commits, and a null value throws at getClass. commit writes synchronously on the calling
     * thread.
     */
    public static void saveData(Context pContext, String pKey, Object pObject) {
        String type = pObject.getClass().getSimpleName();
        SharedPreferences preferences = pContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if ("Integer".equals(type)) {
            editor.putInt(pKey, (Integer) pObject);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(pKey, (Boolean) pObject);
        } else if ("String".equals(type)) {
            editor.putString(pKey, (String) pObject);
        } else if ("Float".equals(type)) {
            editor.putFloat(pKey, (Float) pObject);
        } else if ("Long".equals(type)) {
            editor.putLong(pKey, (Long) pObject);
        }
        editor.commit();
    }

    /**
     * The default's runtime type selects the getter and is returned when the key is absent, e.g.
     * getData(ctx, AccountKey, "") yields a String. Any other default type returns null. Android
     * throws ClassCastException if the stored value has a different type than the default.
     */
    public static Object getData(Context pContext, String pKey, Object pObject) {
        String type = pObject.getClass().getSimpleName();
        SharedPreferences preferences = pContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Object value = null;
        if ("Integer".equals(type)) {
            value = preferences.getInt(pKey, (Integer) pObject);
        } else if ("Boolean".equals(type)) {
            value = preferences.getBoolean(pKey, (Boolean) pObject);
        } else if ("String".equals(type)) {
            value = preferences.getString(pKey, (String) pObject);
        } else if ("Float".equals(type)) {
            value = preferences.getFloat(pKey, (Float) pObject);
        } else if ("Long".equals(type)) {
            value = preferences.getLong(pKey, (Long) pObject);
        }
        return value;
    }

    public static void removeData(Context pContext, String pKey) {
        SharedPreferences preferences = pContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(pKey);
        editor.commit();
    }

    /**
     * A missing key reads as "", which fails to parse, so null is returned; so does any stored
     * text that is not a JSON object.
     */
    public static JSONObject getUserInfos(Context pContext) {
        String jsonStr = getData(pContext, UserInfosKey, "").toString();
        JSONObject userinfo = null;
        try {
            userinfo = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userinfo;
    }

    /**
     * Same pattern as getUserInfos, for a JSON array: null when absent or unparseable.
     */
    public static JSONArray getBannerListArray(Context pContext) {
        String jsonStr = getData(pContext, BannerListKey, "").toString();
        JSONArray bannerinfo = null;
        try {
            bannerinfo = new JSONArray(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bannerinfo;
    }

    public static JSONArray getAdvertListArray(Context pContext) {
        String jsonStr = getData(pContext, AdvertListKey, "").toString();
        JSONArray advertInfo = null;
        try {
            advertInfo = new JSONArray(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return advertInfo;
    }

    /**
     * Generic form of the array readers above, for any key.
     */
    public static JSONArray getJsonArray(Context pContext, String pKey){
        String jsonArrayString = getData(pContext, pKey, "").toString();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonArrayString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * 将bitmap 转换成base64字符串
     */
    public static String bitmapToBase64(Bitmap b) {
        // PNG is lossless, so the quality value 100 is ignored; Base64.DEFAULT breaks the output
        // into lines.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        String bitmapString = new String(Base64.encode(byteArray, Base64.DEFAULT));
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmapString;
    }

    /**
     * Throws IllegalArgumentException on malformed Base64; returns null for empty input or bytes
     * BitmapFactory cannot decode.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] imgByte = Base64.decode(base64.getBytes(), Base64.DEFAULT);
        if(imgByte.length != 0){
            return BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
        }else return null;
    }

    /**
     * Object counterpart of getJsonArray: null when the key is absent or its text is not a JSON
     * object.
     */
    public static JSONObject getJsonObject(Context pContext, String pKey){
        String jsonObjectString = getData(pContext, pKey, "").toString();
        JSONObject jsonObjec = null;
        try {
            jsonObjec = new JSONObject(jsonObjectString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjec;
    }
}
