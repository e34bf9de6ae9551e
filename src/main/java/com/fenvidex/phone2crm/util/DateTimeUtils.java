package com.fenvidex.phone2crm.util;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeUtils {
    /**
     * Дата из dateMillis и время суток из timeMillis в одной метке времени.
     *
     * @param toUTC true - поля даты и времени читаются в UTC, иначе в часовом поясе устройства
     */
    public static long sumDateWithTimeToUTC(long dateMillis, long timeMillis, boolean toUTC) {
        TimeZone tz = toUTC ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        Calendar date = Calendar.getInstance(tz);
        date.setTimeInMillis(dateMillis);
        Calendar time = Calendar.getInstance(tz);
        time.setTimeInMillis(timeMillis);
        date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTimeInMillis();
    }
}
