/*
 * Stores the value of DateManagement.UTCDateNowLong() under powerOffDate in the default shared
 * preferences whenever this receiver gets a broadcast.
 */
package general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PowerOffReceiver extends BroadcastReceiver {
    public PowerOffReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final SharedPreferences setPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        SharedPreferences.Editor editor = setPref.edit();
        editor.putLong("powerOffDate", DateManagement.UTCDateNowLong());
        // apply() writes asynchronously, so onReceive returns without waiting on disk.
        editor.apply();
    }

}
