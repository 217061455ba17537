/*
 * Parses one venue from a JSON object through setVenueModel: its id, name, image link, address,
 * ScoreImg link, distance and integer status, plus a list of LableModel entries built from
 * LabelLst. The list exists from construction, and each call appends to it, so parsing twice into
 * the same object doubles the labels. The setters touch only scalar fields, never the list.
 */
package com.quaviza.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueModel {
    private int mStatus;
    private String mVenueId;
    private String mImgUrl;
    private String mVenueName;
    private String mSourceImage;
    private String mDistance;
    private String mAddress;
    /**
     * Created empty here so getLableArray never returns null, even if setVenueModel was never
     * called or failed before reaching LabelLst.
     */
    private ArrayList<LableModel> lables = new ArrayList<LableModel>();

    public void setVenueModel(JSONObject venueObject) {
        try {
            mVenueId = venueObject.getString("VenueId");
            mVenueName = venueObject.getString("Name");
            mImgUrl = venueObject.getString("ImgUrl");
            mAddress = venueObject.getString("Address");
            // mSourceImage is filled from the "ScoreImg" key.
            mSourceImage = venueObject.getString("ScoreImg");
            mDistance = venueObject.getString("Distance");
            mStatus = venueObject.getInt("Status");

            // Labels are parsed after the scalar fields, so a missing LabelLst still leaves those
            // fields set. A LabelLst of three objects adds three LableModels in the same order.
            JSONArray lableArray = venueObject.getJSONArray("LabelLst");
            for (int j = 0; j < lableArray.length(); j++) {
                LableModel lable = new LableModel();
                lable.setLable(lableArray.getJSONObject(j));
                lables.add(lable);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return mStatus;
    }

    public ArrayList<LableModel> getLableArray() {
        return lables;
    }

    public void setVenueId(String VenueId) {
        mVenueId = VenueId;
    }

    public String getVenueId() {
        return mVenueId;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setVenueName(String venueName) {
        mVenueName = venueName;
    }

    public String getVenueName() {
        return mVenueName;
    }

    public void setSourceImage(String sourceImage) {
        mSourceImage = sourceImage;
    }

    public String getSourceImage() {
        return mSourceImage;
    }

    public void setDistance(String distance) {
        mDistance = distance;
    }

    public String getDistance() {
        return mDistance;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }
}
