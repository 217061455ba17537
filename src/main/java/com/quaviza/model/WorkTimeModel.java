/*
 * Holds one time slot read from a JSON object in the constructor: its id, start and end times,
 * Number and Price, all kept as strings with no numeric parsing.
 */
package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkTimeModel {
    private String mWorkTimeId;
    private String mStartTime;
    private String mEndTime;
    private String mNumber;
    private String mPrice;

    public WorkTimeModel(JSONObject workObject) {
        // A missing key stops reading there; without "Number", for instance, both mNumber and
        // mPrice stay null.
        try {
            mWorkTimeId = workObject.getString("WorkTimeId");
            mStartTime = workObject.getString("StartTime");
            mEndTime = workObject.getString("EndTime");
            mNumber = workObject.getString("Number");
            mPrice = workObject.getString("Price");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getWorkTimeId() {
        return mWorkTimeId;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getPrice() {
        return mPrice;
    }

}
