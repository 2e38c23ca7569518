/*
 * Static helpers for parsing text into numbers with a -1 fallback, unit conversions, great-circle
 * distance, hex and stream text handling, a JSON array lookup, resource access, per-thread Looper
 * setup and appending tab-separated log lines under Registry.LOGS_FOLDER. UploadLogForBinaries
 * builds on WriteLog: it appends a download count to SyncBinariesLog, moves that file into the
 * binaries folder under a fresh GUID name, records it through daBinaries and then asks SyncAgent
 * to sync binaries. The device methods are instance methods reading package, build, battery and
 * telephony data. Several helpers send failures to ExceptionManager.Publish and return an empty or
 * -1 result instead of throwing.
 */
package utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import binaries.beBinary;
import binaries.daBinaries;
import exceptions.ExceptionManager;
import general.DateManagement;
import general.Registry;
import synchronization.SyncAgent;

public class Utilities {

    /**
     * WriteLog writes the constant's name into the second column of each line, so a new constant
     * shows up in logs by its name.
     */
    public enum enumLogType {
        CONNECTION_DATA
    }

    //---------------------------------------------------------------------------------------Parsers
    // -1 where the text holds no number: callers test == -1
    public static int tryParseInt(String value) {
        return tryParseInt(value, 10);
    }

    public static int tryParseInt(String value, int radix) {
        try {
            // trim lets surrounding spaces through, and a null value throws inside the try, so it
            // also gives -1; for example "ff" with radix 16 gives 255 and "12x" gives -1.
            return Integer.parseInt(value.trim(), radix);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static double tryParseDouble(String value) {
        try {
            // Uses the same -1 fallback as tryParseInt, so a caller cannot tell a real -1 from
            // text that is not a number.
            return Double.parseDouble(value.trim());
        } catch (Exception ex) {
            return -1;
        }
    }

    public static String fixPrecision(double value) {
        // Locale.US keeps a dot as the decimal separator on any device locale, so 1.5 always
        // becomes "1.50".
        return String.format(Locale.US, "%.2f", value);
    }

    //---------------------------------------------------------------------------------------Conversions
    public static double convertMetersToMiles(double meters) {
        // An international mile is 1609.344 m, so 1609.344 gives 1.0.
        return meters / 1609.344;
    }

    public static double convertMillesToKM(double miles) {
        return miles * 1.609344;
    }

    public static double convertCelsiusToFahrenheit(double celsius) {
        // The double operand keeps 9 / 5 from becoming an integer division: 100 gives 212.
        return celsius * 9 / 5 + 32;
    }

    public static double convertLitersToGallons(double liters) {
        return liters * 0.264172052;
    }

    public static double convertCentimetreSecondToMPH(double cms) {
        // Multiplies by 3600 s per hour and divides by 160934.4 cm per mile, so 44.704 cm/s gives
        // 1 mph.
        return cms * 3600 / 160934.4;
    }

    public static long convertHoursToMilliseconds(double hours) {
        // The cast drops any fraction of a millisecond: 1.5 h gives 5400000.
        return (long) (hours * 3600000);
    }

    public static double convertMinutesToHour(long minutes) {
        // The 60.0 forces a floating division, so 90 gives 1.5 and not 1.
        return minutes / 60.0;
    }

    public static double convertMilliarcSecondsToDegrees(long mas) {
        // A degree holds 3,600,000 milliarcseconds, so 3600000 gives 1.0.
        return mas / 3600000.0;
    }

    public static double getDistanceFromLatLonInMeters(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula on a sphere with a mean radius of 6371000 m; two points one degree of
        // latitude apart on one meridian come out at about 111195 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    //---------------------------------------------------------------------------------------Text and bytes
    public static String byteArrayToHexString(byte[] bytes) {
        // Masking each byte to 0..255 keeps negative bytes at two hex digits: {-1, 10} gives
        // "ff0a".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        // Integer division drops an odd trailing character, so "0a1" gives {10}; a pair that is
        // not hex throws NumberFormatException, which is not caught here.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return data;
    }

    public static String filterNoAlphanumericChars(String value) {
        // Null gives an empty string, and "AB-12 c" gives "AB12c".
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    public static String convertInputStreamToString(InputStream inputStream) {
        try {
            // Bytes are gathered first and decoded once at the end, so a UTF-8 character split
            // across two 4096-byte reads still decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } catch (Exception ex) {
            // On a read failure the error is published and an empty string comes back, the same as
            // for an empty stream.
            ExceptionManager.Publish(ex, "Utilities", "convertInputStreamToString");
            return "";
        }
    }

    // Index of the first object whose key holds the value, -1 when none does
    public static int JSONExistsObj(JSONArray array, String key, String value) {
        // Elements that are not objects come back null from optJSONObject and are skipped;
        // optString turns numbers into text, so {"ID":2} matches the value "2", and
        // [{"ID":"1"},{"ID":"2"}] with key "ID" and value "2" gives 1.
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value.equals(item.optString(key, null)))
                return i;
        }
        return -1;
    }

    //---------------------------------------------------------------------------------------Resources
    public static Drawable GetDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static int GetColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    // Publishes nothing: ExceptionManager calls it
    public static String GetGUID() {
        return UUID.randomUUID().toString();
    }

    //---------------------------------------------------------------------------------------Threads
    public static void LooperPrepare() {
        // Looper.prepare throws when the thread already has a Looper, so it is called only when
        // none exists.
        if (Looper.myLooper() == null)
            Looper.prepare();
    }

    public static void LooperClose() {
        Looper looper = Looper.myLooper();
        // The main Looper is never quit; quitting any other Looper drops its pending messages.
        if (looper != null && looper != Looper.getMainLooper())
            looper.quit();
    }

    //---------------------------------------------------------------------------------------Logs
    // Appends a line to <LOGS_FOLDER>/<fileName>.txt
    public static void WriteLog(String tag, String message, enumLogType type, String fileName) {
        try {
            // Without a logs folder the line is dropped and nothing is published.
            if (Registry.LOGS_FOLDER == null)
                return;
            // The true flag opens the file in append mode and creates it when it is missing.
            FileWriter writer = new FileWriter(new File(Registry.LOGS_FOLDER, fileName + ".txt"), true);
            writer.write(DateManagement.UTCDateNowDB() + "\t" + type + "\t" + tag + "\t" + message + "\n");
            writer.close();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "Utilities", "WriteLog", false);
        }
    }

    // Writes the state of the binaries' downloads to SyncBinariesLog and sends that log as a binary
    public static void UploadLogForBinaries() {
        try {
            daBinaries oDABinaries = new daBinaries();
            // The count line is appended before the file is moved, so it ends up inside the
            // uploaded log.
            WriteLog("UploadLogForBinaries", "Images: " + oDABinaries.GetTotalImagesBinaries() + ", downloaded: "
                    + oDABinaries.GetDownloadedImagesBinaries(), enumLogType.CONNECTION_DATA, "SyncBinariesLog");

            // Same path WriteLog builds for the "SyncBinariesLog" name.
            File log = new File(Registry.LOGS_FOLDER, "SyncBinariesLog.txt");
            beBinary oBEBinary = new beBinary();
            oBEBinary.GUID = GetGUID();
            oBEBinary.FileName = oBEBinary.GUID + ".txt";
            // The folder and name are joined without a separator, so BINARIES_FOLDER must end with
            // one.
            oBEBinary.LocalPath = Registry.BINARIES_FOLDER + oBEBinary.FileName;
            // If the move fails, no binary is saved and no sync starts; once it succeeds, the next
            // WriteLog starts a new SyncBinariesLog file.
            if (!log.renameTo(new File(oBEBinary.LocalPath)))
                return;
            oBEBinary.CompanyID = Registry.GetInstance().GetAttributeAsInt("CompanyID");
            oBEBinary.TypeID = beBinary.enumBinaryType.FILE;
            oBEBinary.Extension = "txt";
            oBEBinary.Entity = 38;
            oBEBinary.EntityGUID = oBEBinary.GUID;
            // The File object keeps its old path after renameTo, so Ref1 records
            // "SyncBinariesLog.txt".
            oBEBinary.Ref1 = log.getName();
            oDABinaries.SaveBinary(oBEBinary);

            // The sync is started only after SaveBinary has stored the record it has to send.
            SyncAgent.GetInstance().SyncBinariesInThread();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, "Utilities", "UploadLogForBinaries");
        }
    }

    //---------------------------------------------------------------------------------------Device
    public JSONObject GetDeviceInfo() {
        // The object is created outside the try, so fields put before a failure remain and the
        // result is never null.
        JSONObject info = new JSONObject();
        try {
            Registry registry = Registry.GetInstance();
            PackageInfo pInfo = registry.getPackageManager().getPackageInfo(registry.getPackageName(), 0);
            info.put("AppVersionName", pInfo.versionName);
            info.put("AppVersionCode", pInfo.versionCode);
            info.put("Manufacturer", Build.MANUFACTURER);
            info.put("Model", Build.MODEL);
            info.put("OSVersion", Build.VERSION.RELEASE);
            info.put("SDK", Build.VERSION.SDK_INT);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetDeviceInfo");
        }
        return info;
    }

    public int GetBatteryLevel(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping any registration; the result is null when there is none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percentage: a level of 45 on a scale of 50 gives 90; a missing level or a scale
        // of zero or less gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public String GetPhoneNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) Registry.GetInstance().getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm.getLine1Number();
            // getLine1Number can return null, which becomes an empty string; exceptions, such as a
            // missing phone permission, also give an empty string.
            return number == null ? "" : number;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetPhoneNumber");
            return "";
        }
    }
}
