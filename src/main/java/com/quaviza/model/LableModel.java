/*
 * Holds a label's type, image link and text, filled from a JSON object by setLable.
 */
package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LableModel {
    private int type;
    private String imgUrl;
    private String lableText;

    /**
     * Before this is called, type is 0 and both strings are null, and a missing key keeps those
     * defaults for itself and the keys after it.
     */
    public void setLable(JSONObject lable) {
        try {
            this.type = lable.getInt("Type");
            this.imgUrl = lable.getString("ImgUrl");
            this.lableText = lable.getString("Text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getType() {
        return type;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLableText() {
        return lableText;
    }
}
