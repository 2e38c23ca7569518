/*
 * Runs a self-update state machine whose step is kept as an int under "UPDATER_STATUS" in the
 * default SharedPreferences, with the target update described by JSON under "UPDATER_JSON".
 * Execute acts only while the installed versionCode is below the JSON's versionCode, and
 * dispatches on the stored status to DownloadFile, Notification, Install or FinishUpdate. Most of
 * these steps write the next status and some call Execute again on the UI thread to carry on, so
 * the flow is a chain of Execute calls rather than one loop. The steps share the "UPDATER_FILE"
 * and "UPDATER_DOWNLOAD_DATE" preferences and the registry's "CurrentContext", which must be an
 * Activity for the download, dialog and install steps.
 */
package synchronization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import java.io.File;
import java.util.concurrent.TimeUnit;

import log.LogPublisher;

import org.joda.time.DateTime;
import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.AppConstants;
import utilities.Utilities;

public class Updater {

	/**
	 * Receives the previous and new status on the DOWNLOAD to NOTIFICATION and NOTIFICATION to
	 * INSTALL transitions; after a real download it is called from the background polling thread,
	 * not the UI thread.
	 */
	public interface UpdateChangeStatus {
		public void onChangestatus ( enumUpdaterStatus previousStatus ,enumUpdaterStatus newStatus);
	}
	
	/**
	 * Optional listener; each call site checks it for null first.
	 */
	public UpdateChangeStatus changeStatusHandler;
	/**
	 * The int values are what gets persisted in "UPDATER_STATUS", so renumbering them would make
	 * stored state read back as a different step.
	 */
	public enum enumUpdaterStatus {
		NONE(0),
		DOWNLOAD(1),
		NOTIFICATION(2),
		INSTALL(3),
		FISNIH(4),
		DOWNLOAD_IN_PROCESS(5);
		
		int value;

		enumUpdaterStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Maps a stored int back to a status; any unknown value falls back to NONE, e.g. 7 gives
		 * NONE, which makes Execute do nothing for that step.
		 */
		public static enumUpdaterStatus getEnumInspectionType(int i) {

			switch (i) {
				case 0:
					return NONE;
				case 1:
					return DOWNLOAD;
				case 2:
					return NOTIFICATION;
				case 3:
					return INSTALL;
				case 4:
					return FISNIH;
				case 5:
					return DOWNLOAD_IN_PROCESS;
			}
			return NONE;
		}	
	}
	
	public void Execute() {
		try { 
			
			Registry oRegistry = Registry.GetInstance();
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(Registry.GetInstance());
			Context mContext = (Context) oRegistry
					.GetAttribute("CurrentContext");

			// Without a stored status, and also with an empty "UPDATER_JSON", the method does
			// nothing.
			if (settings.contains("UPDATER_STATUS")) {
				
				String updaterStruct = settings.getString("UPDATER_JSON", "");
				
				int mCurrentVersion = oRegistry.getApplicationContext()
						.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0).versionCode;
				
				if (updaterStruct.length() > 0) {
					
					JSONObject jStruct = new JSONObject(updaterStruct);
					
					if ( mCurrentVersion < jStruct.getInt("versionCode")){//Es
																			// Necesario
																			// Realizar
																			// Alguna
																			// Accion
						
						switch (enumUpdaterStatus.getEnumInspectionType(settings.getInt("UPDATER_STATUS", 0))) {
						case NONE:
							break;
						// A download starts only if the raw JSON text contains
						// "instalationFileURL"; otherwise the status drops to NONE so later calls
						// stop acting.
						case DOWNLOAD:{
							if (updaterStruct.length() > 0) {
								
								if (updaterStruct.contains("instalationFileURL"))
									DownloadFile(jStruct.getString("instalationFileURL"));
								else{
									SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
									editor.putInt("UPDATER_STATUS",enumUpdaterStatus.NONE.getValue());				
									editor.apply();
								}
							} 
							else{
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
								editor.putInt("UPDATER_STATUS",enumUpdaterStatus.NONE.getValue());				
								editor.apply();
							}
							
							break;
						}
						// Shows the dialog again on every Execute while the status stays
						// NOTIFICATION.
						case NOTIFICATION:
							Notification();
							break;
						case INSTALL:
							Install();
							break;
						case FISNIH:
							FinishUpdate();
							break;
						// Recovers a download whose polling never recorded an outcome: after more
						// than 3600 seconds the status returns to DOWNLOAD, and the retry happens
						// on the next Execute call, not here. If no start date was stored it
						// defaults to now, so the difference is 0 and nothing changes.
						case DOWNLOAD_IN_PROCESS:{
							 DateTime fechaActual =  DateManagement.UTCDateNow();
							 DateTime fechaInicioDownload = DateManagement.UTCDate(settings.getLong("UPDATER_DOWNLOAD_DATE", DateManagement.UTCDateNowLong()));
							 long startTime  = fechaActual.toDate().getTime(); 
							 long endTime = fechaInicioDownload.toDate().getTime(); 
							 // Now minus the stored start time, positive when the download began
							 // in the past; e.g. a start at 10:00:00 checked at 11:00:01 gives
							 // 3601 s, which passes the check below.
							 long diffInMs = startTime - endTime; 
						     long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs); 
							 if (diffInSec > 3600){
				    				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
				    				editor.putInt("UPDATER_STATUS",enumUpdaterStatus.DOWNLOAD.getValue());				
				    				editor.apply();    					
							 }
							 break;
						}
						}						
					} else {
						
						// The installed version has reached the target, so a pending FISNIH is
						// reported first and the status is then reset to NONE whatever it was.
						if ( enumUpdaterStatus.getEnumInspectionType(settings.getInt("UPDATER_STATUS", 0)) == enumUpdaterStatus.FISNIH)
							FinishUpdate();
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
						editor.putInt("UPDATER_STATUS",enumUpdaterStatus.NONE.getValue());				
						editor.apply();
					}
				}
			}

		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),"Execute");
		}
	}
	
	/**
	 * Takes the file name from the text after the last '/', e.g. "a/b/app.apk" gives "app.apk";
	 * with no '/' the index becomes 0 and the whole string is used.
	 */
	private void DownloadFile(String FileURL) {
		Registry oRegistry = Registry.GetInstance();

		Context mContext = (Context) oRegistry.GetAttribute("CurrentContext");		
		
		try {
			JSONObject  mobileInfo =  new Utilities().GetDeviceInfo();

			final String fileName = FileURL.substring(FileURL
					.lastIndexOf('/') + 1);

			File file = null;

			// When the public Downloads path contains "mnt/", the path is rebuilt from the
			// external storage root plus the Downloads folder name.
			if (Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS)
					.getAbsolutePath().contains("mnt/")) {
				file = new File(Environment.getExternalStorageDirectory()
						+ "/" + Environment.DIRECTORY_DOWNLOADS + "/",
						fileName);
			} else
				file = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						fileName);

			String mPath = file.getAbsolutePath();
			
			// Stores the target path before downloading so that Install and FinishUpdate can find
			// the file later.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
			editor.putString("UPDATER_FILE", mPath);
			editor.apply();

			// A file already at that path counts as downloaded: the download is skipped, the
			// status moves to NOTIFICATION, and Execute is posted to the UI thread because the
			// next step builds a dialog.
			if (file.exists()) {
	
				editor.putInt("UPDATER_STATUS",enumUpdaterStatus.NOTIFICATION.getValue());				
				editor.putString("UPDATER_FILE", mPath);
				editor.apply();	
				if(changeStatusHandler != null)
					changeStatusHandler.onChangestatus(enumUpdaterStatus.DOWNLOAD, enumUpdaterStatus.NOTIFICATION);

				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Updater.this.Execute();
					}
				});

			} else {
				
				DownloadManager.Request request = null;
				
				request = new DownloadManager.Request(
						Uri.parse(FileURL));
				
				request.setDescription(oRegistry.getString(R.string.new_version_app_msg) + " " + mobileInfo.getString("AppVersionName"));
				request.setTitle(oRegistry.getString(R.string.new_version_app_title));
				
				// Shows the system notification while the download runs and after it completes.
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				 request.setDestinationUri(Uri.fromFile(file));
				final DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				// The status and start time are saved before enqueueing, so an Execute during the
				// download lands in the DOWNLOAD_IN_PROCESS branch instead of enqueueing again,
				// and the one-hour timeout counts from here.
				editor.putInt("UPDATER_STATUS",enumUpdaterStatus.DOWNLOAD_IN_PROCESS.getValue());	
				editor.putLong("UPDATER_DOWNLOAD_DATE", DateManagement.UTCDateNowLong());
				editor.apply(); 
				final long downloadID = manager.enqueue(request);

					// Polls the download until it completes, then moves on to the notification step
					new Thread(new Runnable() {

						public void run() {

							try {
								Utilities.LooperPrepare();
								boolean downloading = true;
								// Queries once per second; a null cursor ends the loop the same
								// way success does, so the status still moves to NOTIFICATION.
								while (downloading) {

									DownloadManager.Query q = new DownloadManager.Query();

									q.setFilterById(downloadID);

									Cursor cursor = manager.query(q);
									if (cursor != null) {
										cursor.moveToFirst();

										// Success stops polling; failure throws into the catch
										// below; any other state keeps polling.
										if (cursor.getInt(cursor
												.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
											downloading = false;
										}
										else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED)
											throw new Exception("The download failed");

										cursor.close();
									} else {
										downloading = false;
									}
									if (downloading)
										Thread.sleep(1000);

								}
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();	
								
								editor.putInt("UPDATER_STATUS",enumUpdaterStatus.NOTIFICATION.getValue());
								
								// The listener runs before editor.apply(), so if it reads
								// "UPDATER_STATUS" it still sees the old value.
								if(changeStatusHandler != null)
									changeStatusHandler.onChangestatus(enumUpdaterStatus.DOWNLOAD, enumUpdaterStatus.NOTIFICATION);		
								
								editor.apply();

								((Activity) mContext)
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {

												Updater.this.Execute();
											}
										});

							} catch (Exception exMM) {
								// On failure the status returns to DOWNLOAD and Execute is posted
								// right away, which starts another download attempt.
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
								editor.putInt("UPDATER_STATUS",enumUpdaterStatus.DOWNLOAD.getValue());
								editor.apply();
								// Inside the anonymous Runnable, getClass() names that Runnable,
								// not Updater.
								ExceptionManager.Publish(
										exMM,
										this.getClass()
												.getSimpleName(),
										"Run");
								((Activity) mContext)
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {
						
												Updater.this.Execute();
												
											}
										});
								
							}
						}
					})
					.start();	
			}
		} 	catch (Exception exDM) {
			// Any error while preparing or enqueueing resets the status to DOWNLOAD without
			// re-running Execute, so the retry waits for the next call.
			ExceptionManager.Publish(exDM, this.getClass().getSimpleName(),"DownloadFile");
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
			editor.putInt("UPDATER_STATUS",enumUpdaterStatus.DOWNLOAD.getValue());
			editor.apply();
		}
	}
	
	/**
	 * Plays the notification sound and shows a dialog on "CurrentContext"; only the positive
	 * button advances the status, to INSTALL, and then calls Execute to run Install.
	 */
	private void Notification(){	
		try {
			AppConstants.PlaySound(RingtoneManager.TYPE_NOTIFICATION);					
			
			Registry oRegistry = Registry.GetInstance();
			
			final Context mContext = (Context) oRegistry.GetAttribute("CurrentContext");	
			
			String strTitle = oRegistry.getString(R.string.new_version_notification_title);
			String strMsg = oRegistry.getString(R.string.new_version_notification_msg);
			String strPositiveButton = oRegistry.getString(R.string.new_version_notification_positive_button);
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle(strTitle);
			alertDialogBuilder
				.setMessage(strMsg);
			// With an empty button label the dialog has no button, so the status stays
			// NOTIFICATION.
			if (!strPositiveButton.equals(""))
				alertDialogBuilder.setPositiveButton(strPositiveButton,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
							editor.putInt("UPDATER_STATUS",enumUpdaterStatus.INSTALL.getValue());
							editor.apply();
							if(changeStatusHandler != null)
								changeStatusHandler.onChangestatus(enumUpdaterStatus.NOTIFICATION, enumUpdaterStatus.INSTALL);
							Updater.this.Execute();	
						}
			     	});	                
						
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();			
		}catch(Exception ex){
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),"Notification");
		}					
	}
		
	/**
	 * Picks the installer component by SDK level and writes FISNIH before launching it. If
	 * installation does not happen, the next Execute still finds the older version with FISNIH and
	 * calls FinishUpdate.
	 */
	private void Install() {
		try {
			Registry oRegistry = Registry.GetInstance();
			
			Context mContext = (Context) oRegistry.GetAttribute("CurrentContext");	
			
			ComponentName cn = null;

	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	        {
	            cn = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
	        }
	        else
	        {
	            cn = new ComponentName("com.google.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
	        }				
			
			LogPublisher.Publish("Install And finish");
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(oRegistry).edit();
			editor.putInt("UPDATER_STATUS",enumUpdaterStatus.FISNIH.getValue());	
			editor.apply();				
			Intent intent = new Intent(Intent.ACTION_VIEW);	
			// Reads the path saved by DownloadFile; it is empty if none was saved.
			String mfilePath = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).getString("UPDATER_FILE", "");
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			intent.setDataAndType(Uri.fromFile(new File(mfilePath)), "application/vnd.android.package-archive");
			intent.setComponent(cn);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			((Activity) mContext).startActivityForResult(intent,100);
												
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),"Install");
		}
	}
	
	/**
	 * Reports the installed versionCode and the device info JSON through MobileSync.UpdateVersion.
	 * Only an OK result deletes the downloaded file and resets the status to NONE; any other
	 * result leaves the status unchanged, although the caller's version check resets it anyway
	 * once the new version is installed.
	 */
	private void FinishUpdate() {
		
		try {
			MobileSync oMobileSync = new MobileSync();
			Registry oRegistry = Registry.GetInstance();
			String DeviceID = oRegistry.GetAttributeAsString("DeviceID");
			int mApplicationID = oRegistry.GetAttributeAsInt("ApplicationID");
		    JSONObject mobileInfo = new Utilities().GetDeviceInfo();
			
			LogPublisher.Publish("Finish and Update");
		    int mVersionNumber = oRegistry.getApplicationContext().getPackageManager().getPackageInfo(oRegistry.getPackageName(), 0).versionCode;
			beSyncResult oResult = oMobileSync.UpdateVersion(mApplicationID,DeviceID,mVersionNumber,mobileInfo.toString() );
			if ( oResult.Result == beSyncResult.enumSyncResult.OK) {
				String mfilePath = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).getString("UPDATER_FILE", "");
				File fileApk = new File (mfilePath);
				if ( fileApk.exists())
					fileApk.delete();
	    		
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
				editor.putInt("UPDATER_STATUS",enumUpdaterStatus.NONE.getValue());
				editor.apply();
			}
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),"FinishUpdate");
		}
	}
}
