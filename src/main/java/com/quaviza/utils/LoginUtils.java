/*
 * Checks for stored credentials and refreshes the session by posting the saved password to the
 * re-login endpoint. The request is signed and flattened through RequestHelper and sent through
 * NetworkUtils; its response either writes the user info and token into the User singleton or
 * sends the user to LoginActivity. The outcome is kept in a static flag that the response
 * callbacks set.
 */
package com.quaviza.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.login.LoginActivity;
import com.quaviza.model.User;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
    private static final String TAG = "LoginUtils";
    /**
     * Written only by relogin's callbacks, which run after the request completes.
     */
    private static boolean login = false;

    /**
     * True only when both the saved account and password are non-empty; getData yields a String
     * here because the default is one.
     */
    public static boolean hasLogin(Context mContext){
        String account = SharedUtils.getData(mContext, SharedUtils.AccountKey, "").toString();
        String password = SharedUtils.getData(mContext, SharedUtils.PasswordKey, "").toString();
        if(!account.isEmpty() && !password.isEmpty() && !password.equals(""))
            return true;
        else
            return false;
    }

    public static boolean relogin(final Context mContext){
        Log.d(TAG, "relogin");
        JSONObject header = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // Same header fields as RequestHelper.buildRequestHeader, but with an empty Token and
            // PageCode "Login".
            header.put("UserCode", User.getInstance(mContext).getUserCode());
            header.put("Token", "");
            header.put("Timestamp", System.currentTimeMillis());
            header.put("Version", AppConfig.API_VERSION);
            header.put("AppVersion", AppConfig.APP_VERSION);
            header.put("DeviceId", new DeviceUuidFactory(mContext).getDeviceUuid().toString());
            header.put("DeviceType", "android");
            header.put("DeviceName", Build.MANUFACTURER);
            header.put("PageCode", "Login");
            body.put("Pwd", SharedUtils.getData(mContext, SharedUtils.PasswordKey, ""));
            // Sign is computed from the fields above and added last, so it is not part of its own
            // input.
            header.put("Sign", RequestHelper.getInstance(mContext).getSign(header, body));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> mapParams = RequestHelper.getInstance(mContext).getFormatParams(header, body);
        NetworkUtils.getInstance(mContext).getStringForPost(NetworkUtils.APP_RELOGIN_URL, mapParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.e(TAG, response);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String retCode = responseObject.getString("RetCode");
                    // On success the new user info and token replace those in User; any other code
                    // shows a session-timeout toast and opens LoginActivity.
                    if(Constants.RESPONSE_OK.equals(retCode)){
                       User.getInstance(mContext).setUser(responseObject.getJSONObject("UserInfo"));
                       User.getInstance(mContext).setToken(responseObject.get("Token").toString());
                        login = true;
                    }else{
                        Toast.makeText(mContext, "登陆超时，请重新登陆", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(mContext, LoginActivity.class);
                        mContext.startActivity(intent);
                        login = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, error.toString());
                login = false;
            }
        });
        // Returns the flag as it stands when the request is queued; this request's result lands
        // later, in the callbacks.
        return login;
    }
}
