/*
 * Result codes the server returns in a response's RetCode field, compared as plain strings.
 */
package com.quaviza.utils;

public class Constants {
    public static final String RESPONSE_OK = "00000";
    public static final String RESPONSE_TOKEN_OVER = "00019";
    public static final String RESPONSE_NO_DATE = "00011";

    public static final String RESPONSE_BOOKED = "00022";
}
