/*
 * Holds one activity entry built from a JSON object, with read-only getters for its id, title,
 * image URL, time and address, each stored as the string the object gives.
 */
package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityModel {
    private String activityId;
    private String title;
    private String imgUrl;
    private String time;
    private String address;

    /**
     * Keys are read in order; the first missing key stops parsing and leaves it and the later
     * fields null.
     */
    public ActivityModel(JSONObject jsonObject) {
        try {
            this.activityId = jsonObject.getString("ActivityId");
            this.title = jsonObject.getString("Title");
            this.imgUrl = jsonObject.getString("ImgUrl");
            this.time = jsonObject.getString("Time");
            this.address = jsonObject.getString("Address");
        } catch (JSONException e) {
            // The exception is only printed and is not rethrown from the constructor.
            e.printStackTrace();
        }
    }

    public String getActivityId() {
        return activityId;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getTime() {
        return time;
    }

    public String getAddress() {
        return address;
    }
}
