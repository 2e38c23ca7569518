/*
 * Static helpers convert between java.util.Date, epoch milliseconds and formatted text. Most of
 * them use the fixed pattern DATEFORMAT, read in either UTC or the JVM default zone. Each call
 * builds its own SimpleDateFormat, so the methods share no formatter state. Failures are not
 * thrown: the methods report through ExceptionManager.Publish, or stay silent, and return an empty
 * string, null or -1. DateDiff yields the seconds between two dates, and SecondsFormatter renders
 * such a count as hours and minutes.
 */
package general;

import exceptions.ExceptionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeFunctions {

    /**
     * The pattern carries no zone and no milliseconds, so the zone set on the formatter decides
     * which instant a string means, and a round trip keeps only whole seconds.
     */
    final static String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static Date GetUTCDateTimeAsDate()
    {
        // Formats the current instant as UTC text and parses it back as UTC, so the zone cancels
        // out and the result is the current instant truncated to whole seconds.
        return StringUTCDateToLocalDate(GetUTCDateTimeAsString());
    }

    public static String GetUTCDateTimeAsString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
        // Without this the formatter uses the default zone and the text would be local wall time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        String strDate = sdf.format(now);
        return strDate;
    }

    public static String GetLocalDateAsString(String format)
    {
        // An invalid pattern or any other formatting error leaves this empty string in place, with
        // nothing published.
        String strDate = "";
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            Date now = new Date();
            strDate = sdf.format(now);
        }
        catch (Exception e){ }
        return strDate;
    }

    public static Date StringDateToDate(String StrDate) {
        Date dateToReturn = null;

        try {
            // Text containing "1900-01-01" yields null without being parsed. Only ParseException
            // is caught, so a null argument throws NullPointerException to the caller.
            if (!StrDate.contains("1900-01-01")) {
                // No zone is set, so the text is read as default-zone wall time, and unparseable
                // text gives null silently.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
                dateToReturn = dateFormat.parse(StrDate);
            }
        }
        catch (ParseException e) {
        }

        return dateToReturn;
    }

    public static Date StringDateToDate(String StrDate, String format) {
        Date dateToReturn = null;

        try {
            if (!StrDate.contains("1900-01-01")) {
                // An invalid caller pattern throws IllegalArgumentException here, which the
                // ParseException catch does not handle.
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ROOT);
                dateToReturn = dateFormat.parse(StrDate);
            }
        }
        catch (ParseException e) {

        }

        return dateToReturn;
    }

    public static Date StringUTCDateToLocalDate(String StrDate){
        Date dateToReturn;

        try {
            // The text is read as UTC wall time, so in a UTC+2 default zone a value ending
            // T10:00:00 becomes an instant that local formatting shows as 12:00.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateToReturn = dateFormat.parse(StrDate);
        }
        catch (ParseException e) {
            ExceptionManager.Publish(e,"DateTimeFunctions","StringDateToLocalDate");
            dateToReturn = null;
        }

        return dateToReturn;
    }

    public static String UTCDateToLocalDate(long dateutc, String format){
        String strDate = "";

        try
        {
            // No zone is set, so the epoch milliseconds are rendered in the default zone.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ROOT);
            Date now = new Date(dateutc);
            strDate = sdf.format(now);
        }
        catch (Exception e){
            ExceptionManager.Publish(e,"DateTimeFunctions","StringUTCDateToLocalDate");
        }
        return strDate;
    }

    public static String LocalDateToUTCString(Date date){
        String strDate = "";

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            // A null date makes format throw, which is published and leaves the result as "".
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            strDate = sdf.format(date);
        }
        catch (Exception e){
            ExceptionManager.Publish(e,"DateTimeFunctions","LocalDateToUTCString");
        }
        return strDate;
    }

    public static String DateToString(Date dateValue, String strFormat)
    {
        String strDate = "";
        try
        {
            // The default locale is used, so month names from patterns such as "LLL" come out in
            // the device language.
            SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.getDefault());
            strDate = sdf.format(dateValue);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString");
        }
        return strDate;
    }

    public static String DateToString(Date dateValue, String strFormat, String nullValue)
    {
        String strDate = "";

        // A null date returns the caller's placeholder, which keeps "no date" apart from a
        // formatting failure, which returns "".
        if (dateValue == null){
            strDate = nullValue;
            return strDate;
        }

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.getDefault());
            strDate = sdf.format(dateValue);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString");
        }
        return strDate;
    }

    public static String MinutesToString(int minutes)
    {
        String strDate = "";
        try
        {
            // Only values strictly above 60 are split: 125 gives hour 2 and min 125-120=5, so "2
            // hrs 5 mins", while exactly 60 stays "60 mins".
            if (minutes>60){
                int hour = minutes/60;
                int min = minutes-(hour*60);
                strDate = String.valueOf(hour) + " hrs " + String.valueOf(min) + " mins";
            }
            else{
                strDate = String.valueOf(minutes) + " mins";
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateTimeFunctions", "DateToString");
        }
        return strDate;
    }

    public static String GetDateAsString(long epoch)
    {
        String strDate = "";
        try
        {
            // No zone is set, so the epoch value is shown as default-zone wall time.
            SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            strDate = sdf.format(new Date(epoch));
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateTimeFunctions", "GetDateAsString");
        }
        return strDate;
    }

    public static String GetDateAsString(long date, String format)
    {
        String strDate = "";
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ROOT);
            strDate = sdf.format(new Date(date));
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateTimeFunctions", "GetDateAsString");
        }
        return strDate;
    }

    public static String UIDFromDate()
    {
        String strUID = "";
        try
        {
            // The stamp is in UTC with a two-digit year, down to the second, so two calls in the
            // same second for the same UserID return the same string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = sdf.format(new Date());
            strUID = Registry.GetInstance().GetAttributeAsString("UserID") + date;
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateTimeFunctions", "UIDFromDate");
        }
        return strUID;
    }

    /**
     * These patterns are meant for the format arguments above; "LLL" is the stand-alone short
     * month name and "hh … aa" is a 12-hour clock with an AM/PM marker.
     */
    public static class DateFormat{
        public static String Default = "yyyy-MM-dd HH:mm:ss";
        public static String DateTime = "yyyy-MM-dd HH:mm";
        public static String Date = "yyyy-MM-dd";
        public static String DateOnly = "dd LLL yy";
        public static String Time = "hh:mm aa";
        public static String TimeSecs = "hh:mm:ss aa";
        public static String FullDateFormatted = "dd LLL yy, hh:mm aa";
        public static String ShortDate = "dd LLL hh:mm aa";
    }

    public static long DateDiff(Date date1, Date date2){
        long diffInSeconds;
        try {
            // The result is date2 minus date1, positive when date2 is later; toSeconds truncates
            // toward zero, so 1999 ms gives 1. A null date lands in the catch and returns -1.
            long diff = date2.getTime() - date1.getTime();
            diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        }
        catch (Exception e){
            ExceptionManager.Publish(e,"DateTimeFunctions","DateDiff");
            diffInSeconds = -1;
        }
        return diffInSeconds;
    }

    public static String SecondsFormatter(long diffInSeconds, int strDisplayMode) {
        String strTime = "";
        try {
            // Example: 93784 gives days 1 (86400), leaving 7384, then hours 2 (7200), minutes 3
            // (180) and seconds 4. Days are folded back into hours, so mode 1 prints "26h:3m:4s".
            // Negative input splits toward zero, so -90 gives "0h:-1m:-30s".
            long days = diffInSeconds / (60 * 60 * 24);
            long daysInSecs = days * (60 * 60 * 24);

            long diffSeconds = diffInSeconds - daysInSecs;

            long hours = diffSeconds / (60 * 60);
            long hoursInSecs = hours * (60 * 60);

            long minutes = (diffSeconds - hoursInSecs) / 60;
            long minutesInSecs = minutes * 60;

            long seconds = diffSeconds - hoursInSecs - minutesInSecs;

            // Mode 1 adds seconds; mode 2 and any other value give the same hours-and-minutes
            // text.
            switch (strDisplayMode){
                case 1:
                    strTime = String.valueOf((days * 24) + hours) + "h:" + String.valueOf(minutes) + "m:" + String.valueOf(seconds) + "s";
                    break;
                case 2:
                    strTime = String.valueOf((days * 24) + hours) + "h:" + String.valueOf(minutes) + "m";
                    break;
                default:
                    strTime = String.valueOf((days * 24) + hours) + "h:" + String.valueOf(minutes) + "m";
            }
        }
        catch (Exception ex){

        }
        return strTime;
    }

}
