/*
 * Turns a 24-hour time string into 12-hour time with an AM/PM marker.
 */
package com.alviLia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {


    public static String covertToCivilianTime(String time){

        // For example, "14:05" becomes "02:05 PM". Input that can't be parsed is returned
        // unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm");

        try {
            Date dt = sdf.parse(time);

            SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");

            time = sdfs.format(dt); // <-- I got result here
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }
}
