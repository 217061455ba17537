/*
 * Keeps the user's profile and token in memory and mirrors them to local storage through
 * SharedUtils. The profile is stored as one JSON string under UserInfosKey and the token
 * separately under TokenKey. getInstance hands out one shared object whose fields stay null until
 * initUser and initUserToken load what was stored or setUser supplies a profile. setUser replaces
 * the whole profile, each profile setter rewrites one key in the stored JSON, and clearUser blanks
 * the fields and deletes the stored profile.
 */
package com.quaviza.model;

import android.content.Context;

import com.quaviza.utils.SharedUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private Context context;

    private String token;// 用户token
    private String userCode;// 用户编号
    private String name;// 用户名
    private String areaId;// 区域ID
    private String areaName; // 区域名
    private String phoneNumber;// 手机号码
    private String email;// 邮箱
    private String headImg;// 头像
    private String type;// 用户类型
    private String cardType;// 会员卡类型

    /**
     * Created lazily by getInstance and then reused, so the context passed on the first call is
     * the one all later storage operations through the instance use.
     */
    private static User instance = null;

    public static User getInstance(Context context) {
        if (instance == null) {
            synchronized (User.class) {
                // Checked again inside the lock so that two threads which both saw null create
                // only one object.
                if (instance == null) {
                    instance = new User(context);
                }
            }
        }
        return instance;
    }

    /**
     * Public, so code that calls the constructor directly gets a separate object that shares no
     * fields with the instance.
     */
    public User(Context context) {
        this.context = context;
    }


    /**
     * 从本地存储加载用户信息
     */
    public void initUser() {
        JSONObject userObject = SharedUtils.getJsonObject(context, SharedUtils.UserInfosKey);
        // With nothing stored, the profile is cleared, which also sets the in-memory token to the
        // empty string, so initUserToken has to run after this to restore it.
        if (userObject == null || userObject.toString().isEmpty()) {
            clearUser();
        } else {
            try {
                this.userCode = userObject.getString("UserCode");
                this.name = userObject.getString("Name");
                this.areaId = userObject.getString("AreaId");
                this.areaName = userObject.getString("AreaName");
                this.phoneNumber = userObject.getString("PhoneNumber");
                this.email = userObject.getString("Email");
                this.headImg = userObject.getString("HeadImg");
                this.type = userObject.getString("Type");
                this.cardType = userObject.getString("CardType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存并设置用户信息
     */
    public void setUser(JSONObject userObject) {
        if (userObject == null || userObject.toString().isEmpty()){
            clearUser();
        }else{
            try {
                // The raw string is saved before any key is read, so the stored copy is kept whole
                // even if parsing stops at a missing key partway through.
                SharedUtils.saveData(context,SharedUtils.UserInfosKey,userObject.toString());
                this.userCode = userObject.getString("UserCode");
                this.name = userObject.getString("Name");
                this.areaId = userObject.getString("AreaId");
                this.areaName = userObject.getString("AreaName");
                this.phoneNumber = userObject.getString("PhoneNumber");
                this.email = userObject.getString("Email");
                this.headImg = userObject.getString("HeadImg");
                this.type = userObject.getString("Type");
                this.cardType = userObject.getString("CardType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清除所有用户相关信息
     */
    public void clearUser() {
        // Only the profile entry is removed; the token stays in storage under TokenKey, although
        // the field is set to the empty string here.
        SharedUtils.removeData(context, SharedUtils.UserInfosKey);
        this.token = "";
        this.userCode = "";
        this.name = "";
        this.areaId = "";
        this.areaName = "";
        this.phoneNumber = "";
        this.email = "";
        this.headImg = "";
        this.type = "";
        this.cardType = "";
    }

    /**
     * 在用户信息修改后调用，用来更新本地存储的用户信息
     * @param key 修改的用户信息的键
     * @param value 修改的用户信息的值
     */
    private void updateUserInfo(String key, String value) {
        // Reads the stored profile, changes one key and writes the whole object back, so a later
        // initUser sees the change. For example, setName("A") stores Name as "A" while the other
        // keys keep their stored values.
        JSONObject userObject = SharedUtils.getJsonObject(context, SharedUtils.UserInfosKey);
        try {
            userObject.put(key, value);
            // Saved in its string form, as setUser does.
            SharedUtils.saveData(context, SharedUtils.UserInfosKey, userObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initUserToken() {
        // The empty string is passed as the default for when no token is stored.
        this.token = (String) SharedUtils.getData(context, SharedUtils.TokenKey, "");
    }

    public void cleanUserToken() {
        this.token = "";
        SharedUtils.removeData(context, SharedUtils.TokenKey);
    }

    public String getToken() {
        return token;
    }

    /**
     * Updates memory and storage together, whereas setUser never touches the token.
     */
    public void setToken(String token) {
        this.token = token;
        SharedUtils.saveData(context, SharedUtils.TokenKey, token);

    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
        updateUserInfo("UserCode",userCode);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        updateUserInfo("Name",name);
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
        updateUserInfo("AreaId",areaId);
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
        updateUserInfo("AreaName",areaName);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        updateUserInfo("PhoneNumber",phoneNumber);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        updateUserInfo("Email",email);
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
        updateUserInfo("HeadImg",headImg);
    }

    public String getUserType() {
        return type;
    }

    public void setUserType(String type) {
        this.type = type;
        updateUserInfo("Type",type);
    }
}
