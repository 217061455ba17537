package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBuilderModel {
    private String routeId;
    private String name;
    private String address;
    private int status;

    /**
     * Keys are read in order; the first missing key stops parsing and leaves it and the later
     * fields unset. Status 3 means the path is already under repair.
     */
    public SearchBuilderModel(JSONObject jsonObject) {
        try {
            this.routeId = jsonObject.getString("RouteId");
            this.name = jsonObject.getString("Name");
            this.address = jsonObject.getString("Address");
            this.status = jsonObject.getInt("Status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRouteId() {
        return routeId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getStatus() {
        return status;
    }
}
