/*
 * Represents one order parsed from a JSON object: text fields such as number, name, block, booking
 * date and time, status text and amount, plus two integer codes for status and pay status. The
 * constructor reads all ten keys once. Every field also has a setter that changes only this
 * object, so a caller can update an order, for example its pay status, without parsing again.
 */
package com.quaviza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderModel {
    private String mOrderNum;
    private String mName;
    private String mImgUrl;
    private String mBlockName;
    private String mBookDate;
    private String mBookTime;
    private String mStatusTxt;
    private String mAmount;
    private int mStatus;
    private int mPayStatus;

    /**
     * Keys are read in the order shown. A missing "Amount" key therefore leaves mAmount null and
     * both status codes at 0, while the seven earlier fields keep their parsed values.
     */
    public OrderModel(JSONObject orderObject) {
        try {
            mOrderNum = orderObject.getString("OrderNum");
            mName = orderObject.getString("Name");
            mImgUrl = orderObject.getString("ImgUrl");
            mBlockName = orderObject.getString("BlockName");
            mBookDate = orderObject.getString("BookDate");
            mBookTime = orderObject.getString("BookTime");
            mStatusTxt = orderObject.getString("StatusTxt");
            mAmount = orderObject.getString("Amount");
            // Status and PayStatus are read with getInt, unlike the other keys, so they arrive as
            // numbers, while the amount stays a string.
            mStatus = orderObject.getInt("Status");
            mPayStatus = orderObject.getInt("PayStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getPayStatus() {
        return mPayStatus;
    }

    public void setPayStatus(int mPayStatus) {
        this.mPayStatus = mPayStatus;
    }

    public void setOrderNum(String orderNum) {
        mOrderNum = orderNum;
    }

    public String getOrderNum() {
        return mOrderNum;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setImgUrl(String url) {
        mImgUrl = url;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setBlockName(String blockName) {
        mBlockName = blockName;
    }

    public String getBlockName() {
        return mBlockName;
    }

    public void setBookDate(String bookDate) {
        mBookDate = bookDate;
    }

    public String getBookDate() {
        return mBookDate;
    }

    public void setBookTime(String bookime) {
        mBookTime = bookime;
    }

    public String getBookTime() {
        return mBookTime;
    }

    public void setStatusTxt(String statusTxt) {
        mStatusTxt = statusTxt;
    }

    public String getStatusTxt() {
        return mStatusTxt;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
