/*
 * Holds a block's name and its raw TimeLst array, both read from one JSON object in the
 * constructor.
 */
package com.quaviza.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockModel {
    private String mSpaceName;
    private JSONArray mWorkTime;

    public BlockModel(JSONObject blockObject) {
        try {
            mSpaceName = blockObject.getString("Name");
            mWorkTime = blockObject.getJSONArray("TimeLst");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSpaceName() {
        return mSpaceName;
    }

    /**
     * Returns the stored array itself, so its entries are still unparsed JSON.
     */
    public JSONArray getWorkTimeList() {
        return mWorkTime;
    }
}
