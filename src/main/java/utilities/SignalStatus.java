/*
 * Reacts to power-disconnect, connectivity-change and low-battery broadcasts by warning the user
 * with a notification sound, a toast, spoken text and a dialog. When mobile data is up, it
 * restarts GPS instead. The static flag showing lets only one warning through at a time. onReceive
 * sets it before showMsg opens the dialog. It is cleared when that dialog is dismissed, when its
 * neutral button is pressed, or when onReceive catches an exception.
 */
package utilities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.Registry;

import gps.LocationService;

import tracking.solutions.framework.R;

import tts.SpeakerServices;

/**
 * Receiver for power disconnection, connectivity change and low battery broadcasts.
 * It has to be registered in the manifest with those intent-filter actions:
 *
 *   android.intent.action.ACTION_POWER_DISCONNECTED
 *   android.net.conn.CONNECTIVITY_CHANGE
 *   android.intent.action.BATTERY_LOW
 */
public class SignalStatus extends BroadcastReceiver{
	/**
	 * Shared by every receiver instance and by the dialog listeners. While true, each further
	 * warning is dropped, not queued, so a low-battery broadcast arriving while the power dialog
	 * is open is never shown.
	 */
	public static boolean showing=false;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			String action = intent.getAction(); 

			// The three checks are separate ifs, but a broadcast carries one action, so at most
			// one branch runs.
			if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) 
			{
				if (showing==false)
				{
					showing=true;
					AppConstants.PlaySound(RingtoneManager.TYPE_NOTIFICATION);
					Toast.makeText(context, R.string.message_power_disconnected,Toast.LENGTH_LONG).show();
					SpeakerServices.TextToSpeech(context.getString(R.string.message_power_disconnected), false);

					showMsg(
							context.getString(R.string.title_notification),
							context.getString(R.string.message_power_disconnected),
							"",
							context.getString(R.string.neutral_button_popup),
							"");
				}                         
			}



			// EXTRA_NO_CONNECTIVITY marks a total loss of connectivity, which raises the warning.
			// Any other change falls to the else branch, which checks mobile data.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
			{
				// network signal loss (only with out internet or data connection signal)
				if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) 
				{
					if(showing==false)
					{
						showing=true;
						AppConstants.PlaySound(RingtoneManager.TYPE_NOTIFICATION);
						Toast.makeText(context,R.string.message_network_signal_loss,Toast.LENGTH_LONG).show();
						SpeakerServices.TextToSpeech(context.getString(R.string.message_network_signal_loss), false);
						
						showMsg(
								context.getString(R.string.title_notification),
								context.getString(R.string.message_network_signal_loss),
								"",
								context.getString(R.string.neutral_button_popup),
								"");				
					}
				} 
				else 
				{
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

					boolean isConnected =false;
					// Only the mobile network is queried, so a change that leaves just Wi-Fi up
					// keeps isConnected false and only logs. Connecting counts as connected, so
					// GPS may start before data flows.
					NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if(activeNetwork!=null) 
						if(activeNetwork.isConnectedOrConnecting())
							isConnected = true;


					if(isConnected) 
					{
						Log.i("NET", "connecte" + isConnected);
						// Called on each connectivity broadcast that finds mobile data connected
						// or connecting.
						LocationService.GetInstance().startGPS();


					} 
					else 
					{   
						Log.i("NET","not connecte" + isConnected); 
					}
				}
			}



			if(action.equals("android.intent.action.BATTERY_LOW"))
			{
				if (showing==false)
				{
					showing=true;
					AppConstants.PlaySound(RingtoneManager.TYPE_NOTIFICATION);
					Toast.makeText(context, R.string.message_batery_level_low,Toast.LENGTH_LONG).show();
					SpeakerServices.TextToSpeech(context.getString(R.string.message_batery_level_low), false);

					showMsg(
							context.getString(R.string.title_notification),
							context.getString(R.string.message_batery_level_low),
							"",
							context.getString(R.string.neutral_button_popup),
							"");
				}   
			}



		}
		catch(Exception e){
			showing=false; // a warning that could not be shown (no screen open) keeps none from the next
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onReceive");
		}

	}



	public static void showMsg(String title,String message,String positive_button,String neutral_button,String negative_button)
	{
		// The dialog is built on the context stored under CurrentContext, not on the one onReceive
		// was given, so callers depend on that registry entry being set.
		Context context = (Context)Registry.GetInstance().GetAttribute("CurrentContext");

		// AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		// Yes button ---
		if(!positive_button.equals(""))
		{
			// Reached only for a non-empty label. Every caller here passes empty positive and
			// negative labels, so only the neutral button appears.
			builder.setPositiveButton(positive_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {


				}
			});      
		}

		// Neutral Button
		if(!neutral_button.equals(""))
		{
			builder.setNeutralButton(neutral_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					showing=false;
					dialog.cancel();

				}
			});

		}  
		//	No  button ----
		if(!negative_button.equals(""))
		{
			builder.setNegativeButton(negative_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}

		// However it goes (a button, back or a touch outside), the next warning may show
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showing=false;
			}
		});

		// show() returns at once. showing stays true until the dialog goes away, not until this
		// method returns.
		builder.show();          
	}
}
