package general;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

// Hands each push message to GCMNotification, holding a wake lock until it is done
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName cn = new ComponentName(context.getPackageName(), GCMNotification.class.getName());
        startWakefulService(context, intent.setComponent(cn));
    }
}
