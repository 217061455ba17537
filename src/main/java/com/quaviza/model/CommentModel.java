/*
 * Captures a comment's author name, image link, score image and time from one JSON object when
 * constructed, and the getters only return what was stored.
 */
package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel {
    private String mName;
    private String mImgUrl;
    private String mScore;
    private String mTime;
    private String mScoreImg;
    private String mCommentNum;

    public CommentModel(JSONObject commentObject) {
        // The four keys are read in the order shown, and the first missing one ends parsing, so
        // the fields after it stay null.
        try {
            mName = commentObject.getString("Name");
            mImgUrl = commentObject.getString("ImgUrl");
            mScoreImg = commentObject.getString("ScoreImg");
            mTime = commentObject.getString("Time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return mName;
    }

    public String getImageUrl() {
        return mImgUrl;
    }

    public String getScore() {
        return mScore;
    }

    public String getScoreImage() {
        return mScoreImg;
    }

    public String getTime() {
        return mTime;
    }

    public String getCommentNum() {
        return mCommentNum;
    }
}
