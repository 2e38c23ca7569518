/*
 * Application class that holds shared storage paths and numeric constants, plus static helpers for
 * the device's country, default sounds, keyboard hiding and list sizing. Helpers that need a
 * context take it from the Registry attribute CurrentContext, which must be set before they are
 * called. Each helper wraps its work in a try block that reports failures through ExceptionManager
 * instead of throwing. Code posted to the UI thread runs later, outside that block.
 */
package utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import exceptions.ExceptionManager;

import general.Registry;

import java.util.Locale;

public class AppConstants extends Application
{
    public static final String PATH_GF = "/mnt/external/Res/geofiles";
    public static final String PATH_ROUTE = "/mnt/external/Res/routes";
    public static final String PATH_ITINERARY = "/mnt/external/Res/itinerary";
    public static final String PATH_GPS_LOG = "/mnt/external/Res/gpslogs";
    public static final String PATH_BITMAP = "/mnt/external/Res/icons/poi";

    public static final int STATUS = 1;
    public static final int NAVIGATION = 0;

    public static final int MAX = 5000;
    public static final int ZOOM = 5000;

    public static boolean sRunning = false;

    /**
     * Returns a three-letter ISO country code; for example, the network ISO code "us" becomes
     * "USA" via Locale. An empty network code falls back to the configured locale's country. On an
     * exception, the value held so far is returned: "USA" if the lookup itself failed, or the
     * two-letter code if only the conversion threw.
     */
    public static String CountryCode()
    {
        String code = "USA";

        try
        {
            Context context = (Context)Registry.GetInstance().GetAttribute("CurrentContext");

            TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            code = telephonyMgr.getNetworkCountryIso();

            if(code.equals(""))
                code = context.getResources().getConfiguration().locale.getISO3Country();
            else
                code = new Locale("", code).getISO3Country();
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "Appcontants", "CountryCode");
        }

        return code;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    public static void PlaySound(int SoundType)
    {
        try
        {
            Context context = (Context)Registry.GetInstance().GetAttribute("CurrentContext");

            // SoundType is a RingtoneManager type such as TYPE_NOTIFICATION. A missing default
            // sound gives a null ringtone, which is skipped silently.
            Uri uri = RingtoneManager.getDefaultUri(SoundType);
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);

            if (ringtone != null)
                ringtone.play();
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "AppConstants", "PlaySound");
        }
    }
    public static void HideKeyboardInput(final Activity activity)
    {
        try
        {
            // The window change is posted to the UI thread, so this can be called from background
            // threads.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "AppConstants", "HideKeyboardInput - Activity");
        }
    }
    public static void HideKeyboardInput(final Context context, final EditText input)
    {
        try
        {
            ((Activity)context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // TYPE_NULL stops the field from opening the keyboard again on focus, and
                    // hideSoftInputFromWindow closes a keyboard that is already showing.
                    input.setInputType(InputType.TYPE_NULL);

                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "AppConstants", "HideKeyboardInput - Context - input");
        }
    }
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        try
        {
            ListAdapter listAdapter = listView.getAdapter();

            if (listAdapter == null)
                return;

            int totalHeight = 0;

            for (int i = 0; i < listAdapter.getCount(); i++)
            {
                View listItem = listAdapter.getView(i, null, listView);

                // measure(0, 0) passes unspecified specs, so each row reports its natural height
                // with no width limit.
                listItem.measure(0, 0);

                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();

            // Adds one divider between each pair of rows. For example, three 40px rows with a 2px
            // divider give 120 + 2 × 2 = 124px, which fits every row without scrolling.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

            listView.setLayoutParams(params);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "AppConstants", "setListViewHeightBasedOnChildren");
        }
    }
}
