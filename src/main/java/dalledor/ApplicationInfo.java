/*
 * Sets the application's configuration defaults when constructed. It reads the REST URL and the
 * numeric application id from string resources, fills the inherited default fields, and writes the
 * two tracking flags into the default shared preferences. ApplySettings runs last, after those
 * defaults are in place. Any exception is swallowed.
 */
package dalledor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import general.CoreAppInfo;
import general.Registry;

import log.LogPublisher;

import tracking.solutions.ptlib.R;

public class ApplicationInfo extends CoreAppInfo
{

	
	public ApplicationInfo()
	{
		try
		{
			Registry registry = Registry.GetInstance();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(registry);
			SharedPreferences.Editor editor = preferences.edit();
			
			registry.SetAttribute("AppRestURL", registry.getApplicationContext().getString(R.string.app_restURL));

			
			// parseInt throws on a non-numeric resource, which jumps to the catch and skips every
			// later default, the preference writes and ApplySettings.
			APPLICATIONID = Integer.parseInt(registry.getApplicationContext().getString(R.string.app_id));
			
			DATABASE_CLASS = "dataaccess.DataBaseHelper";
			APPLICATION_COMMAND_CLASS = "dalledor.AppCommandProcessor";

			DEFAULT_TRACKING_STARTED = false;
			DEFAULT_TRACKING_ONLOGOUT = false;
			editor.putBoolean("pref_tracking_logout", DEFAULT_TRACKING_ONLOGOUT);					

			DEFAULT_TRACKING_SAVE = false;
			editor.putBoolean("pref_trackingSave", DEFAULT_TRACKING_SAVE);
			
			DEFAULT_SERVERIP = "203.0.113.10";
			DEFAULT_SERVERPORT = 10525;
			DEFAULT_SYNC_STARTED = false;
			ENABLED_PUSH_NOTIFICATIONS = true;
			USE_IOIO = false;
			
			if (registry.GetDeviceID().equals("0000004L"))
				LogPublisher.showToast = true;
			
			// apply puts the two boolean edits into the in-memory preferences at once, so they are
			// visible when ApplySettings runs.
			editor.apply();			
			ApplySettings();
		}
		catch(Exception ex)
		{
		}		
	}
	
}
