/*
 * Date helpers for "yyyy-MM-dd HH:mm:ss" strings: a zodiac sign from a birthday, a relative "time
 * ago" label, today's date, and parsing to epoch milliseconds. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between calls.
 */
package com.quaviza.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Reads month and day at fixed offsets, so the input must begin "yyyy-MM-dd"; a shorter or
     * non-numeric string throws.
     */
    public static String getAstroByDate(String personBirthday) {
        int month = Integer.valueOf(personBirthday.substring(5, 7));
        int day = Integer.valueOf(personBirthday.substring(8, 10));
        // 星座名字
        String[] astroName = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
                "巨蟹座", "狮子座", "处女座", "天枰座", "天蝎座", "射手座" };
        // 结束日期
        int[] endDay = { 22, 20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22 };
        // month % 12 maps December to slot 0, and endDay[i] is the first day of astroName[i]
        // within that month; an earlier day steps back one slot. E.g. month 1 day 15: index 1, 15
        // < 20, so slot 0; month 12 day 10: index 0 steps to -1, which wraps to slot 11.
        int index = month % 12;
        if (day < endDay[index]) {
            index = index - 1;
        }
        if (index >= 0) {
            return astroName[index];
        } else {
            return astroName[11];
        }
    }

    // 计算传入的日期离当前时间的差值
    public static String compareCurrentTime(String createTime) {
        // Stays empty if createTime fails to parse, since the exception is only printed.
        String diffString = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String currentTime = dateFormat.format(System.currentTimeMillis());
        // 判断是否同一年
        if (!currentTime.substring(0, 4).equals(createTime.substring(0, 4))) {
            // Different year: shows the "yy-MM-dd HH:mm" slice of createTime.
            diffString = createTime.substring(2, 16);
        } else {
            try {
                Date currentDate = dateFormat.parse(currentTime);
                Date createDate = dateFormat.parse(createTime);
                int diffSeconds = (int) ((currentDate.getTime() - createDate.getTime()) / 1000);
                if (diffSeconds < 60) {
                    diffString = "刚刚";
                } else {
                    int diffMins = diffSeconds / 60;
                    if (diffMins < 60) {
                        diffString = diffMins + "分钟前";
                    } else {
                        int diffHours = diffMins / 60;
                        if (diffHours < 24) {
                            diffString = diffHours + "小时前";
                        } else {
                            int diffDays = diffHours / 24;
                            // Counts whole 24-hour spans: 30 hours back gives 1, labelled
                            // yesterday with its HH:mm time; 48 hours or more shows "MM-dd HH:mm".
                            if (diffDays == 1) {
                                diffString = "昨天 " + createTime.substring(11, 16);
                            } else {
                                diffString = createTime.substring(5, 16);
                            }
                        }
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return diffString;
    }

    public static String getTodayDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return dateFormat.format(System.currentTimeMillis());
    }

    /**
     * Returns 0 if the string does not parse.
     */
    public static long getMilliSecondTime(String dateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        long endTime = 0;
        try {
            endTime = dateFormat.parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return endTime;
    }
}
