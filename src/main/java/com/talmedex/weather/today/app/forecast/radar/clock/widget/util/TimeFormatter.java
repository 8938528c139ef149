/*
 * Formats times by adding the zone offset to the instant and then printing it as UTC, which gives
 * the local wall clock without needing a zone id. The Context overloads read the 12/24-hour
 * setting or the user's date format; the last two ignore any offset and use the device zone.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time texts at a zone offset. Offsets and times are in milliseconds: the text shows the wall
 * clock of the zone that is offset ms ahead of UTC.
 */
public class TimeFormatter {

    public static String formatTime(long millis, int offset, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Printing in UTC keeps the device zone out, so only offset shifts the hour.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For millis 0 and offset 3600000 (UTC+1) with HH:mm this prints 01:00; an int holds every
        // real offset, at most 50,400,000 for UTC+14.
        return format.format(new Date(millis + offset));
    }

    /** Now, at the offset. */
    public static String formatCurrentTime(int offset, String pattern) {
        return formatTime(System.currentTimeMillis(), offset, pattern);
    }

    /** The hour in the 12 or 24 hour form the settings choose. */
    public static String formatTime(long millis, int offset, Context context) {
        return formatTime(millis, offset, WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm");
    }

    /** The date in the user's date format. */
    public static String formatDate(long millis, int offset, Context context) {
        java.text.DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        // Same UTC method as formatTime, so the date rolls over at the offset's midnight.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis + offset));
    }

    /** Today's date at the offset. */
    public static String formatDate(Context context, int offset) {
        return formatDate(System.currentTimeMillis(), offset, context);
    }

    /** Now in the device's zone. */
    public static String formatDate(Context context, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** Today's date in the device's zone, in the user's date format. */
    public static String getCurrentDate(Context context) {
        return android.text.format.DateFormat.getMediumDateFormat(context).format(new Date());
    }
}
