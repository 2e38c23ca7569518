/*
 * Static date and time helpers built on Joda-Time, with SimpleDateFormat for zone-aware
 * formatting. The current time comes from UTCDateNowLong, which prefers a server time kept in the
 * Registry, then the latest GPS fix from LocationService, then the device clock; UTCDateNow,
 * LocalDateNow and the fallbacks for null, zero or empty inputs all go through it. Parsers split
 * "date time" or "dateTtime" strings by hand, and the string formatters replace an empty pattern
 * with DateFormat.Default. Each method catches its own exceptions, publishes them to
 * ExceptionManager and returns a default such as 0, null, an empty string or the current time.
 */
package general;

import android.os.Build;
import android.os.SystemClock;

import exceptions.ExceptionManager;

import gps.LocationService;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tracking.solutions.framework.R;

public class DateManagement {
    /**
     * Unit selectors for the base argument of GetDateDiff.
     */
    public static final int DAYS = 0;
    public static final int HOURS = 1;
    public static final int MINUTES = 2;
    public static final int SECONDS = 3;
    /**
     * Shared pattern strings; Default is what the UTC and local string formatters use for an empty
     * pattern, and DBFormat is the same pattern.
     */
    public static class DateFormat{
		public static String DateOnly = "dd LLL yy";
		public static String Date = "yyyy-MM-dd";
		public static String ShortDate = "dd LLL hh:mm aa";
		public static String FullDateFormatted = "dd LLL yy, hh:mm aa";
		public static String DBFormat = "yyyy-MM-dd HH:mm:ss";
		public static String Default = "yyyy-MM-dd HH:mm:ss";
		public static String DateTime = "yyyy-MM-dd HH:mm";
		public static String Time = "hh:mm aa";
		public static String TimeSecs = "hh:mm:ss aa";
    }
    
    //#region "UTC Dates method"
    //Returns Date in UTC timezone
    public static long UTCDateNowLong() {// Returns Datetime now as long in UTC time
        // Stays 0 if anything below throws, so a failure yields the epoch instant rather than an
        // exception.
        long Now = 0;

        try{
            // Server clock path: needs a stored ServerUnixTime (-1 means none) and API 17 or
            // later, where elapsedRealtimeNanos exists; otherwise the GPS fix and then
            // System.currentTimeMillis are used.
            if(Registry.GetInstance().GetAttributeAsLong("ServerUnixTime") != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                // Milliseconds since the server time was recorded; this holds only if
                // LastSyncDateServerUnixTime stores an elapsedRealtimeNanos reading from that
                // moment, and Math.abs keeps the offset positive.
                long msec = Math.abs(SystemClock.elapsedRealtimeNanos() - Registry.GetInstance().GetAttributeAsLong("LastSyncDateServerUnixTime"))  / 1000000;
                // ServerUnixTime is scaled by 1000 to milliseconds; e.g. 1,000,000 plus a
                // 5,000,000,000 ns gap gives 1,000,000,000 + 5,000 = 1,000,005,000 ms.
                Now = (Registry.GetInstance().GetAttributeAsLong("ServerUnixTime") * 1000) + msec;
            }
            else if(LocationService.currentBestLocation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                // GPS path: the fix's UTC time advanced by the monotonic time since the fix, so a
                // wrong device clock setting does not change the result.
                long msec = Math.abs(SystemClock.elapsedRealtimeNanos() - LocationService.currentBestLocation.getElapsedRealtimeNanos())  / 1000000;
                Now = LocationService.currentBestLocation.getTime() + msec;
            }
            else
                Now = System.currentTimeMillis();
        }
        catch (Exception ex){
            ExceptionManager.Publish(ex, "DateManagement", "UTCDateNowLong");
        }
        return Now;
    }
    public static DateTime UTCDateNow(){
        DateTime UTCDate =null;
        try{
            UTCDate = new DateTime(UTCDateNowLong(),DateTimeZone.UTC);
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "UTCDateNow"); 
        }
        return UTCDate;
    }
    
    public static DateTime UTCDate(Long d){
        DateTime UTCDate =null;
        
        try{
            UTCDate = new DateTime(d,DateTimeZone.UTC);
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "UTCDate"); 
        }
        return UTCDate;
    }
    
    /**
     * Parses a UTC timestamp string to epoch milliseconds: null gives 0, empty gives the current
     * time, and malformed input is published and gives 0.
     */
    public static Long UTCDateLong(String d){
        Long currentDateTime = 0L;
        
        try{
            if(d != null){
                if(!d.equals("")){
                    String[] dateElements = null;
                    // Accepts "yyyy-MM-dd HH:mm:ss" or the same with a T separator.
                    if(d.contains("T"))
                        dateElements = d.split("T");
                    else
                        dateElements = d.split(" ");

                    String[] date = dateElements[0].split("-");
                    String[] time = dateElements[1].split(":");
                    // Seconds like "45.123" become 45, so fractions are dropped; a time without
                    // seconds throws ArrayIndexOutOfBoundsException here, and a zone suffix such
                    // as "45Z" fails parseInt, both ending with 0 returned.
                    String secs = time[2];
                    if (time[2].split("\\.").length > 1){
                        secs = time[2].split("\\.")[0];
                    }
                    // Fields are read as UTC, unlike LocalDate which uses the default zone;
                    // out-of-range values such as month 13 make Joda throw, giving 0.
                    DateTime Now = new DateTime(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]),Integer.parseInt(time[0]),Integer.parseInt(time[1]),Integer.parseInt(secs),DateTimeZone.UTC);
                    currentDateTime = Now.getMillis();
                }
                else{
                    currentDateTime = UTCDateNow().getMillis();
                }
            }
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "UTCDateLong"); 
        }

        return currentDateTime;
    }
    
     public static String UTCDateNowDB(){
        String DBUTCDate = "";
            try{
                    // Prints in UTC because UTCDateNow carries the UTC zone and Joda prints in the
                    // instant's own zone.
                    DBUTCDate = ConverToString(UTCDateNow(), "yyyy-MM-dd HH:mm:ss");
            }
            catch(Exception ex){
               ExceptionManager.Publish(ex, "DateManagement", "UTCDateNowDB"); 
            }
        return DBUTCDate;
    }
    
    /**
     * Joda formats in the zone carried by _date, so a UTC DateTime prints UTC time and a local one
     * prints local time. A null date means now in UTC; a null or empty pattern falls back to "MMM,
     * dd hh:mm a".
     */
    public static String ConverToString(DateTime _date, String parseP){
    	String ConvertedDate = "";
    	
		try{
			
			if(_date == null){
				_date = UTCDateNow();
			}
			
			if (parseP != null){
				if(!parseP.equals("")){
					DateTimeFormatter dtf = DateTimeFormat.forPattern(parseP);
		    		ConvertedDate = dtf.print(_date);
	    		}
		    	else{
		    		DateTimeFormatter dtf = DateTimeFormat.forPattern("MMM, dd hh:mm a");
		    		ConvertedDate = dtf.print(_date);
		    	}
			}
			else{
				DateTimeFormatter dtf = DateTimeFormat.forPattern("MMM, dd hh:mm a");
	    		ConvertedDate = dtf.print(_date);
			}
		}
		catch(Exception ex){
		   ExceptionManager.Publish(ex, "DateManagement", "ConverToString"); 
		}
		
		return ConvertedDate;
    }
    
    public static DateTime ConverToUTC(DateTime _date){
        // Preset to now in UTC, which is what a failure returns.
        DateTime UTCDate = UTCDateNow();
        
        try{
            if(_date == null)
               _date = LocalDateNow();

            // Same instant with only the zone changed; e.g. 10:00 at UTC+2 becomes 08:00 UTC.
            UTCDate = new DateTime(_date.getMillis(), DateTimeZone.UTC);
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "ConverToStringUTC"); 
        }
        return UTCDate;
    }
    
    /**
     * SimpleDateFormat set to UTC formats only the instant, so the zone of _date does not matter.
     * Only an empty pattern becomes Default; a null pattern makes the SimpleDateFormat constructor
     * throw and "" is returned.
     */
    public static String ConverToStringUTC(DateTime _date, String parseP){
        String ConvertedDate = "";
        
        parseP = ("".equals(parseP)) ? DateManagement.DateFormat.Default : parseP;
        
        try{
            if(_date == null)
               _date = LocalDateNow();
            
            TimeZone UTCZone = TimeZone.getTimeZone("UTC");
            SimpleDateFormat ServerDateFormat = new SimpleDateFormat(parseP);
            ServerDateFormat.setTimeZone(UTCZone);
            ConvertedDate = ServerDateFormat.format(_date.toDate());
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "ConverToStringUTC"); 
        }
        return ConvertedDate;
    }
    
    /**
     * Treats _date as epoch milliseconds, with 0 meaning now; a null Long fails unboxing in the 0
     * test, which is published, and "" is returned.
     */
    public static String ConvertToLocalSring(Long _date, String parseP){
    	String ConvertedDate = "";
        
        parseP = ("".equals(parseP)) ? DateManagement.DateFormat.Default : parseP;
        
        try{
            if(_date == 0){
               ConvertedDate = ConvertToLocalSring(UTCDateNow(),parseP);
            }
            else{
            	// The UTC zone here does not change the output, since the DateTime overload
            	// formats the instant in the default zone.
            	DateTime UTCDate = new DateTime(_date, DateTimeZone.UTC);
            	ConvertedDate = ConvertToLocalSring(UTCDate,parseP);
            }
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "ConverToStringUTC"); 
        }
        return ConvertedDate;
    }
    
     public static DateTime ConvertToLocal(Long _date){
    	DateTime LocalDate = null;
		try{
			// 0 means now; any other value is epoch milliseconds shown in the default zone, and a
			// null Long fails unboxing so null is returned.
			if(_date == 0){
				LocalDate = LocalDateNow();
            }
            else{
            	LocalDate = new DateTime(_date, DateTimeZone.getDefault());
            }
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "ConvertToLocal"); 
        }
        return LocalDate;
    }
    
    public static String ConvertToLocalSring(DateTime _date, String parseP){
        String ConvertedDate = "";
        
        parseP = ("".equals(parseP)) ? DateManagement.DateFormat.Default : parseP;
        
        try{
            if(_date == null)
               _date = UTCDateNow();
            
            // The Java zone is built from the Joda default zone's ID, so the text matches the zone
            // LocalDateNow uses.
            TimeZone LocalZone = TimeZone.getTimeZone(DateTimeZone.getDefault().getID());
            SimpleDateFormat ServerDateFormat = new SimpleDateFormat(parseP);
            ServerDateFormat.setTimeZone(LocalZone);
            ConvertedDate = ServerDateFormat.format(_date.toDate());
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "ConverToStringUTC"); 
        }
        return ConvertedDate;
    }
   
    
    
    //#region "Local Date Methods"
    public static DateTime LocalDateNow(){
        DateTime LocalDate = null;
        try{
            // Same instant as UTCDateNow, re-zoned to the default zone so field getters and Joda
            // printing show local time.
            LocalDate = UTCDateNow().toDateTime(DateTimeZone.getDefault());
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "LocalDateNow"); 
        }
        return LocalDate;
    }
    
    public static Long LocalDateLong(String d){
        Long currentDateTime = 0L;
        
        try{
            if(d != null){
                // A malformed string makes LocalDate return null, so getMillis throws and 0 is
                // returned; null input also gives 0, and empty input the current time.
                currentDateTime = LocalDate(d).getMillis();
            }
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "UTCDateLong"); 
        }

        return currentDateTime;
    }
    
    /**
     * Same parsing as UTCDateLong, but the fields are read in the default zone; at UTC-5 a time of
     * 10:00:00 read here is five hours later as an instant than the same string read by
     * UTCDateLong.
     */
    public static DateTime LocalDate(String d){
        DateTime currentDateTime = null;
        String[] dateElements = null;
        
        try{
            if(d != null){
                if(!d.equals("")){
                    
                    if(d.contains("T"))
                        dateElements = d.split("T");
                    else
                        dateElements = d.split(" ");

                    String[] date = dateElements[0].split("-");
                    String[] time = dateElements[1].split(":");
                    String secs = time[2];
                    if (time[2].split("\\.").length > 1){
                        secs = time[2].split("\\.")[0];
                    }
                    currentDateTime = new DateTime(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]),Integer.parseInt(time[0]),Integer.parseInt(time[1]),Integer.parseInt(secs));
                }
                else{
                    // Empty input gives now with the UTC zone rather than the default one, though
                    // the instant is the same.
                    currentDateTime = UTCDateNow();
                }
            }
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "UTCDateLong"); 
        }

        return currentDateTime;
    }
    
    public static DateTime LocalConvertToDate(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second, int millis){
        // Local now is preset as the result when the fields are invalid, such as month 13, or name
        // a time skipped by a daylight-saving change; Joda throws in both cases.
        DateTime LocalDate = LocalDateNow();
        try{
            LocalDate = new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, minute, second, millis);
        }
        catch(Exception ex){
           ExceptionManager.Publish(ex, "DateManagement", "LocalConvertToDate"); 
        }
        return LocalDate;
    }
    
    public static long GetDateDiff(long d1, long d2, int base){
        // Result is d2 - d1 in the chosen unit, truncated toward zero: d1 = 0 and d2 = 90,000 give
        // 1 for MINUTES and 90 for SECONDS. A base outside the four constants returns the raw
        // millisecond difference, and a negative result means d2 is earlier.
        long diff = d2 - d1;
        
        switch(base)
        {
            case SECONDS:
                try{
                    diff = diff / 1000; //seconds
                }
                catch(Exception ex){
                    ExceptionManager.Publish(ex, "DateManagement", "GetDateDiff");
                }
                break;
            case MINUTES:
                try{
                    diff = diff / (60 * 1000); //minutes
                }
                catch(Exception ex){
                    ExceptionManager.Publish(ex, "DateManagement", "GetDateDiff");
                }
                break;
            case HOURS:
                try{
                    diff = diff / (60 * 60 * 1000); //hours
                }
                catch(Exception ex){
                    ExceptionManager.Publish(ex, "DateManagement", "GetDateDiff");
                }
                break;
            case DAYS:
                try{
                    // 24 * 60 * 60 * 1000 is 86,400,000, which fits an int before the long
                    // division.
                    diff = diff / (24 * 60 * 60 * 1000); //days
                }
                catch(Exception ex){
                    ExceptionManager.Publish(ex, "DateManagement", "GetDateDiff");
                }
                break;
        }
        
        return diff;
    }
    public static String GetTimeFormat(int totalMinutes)
    {
        int hours = 0;
        int minutes = 0;

        try
        {
                // 135 minutes gives "2h 15m"; division truncates toward zero, so -75 gives hours
                // -1 and minutes -15, printed "-1h -15m".
                hours = Integer.parseInt(totalMinutes/60 + "");
                minutes = totalMinutes - (hours * 60);
        }
        catch (Exception ex)
        {
                ExceptionManager.Publish(ex, "DateManagement", "GetTimeFormat");
        }
        return hours + "h " + minutes + "m";
    }
    
    public static String MinutesToTime(long Minutes)
    {
        String Time = "";
        try
        {
        	// Works on the absolute value, so the sign is lost: -75 and 75 both give "1h 15m". The
        	// signum factor is 0 only when Hs is 0, so Mins is always the remainder below 60.
        	long Hs = Math.abs(Minutes) / 60;
        	long Mins = Math.abs(Minutes) -  ((Long.signum(Hs) * 60) * Hs);
        	
           Time = Hs + "h " +  Mins + "m";
        }
        catch (Exception ex)
        {
           ExceptionManager.Publish(ex, "DateManagement", "MinutesToTime");
        }
        return Time;
    }
    public static String MinutesToTimeSpeech(long Minutes)
    {
        String Time = "";
        try
        {
        	// The Registry is used as the Context to read the label strings.
        	Registry ApplicationRegistry = Registry.GetInstance();
            // Splits the absolute minute count into days, hours and minutes; e.g. 1500 gives 1
            // day, 1 hour and 0 minutes. The day part is omitted when it is 0, and labels are
            // appended with no spacing added here.
            long Days = Math.abs(Minutes) / 1440;
            long Mins = Math.abs(Minutes) - ((Long.signum(Days) * 1440) * Days);

            long Hs = Mins / 60;
            long Mm = Mins - ((Long.signum(Hs) * 60) * Hs);
            
            if (Days > 0)
            {
                Time = Days + ApplicationRegistry.getString(R.string.label_day) + Hs + ApplicationRegistry.getString(R.string.label_hour) + Mm + ApplicationRegistry.getString(R.string.label_minutes);
            }
            else
            {
                Time = Hs + ApplicationRegistry.getString(R.string.label_hour) + Mm + ApplicationRegistry.getString(R.string.label_minutes);
            }

        }
        catch (Exception ex)
        {
           ExceptionManager.Publish(ex, "DateManagement", "MinutesToTimeSpeech");
        }
        return Time;
    }
    
    public static String GetTimeZoneID(String SystemTZ, boolean isDDEnable)
    {
        String SqlTZ;
        try
        {
            // Exact, case-sensitive match of an abbreviation to a time zone ID. isDDEnable picks
            // the target for AST and is required for EST and MST to be mapped; a null SystemTZ
            // throws here, is published, and null is returned.
            if (SystemTZ.equals("ACST")){
                SqlTZ = "Australia/Darwin";
            }
            else if (SystemTZ.equals("AEST")){
                SqlTZ = "Australia/Brisbane";
            }
            else if (SystemTZ.equals("AKST")){
                    SqlTZ = "US/Alaska";
            }
            else if (SystemTZ.equals("AST") && isDDEnable){
                SqlTZ = "America/Halifax";
            }
            else if (SystemTZ.equals("AST") && !isDDEnable){
                SqlTZ = "Atlantic/Bermuda";
            }
            else if (SystemTZ.equals("AWST")){
                SqlTZ = "Australia/Perth";
            }
            else if (SystemTZ.equals("BLQ")){
                SqlTZ = "America/Bogota";
            }
            else if (SystemTZ.equals("BRT")){
                SqlTZ = "America/Sao_Paulo";
            }
            else if (SystemTZ.equals("CET")){
                SqlTZ = "Europe/Brussels";
            }
            else if (SystemTZ.equals("CST")){
                SqlTZ = "CST6CDT";
            }
            else if (SystemTZ.equals("EAT")){
                SqlTZ = "Africa/Nairobi";
            }
            else if (SystemTZ.equals("EET")){
                SqlTZ = "EET";
            }
            else if (SystemTZ.equals("EST") && isDDEnable){
                SqlTZ = "EST5EDT";
            }
            else if (SystemTZ.equals("GMT")){
                SqlTZ = "GMT";
            }
            else if (SystemTZ.equals("HAST")){
                SqlTZ = "Pacific/Honolulu";
            }
            else if (SystemTZ.equals("MST") && isDDEnable){
                SqlTZ = "MST7MDT";
            }
            else if (SystemTZ.equals("MXC")){
                SqlTZ = "Mexico/General";
            }
            else if (SystemTZ.equals("MXN")){
                SqlTZ = "Mexico/BajaNorte";
            }
            else if (SystemTZ.equals("MXP")){
                SqlTZ = "Mexico/BajaSur";
            }
            else if (SystemTZ.equals("NZST")){
                SqlTZ = "Pacific/Auckland";
            }
            else if (SystemTZ.equals("PST")){
                SqlTZ = "PST8PDT";
            }
            else if (SystemTZ.equals("SST")){
                SqlTZ = "Asia/Singapore";
            }
            else if (SystemTZ.equals("VET")){
                SqlTZ = "Etc/GMT+4";
            }
            else{
                // Any abbreviation not listed, and EST or MST without isDDEnable, is returned as
                // given.
                SqlTZ = SystemTZ;
            }

                return SqlTZ;

        }
        catch (Exception ex)
        {
                ExceptionManager.Publish(ex, "DateManagement", "GetTimeZoneID");
        }

        return SystemTZ;
    }
    
}
