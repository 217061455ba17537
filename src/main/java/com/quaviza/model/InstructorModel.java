package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstructorModel {
    private String instructorId;
    private String name;
    private String areaName;
    private int sex;
    private String itemName;
    private String grade;

    /**
     * Keys are read in order; the first missing key stops parsing and leaves it and the later
     * fields unset. Sex is an int (1 = male), Grade stays a string ("1", "2", "3", "国家级").
     */
    public InstructorModel(JSONObject jsonObject) {
        try {
            this.instructorId = jsonObject.getString("InstructorId");
            this.name = jsonObject.getString("Name");
            this.areaName = jsonObject.getString("AreaName");
            this.sex = jsonObject.getInt("Sex");
            this.itemName = jsonObject.getString("ItemName");
            this.grade = jsonObject.getString("Grade");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getInstructorId() {
        return instructorId;
    }

    public String getName() {
        return name;
    }

    public String getAreaName() {
        return areaName;
    }

    public int getSex() {
        return sex;
    }

    public String getItemName() {
        return itemName;
    }

    public String getGrade() {
        return grade;
    }
}
