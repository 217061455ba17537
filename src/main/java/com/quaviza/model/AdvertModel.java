/*
 * Reads an advert's title, link and image link from one JSON object, once, in the constructor, and
 * hands them out through read-only getters.
 */
package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertModel {
    private String mTitle;
    private String mImgUrl;
    private String mUrl;

    public AdvertModel(JSONObject advertObject) {
        // Keys are read in the order Title, Url, ImgUrl, and a missing key stops the rest, so the
        // fields after it stay null.
        try {
            mTitle = advertObject.getString("Title");
            mUrl = advertObject.getString("Url");
            mImgUrl = advertObject.getString("ImgUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public String getUrl() {
        return mUrl;
    }
}
