package com.quaviza.model;

import java.util.ArrayList;

/**
 * One entry of a filter menu: the text shown (filterName) and the value sent to the server
 * (filterValue). A parent entry of a two-level menu carries its children in filterModels; a leaf
 * keeps the empty list.
 */
public class FilterModel {
    private String filterName;
    private String filterValue;
    private boolean hasChild;
    private ArrayList<FilterModel> filterModels = new ArrayList<FilterModel>();

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public ArrayList<FilterModel> getFilterModels() {
        return filterModels;
    }

    public void setFilterModels(ArrayList<FilterModel> filterModels) {
        this.filterModels = filterModels;
    }
}
