/*
 * Shows short messages as Android toasts and appends them to a log file on external storage, both
 * only when the static showToast flag is set. Publish first tries a toast with the Registry
 * instance as context. If that throws, it falls back to the activity stored under
 * "CurrentContext", then to the one under "MainContext", and posts the toast to that activity's UI
 * thread. The three-argument Publish formats class, method and message lines and hands them to the
 * one-argument form.
 */
package log;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import general.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LogPublisher 
{
	/**
	 * Gates both toasts and file writes; a static boolean starts false, so nothing is shown or
	 * written until it is set.
	 */
	public static boolean showToast;
	
	public static void Publish(final String message)
	{
		try
		{
			if(showToast == true)
				Toast.makeText(Registry.GetInstance(), message, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) 
		{
			// Reached when the first toast fails, for example when called from a thread without a
			// Looper; runOnUiThread moves the toast onto the activity's main thread instead.
			try
			{	
				Registry registry = Registry.GetInstance();
				
				final Activity activity = (Activity) registry.GetAttribute("CurrentContext");
				if (activity != null)
				{	
					activity.runOnUiThread(new Runnable() 
					{
						public void run() 
						{			
							Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
						}
					});	
				}
				else
				{
						//check if has to ask for the main activity
					final Activity mainActivity = (Activity) registry.GetAttribute("MainContext");
					if (mainActivity != null)
					{
						mainActivity.runOnUiThread(new Runnable() 
						{
							public void run() {
								Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			catch(Exception ex)
			{
				//could not find any valid context.
				android.util.Log.d("LogPublisher", ex.getMessage());
			}
		}
	}
	
	/**
	 * Any exception while building or publishing the text is swallowed here, so it is not passed
	 * back to the caller.
	 */
	public static void Publish(String packageName, String functionName, String exceptionMsg)
	{
		try {
			String message = "Class: " + packageName + "\n" +
					"Method: " + functionName + "\n" +
					"Message: " + exceptionMsg;
			
			Publish(message);	
		} catch (Exception e) {
		}
		
		
	}

	/**
	 * Appends an entry to LogPublisher.txt in the InCabin folder of external storage, creating the
	 * folder and the file when they are absent; mkdir creates only that last directory level.
	 */
	public static void WriteToFile(String message)
    {
    if(showToast == true)
    {
        try{
            File dir = new File(android.os.Environment.getExternalStorageDirectory().getPath()+"/InCabin/");
            if (!dir.exists()) {
                dir.mkdir();
            }
            String filePath = android.os.Environment.getExternalStorageDirectory().getPath() +"/InCabin/" + "LogPublisher.txt";
            File file = new File(filePath);
            if(!file.exists()) {
                file.createNewFile();
            }
            // FileWriter opened with true appends, so earlier entries are kept; try-with-resources
            // closes the writer even when a write fails.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true))) {

                Calendar currentDate = GregorianCalendar.getInstance();
                String logMessage = currentDate.getTime().toLocaleString();

                // Each entry is the local date-time, the message, a dashed separator line, and
                // then a blank line from newLine.
                buf.append(logMessage + "\n" + message + "\n------------------------------\n");

                buf.newLine();
                buf.flush();
            }
        }
        catch (Exception e) {
            Log.e("Error - WriteDatatofile - brLogMessages", e.getMessage());
        }
    }
    }
}
