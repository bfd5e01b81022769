/*
 * Formats the current time or a millisecond value into display and folder-name strings, parses
 * dd.MM.yyyy dates with an optional time, and compares calendar days. The %t conversions read
 * their argument as epoch milliseconds in the default time zone; getTimeOnly2 instead treats its
 * argument as a duration and splits it arithmetically, using MathTool's separator to find each
 * integer part.
 */
package com.ssm.impuls.at16swifi.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

public class TimeTool {
    public static String getTime() {
        long cl_msec = System.currentTimeMillis();
        // Gives yyyy-MM-dd HH-mm-ss-SSS, with dashes instead of colons in the time part.
        return String.format("%tF %tH-%tM-%tS-%tL", cl_msec,cl_msec,cl_msec,cl_msec,cl_msec);
    }

    public static String getTimeShort() {
        long cl_msec = System.currentTimeMillis();
        return String.format("%tH:%tM:%tS.%tL", cl_msec,cl_msec,cl_msec,cl_msec,cl_msec);
    }

    public static String getDate() {
        long cl_msec = System.currentTimeMillis();
        return String.format("%td.%tm.%tY", cl_msec,cl_msec,cl_msec);
    }

    /**
     * Shows time of day in the default zone, so a value past 24 hours wraps, unlike getTimeOnly2.
     */
    public static String getTimeOnly(long cl_msec) {
        Formatter f = new Formatter();
        f.format("%tH:%tM:%tS",cl_msec,cl_msec,cl_msec);
        return f.toString();
    }

    /**
     * Splits a duration without wrapping at 24 hours: 3723000 ms is 1.034 h → 1, then 123000 ms →
     * 2 min, then 3000 ms → 3 s, giving "01:02:03". 1.0 makes the division run in double
     * precision, so hours just below a boundary are not rounded up to it.
     */
    public static String getTimeOnly2(long cl_msec) {
        // получим часы
        double hours = 1.0 * cl_msec/(1000*60*60);
        String hh = ""+hours;
        // An empty separator is set on first use; it becomes ".", which matches Double.toString
        // output.
        if (MathTool.math_separator == null || MathTool.math_separator.length() == 0)
            MathTool.set_separator();
        int pos_point = hh.indexOf(MathTool.math_separator);
        int hh_int;
        // Parsing is skipped below 1, which also avoids tiny values that Double.toString prints in
        // E notation, such as 1.0E-4.
        if (hours<1)
            hh_int = 0;
        else
            hh_int = Integer.parseInt( hh.substring(0, pos_point));
        long milsec_after_hours = cl_msec - hh_int * 60*60*1000;
        double minutes = 1.0 * milsec_after_hours/(1000*60);
        String mm = ""+minutes;
        pos_point = mm.indexOf(MathTool.math_separator);
        int mm_int;
        if (minutes<1)
            mm_int = 0;
        else
            mm_int = Integer.parseInt( mm.substring(0, pos_point));
        long milsec_after_minutes = milsec_after_hours
                - mm_int * 60*1000;
        // Leftover milliseconds are dropped, so 3999 ms gives "00:00:03".
        double seconds = 1.0 * milsec_after_minutes/1000;
        String ss = ""+seconds;
        pos_point = ss.indexOf(MathTool.math_separator);
        int ss_int;
        if (seconds<1)
            ss_int = 0;
        else
            ss_int = Integer.parseInt( ss.substring(0, pos_point));

        // %02d pads to two digits but never cuts, so 120 hours print as "120".
        String result_time = String.format("%02d:%02d:%02d", hh_int,mm_int,ss_int);
        return result_time;
    }

    public static String getDateForFileDirectory() {
        // Digits only, day first, 17 characters ending in milliseconds.
        long cl_msec = System.currentTimeMillis();
        return String.format("%td%tm%tY%tH%tM%tS%tL", cl_msec,cl_msec,cl_msec,
                cl_msec,cl_msec,cl_msec,cl_msec);
    }

    public static String getTimeOnlyWithMilliseconds(long cl_msec) {
        Formatter f = new Formatter();
        f.format("%tH:%tM:%tS.%tL",cl_msec,cl_msec,cl_msec,cl_msec);
        return f.toString();
    }

    public static String getDateOnly(long cl_msec) {
        // dd.MM.yyyy
        return String.format("%td.%tm.%tY", cl_msec,cl_msec,cl_msec);
    }

    public static Date string2date(String strDate) {
        // Returns null when parsing fails; SimpleDateFormat is lenient by default, so an
        // out-of-range day rolls into the next month.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        Date convertedDate = null;
        try {
            convertedDate = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }

    // разбор строки с датой и временем, с секундами или без
    public static Date string2time(String strDate) {
        String format;
        int r = strDate.lastIndexOf(":");
        int r1 = strDate.indexOf(":");
        // One colon selects the format without seconds; with no colon r and r1 are both -1, the
        // same format is tried and parsing gives null.
        if (r==r1)
            format = "dd.MM.yyyy HH:mm";
        else
            format = "dd.MM.yyyy HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date convertedDate = null;
        try {
            convertedDate = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }

    // вернуть true, если день разный, а месяц и год совпадают
    public static boolean isNewDate(Date newdate, Date olddate) {
        // Both dates are read in the default zone; the same day, or a different month or year,
        // gives false.
        Calendar calendar = Calendar.getInstance();
        Calendar calendar_new = Calendar.getInstance();
        calendar.setTime(olddate);
        calendar_new.setTime(newdate);
        boolean res =
                calendar.get(Calendar.DAY_OF_MONTH) != calendar_new.get(Calendar.DAY_OF_MONTH)
                        &&
                        calendar.get(Calendar.MONTH) == calendar_new.get(Calendar.MONTH)
                        &&
                        calendar.get(Calendar.YEAR) == calendar_new.get(Calendar.YEAR)
                ;
        return res;
    }
}
