/*
 * Room converter pair that writes each Date column as text and reads it back, passing null through
 * both ways.
 */
package com.qualadex.pipecounter.datastorage;

import androidx.room.TypeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stores dates as UTC text "yyyy-MM-dd HH:mm:ss", which sorts in time order; the milliseconds are
 * not kept.
 */
public class TimestampConverter {
    /**
     * Builds a new formatter on every call, because SimpleDateFormat keeps working state that two
     * threads converting at once could garble.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @TypeConverter
    public static Date fromTimestamp(String value) {
        if (value == null) {
            return null;
        }
        try {
            return format().parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @TypeConverter
    public static String dateToTimestamp(Date date) {
        return date == null ? null : format().format(date);
    }
}
