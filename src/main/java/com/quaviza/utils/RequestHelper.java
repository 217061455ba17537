/*
 * Prepares requests for the API: it builds the common header, computes a signature over header and
 * body, and flattens both into form fields. The order, as relogin uses it: fill header and body,
 * put getSign's result into the header as Sign, then pass both to getFormatParams and post the
 * resulting map. One shared instance keeps the first Context given, used to read the user and the
 * device id.
 */
package com.quaviza.utils;

import android.content.Context;
import android.os.Build;

import com.quaviza.model.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
    private Context context;
    private static volatile RequestHelper instance = null;

    public static RequestHelper getInstance(Context context){
        if(instance == null)
        {
            synchronized (RequestHelper.class){
                if(instance == null){
                    instance = new RequestHelper(context);
                }
            }
        }
        return instance;
    }

    public RequestHelper(Context context){
        this.context = context;
    }

    /**
     * Flattens to keys "Header[k]" and "Body[k]" with values as strings, e.g. Timestamp 1700
     * becomes "Header[Timestamp]" -> "1700"; a null side is skipped and a failing key is only
     * printed.
     */
    public Map<String, String> getFormatParams(JSONObject header, JSONObject body){
        Map<String, String> params = new HashMap<>();
        if(header != null){
            Iterator<String> iterator = header.keys();
            while(iterator.hasNext()){
                try {
                    String key = iterator.next();
                    String value = header.getString(key);
                    params.put("Header["+key+"]", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(body != null){
            Iterator<String> iterator = body.keys();
            while(iterator.hasNext()){
                try {
                    String key = iterator.next();
                    String value = body.getString(key);
                    params.put("Body["+key+"]", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }

    /**
     * Merges header and body into a TreeMap, so keys are sorted case-sensitively and a body key
     * overrides a header key of the same name. Each key is followed by its value with no
     * separators, APP_KEY is appended, and the string goes to MD5.getMD5. E.g. DeviceType
     * "android", Pwd "p", Version "1.2.0" gives "DeviceTypeandroidPwdpVersion1.2.0" followed by
     * the key. A Sign already in the header would be signed too.
     */
    public String getSign(JSONObject header, JSONObject body){
        Map<String, String> paramsMap = new TreeMap<>();
        StringBuilder paramsStringBuilder = new StringBuilder();
        if(header != null){
            Iterator<String> iterator = header.keys();
            while(iterator.hasNext()){
                try {
                    String key = iterator.next();
                    String value = header.getString(key);
                    paramsMap.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(body != null){
            Iterator<String> iterator = body.keys();
            while(iterator.hasNext()){
                try {
                    String key = iterator.next();
                    String value = body.getString(key);
                    paramsMap.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        for(Map.Entry<String, String> entry : paramsMap.entrySet()){
            paramsStringBuilder.append(entry.getKey());
            paramsStringBuilder.append(entry.getValue());
        }
        String result = paramsStringBuilder.toString() + AppConfig.APP_KEY;
        return MD5.getMD5(result);
    }

    /**
     * Token comes from the stored user and PageCode is empty; no Sign is added, so callers must
     * add it after getSign.
     */
    public JSONObject buildRequestHeader(){
        JSONObject header = new JSONObject();
        try {
            header.put("UserCode", User.getInstance(context).getUserCode());
            header.put("Token", User.getInstance(context).getToken());
            header.put("Timestamp", System.currentTimeMillis());
            header.put("Version", AppConfig.API_VERSION);
            header.put("AppVersion", AppConfig.APP_VERSION);
            header.put("DeviceId", new DeviceUuidFactory(context).getDeviceUuid().toString());
            header.put("DeviceType", "android");
            header.put("DeviceName", Build.MANUFACTURER);
            header.put("PageCode", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return header;
    }

}
