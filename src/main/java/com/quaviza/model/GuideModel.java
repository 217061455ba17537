/*
 * Builds a snapshot of one entry from a JSON object: a name, an image link, four ...Num values and
 * two ids, all kept as strings. The constructor fills every field once. The setters afterwards
 * change only this in-memory copy, and nothing is written back to the JSON object.
 */
package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideModel {
    private String name;
    private String imgUrl;
    private String clubNum;
    private String builderNum;
    private String morningNum;
    private String teamNum;
    private String stationId;
    private String areaId;

    /**
     * Keys are read top to bottom. If "MorningNum" is missing, for example, name, image link,
     * ClubNum and BuilderNum are set, while MorningNum, TeamNum, StationId and AreaId stay null
     * and the exception is only printed.
     */
    public GuideModel(JSONObject jsonObject) {
        try {
            this.name = jsonObject.getString("Name");
            this.imgUrl = jsonObject.getString("ImgUrl");
            // The ...Num values are fetched with getString rather than getInt, so callers parse
            // them themselves if they need numbers.
            this.clubNum = jsonObject.getString("ClubNum");
            this.builderNum = jsonObject.getString("BuilderNum");
            this.morningNum = jsonObject.getString("MorningNum");
            this.teamNum = jsonObject.getString("TeamNum");
            this.stationId = jsonObject.getString("StationId");
            this.areaId = jsonObject.getString("AreaId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getClubNum() {
        return clubNum;
    }

    public void setClubNum(String clubNum) {
        this.clubNum = clubNum;
    }

    public String getBuilderNum() {
        return builderNum;
    }

    public void setBuilderNum(String builderNum) {
        this.builderNum = builderNum;
    }

    public String getMorningNum() {
        return morningNum;
    }

    public void setMorningNum(String morningNum) {
        this.morningNum = morningNum;
    }

    public String getTeamNum() {
        return teamNum;
    }

    public void setTeamNum(String teamNum) {
        this.teamNum = teamNum;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaId() {
        return areaId;
    }
}
