/*
 * Checks that a string is an 11-digit mobile number.
 */
package com.quaviza.utils;

import java.util.regex.Pattern;

public class CheckFormat {

    /** 11 位手机号：1 开头，第二位 3-9 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isMobileNO(String mobiles) {
        // matches() requires the whole string to fit, so a leading space or a 12th digit fails.
        return MOBILE.matcher(mobiles).matches();
    }

    public static boolean validateMobile(String mobile) {
        return isMobileNO(mobile);
    }
}
