/*
 * An IntentService handles push message intents on its worker thread. It reads the extras typ,
 * msg, title and an optional exp, and ignores a message whose expiry has passed. Type "1" posts a
 * system notification with vibration, sound and LED. Any other type parses msg as JSON into a
 * beCommand, with title as its GUID, and hands it to CommandProcessor. The wake lock held by
 * GCMReceiver is released after handling.
 */
package general;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import exceptions.ExceptionManager;

import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.CommandProcessor;

public class GCMNotification extends IntentService {

    /**
     * A fixed id makes each new notification replace the one before it in the shade.
     */
    public static final int iNotificationId = 1504;
    NotificationCompat.Builder builder;

    public GCMNotification() {
        // The string names the worker thread that runs onHandleIntent.
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (!extras.isEmpty() && extras.containsKey("typ")) {
                String type = extras.get("typ").toString();
                // Once typ is present, msg and title must be too: get returns null for a missing
                // key and toString then throws into the catch.
                String strMSg = extras.get("msg").toString();
                String strTitle = extras.get("title").toString();
                long Exp = 0;
                if (extras.containsKey("exp")){
                    String strExp = extras.getString("exp");
                    if (!strExp.equals("")) {
                        // exp is epoch seconds and is compared with currentTimeMillis()/1000
                        // below. Absent or empty means 0, which never expires, and non-numeric
                        // text throws and drops the message.
                        Exp = Long.parseLong(strExp);
                    }
                }

                // Process only messages that have no expiry or have not yet expired
                if ((Exp==0) || ((Exp>0) && (Exp > System.currentTimeMillis() / 1000L))){
                    // The type is compared as a string, so only the exact text "1" counts as a
                    // plain notification.
                    if (type.equals("1")) {
                        // Notification Message
                        sendNotification(strTitle,strMSg);
                    }
                    else{
                        beCommand comm = new beCommand();
                        CommandProcessor commProc = new CommandProcessor();

                        // msg must be a JSON object with an int "cmd" and a string "val", or
                        // getInt/getString throw and the command is dropped. Source is set to 2
                        // for commands arriving by this path.
                        JSONObject msg = new JSONObject(strMSg);
                        comm.CommandTypeID = msg.getInt("cmd");
                        comm.Command = msg.getString("val");
                        comm.CommandGUID = strTitle;
                        comm.Source = 2;
                        commProc.ProcessCommand(comm);
                    }
                }

            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GCMReceiver.completeWakefulIntent(intent);
        }
        catch (Exception e){
            ExceptionManager.Publish(e,getClass().getSimpleName(),"onHandleIntent");
        }
    }

    private void sendNotification(String strTitle, String strMSg) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());

            // When a current context is registered, tapping the notification opens that context's
            // class. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // notifications. Without a registered context the notification has no tap action.
            Context context = ((Context) Registry.GetInstance().GetAttribute("CurrentContext"));
            if (context!=null){
                Intent intent = new Intent(getApplicationContext(),context.getClass());
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            }

            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentTitle(strTitle);
            builder.setContentText(strMSg);
            builder.setLights(Color.BLUE, 3000, 8000);

            NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            Notification buildNotification = builder.build();
            // Assigning flags replaces any set by the builder, leaving auto-cancel on tap plus
            // lights. Setting defaults to 0 turns off the system sound and vibration, which the
            // lines below supply by hand, and ledOffMS 10000 overrides the 8000 passed to
            // setLights.
            buildNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            buildNotification.defaults = 0;
            buildNotification.ledOnMS = 3000;
            buildNotification.ledOffMS = 10000;
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(4000);
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(this, notification);
            if (r != null) // none when the device has no notification sound to give
                r.play();

            nm.notify(iNotificationId, buildNotification);
        }
        catch (Exception e){
            ExceptionManager.Publish(e,getClass().getSimpleName(),"sendNotification");
        }
    }

}
