package com.quaviza.model;

/**
 * One search suggestion: Code is the key searched for when it is picked, Num the approximate
 * number of results.
 */
public class SearchResultModel {
    private String id;
    private String code;
    private String name;
    private String num;

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
