package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One part of a fitness path that can be reported for repair. The selected state lives only on
 * the client and starts unselected.
 */
public class BuildRouteModel {
    private String libId;
    private String name;
    private boolean selected = false;

    public BuildRouteModel(JSONObject jsonObject) {
        try {
            this.libId = jsonObject.getString("LibId");
            this.name = jsonObject.getString("Name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLibId() {
        return libId;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
