/*
 * Shows a modal progress dialog for synchronization and updates it from any thread. The static
 * show methods create the dialog, keep it in a shared static field and post its setup to the UI
 * thread of the Activity passed as context. Because of that, the returned dialog may not be on
 * screen yet. sendProgress and dismiss also post their work to that thread. sendProgress fills the
 * bar, percentage, record count, download speed, network type and a signal icon from the
 * registry's device info.
 */
package synchronization;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.Registry;

import tracking.solutions.framework.R;

import utilities.Utilities;

/**
 * Progress dialog shown during synchronization
 */
public class ProgressDialogSync extends Dialog implements SyncProgressCallback {

    TextView txtMessage;
    /**
     * The most recently created dialog; each show call replaces it.
     */
    static ProgressDialogSync dialog;
    /**
     * Must be an Activity, since every UI update casts it in order to call runOnUiThread.
     */
    Context context;
    public ProgressDialogSync(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * @param context context
     * @param message string
     * @return ProgressDialogSync
     */
    public static ProgressDialogSync show(final Context context, final String message) {
        // Setup runs later on the UI thread, so callers get the instance before it is visible.
        final ProgressDialogSync shown = dialog = new ProgressDialogSync(context);
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The title feature has to be requested before content is set, because Android
                    // refuses feature requests once content exists.
                    shown.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shown.setContentView(R.layout.progres_dialog_sync);
                    shown.setCancelable(false);
                    // The message can be set only after the layout is in place, because SetMessage
                    // looks up its TextView.
                    shown.SetMessage(message);
                    shown.show();
                } catch (Exception e) {
                    ExceptionManager.Publish(e,getClass().getSimpleName(), "ProgressDialogSync - Thread", false);
                }
            }
        });
        return dialog;
    }

    /**
     * Same as the two-argument form, except that the caller decides whether the dialog can be
     * cancelled.
     */
    public static ProgressDialogSync show(final Context context, final String message, final boolean aCancelable) {
        final ProgressDialogSync shown = dialog = new ProgressDialogSync(context);
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    shown.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    shown.setContentView(R.layout.progres_dialog_sync);
                    shown.setCancelable(aCancelable);
                    shown.SetMessage(message);
                    shown.show();
                } catch (Exception e) {
                    ExceptionManager.Publish(e,getClass().getSimpleName(), "ProgressDialogSync - Thread", false);
                }

            }
        });
        return dialog;
    }

    @Override
    public void dismiss() {

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(isShowing()){
                        // Calls the Dialog implementation directly, because calling dismiss() here
                        // would post again to this override. The isShowing check skips dialogs
                        // never shown or already closed.
                        ProgressDialogSync.super.dismiss();
                    }
                } catch (Exception e) {
                    ExceptionManager.Publish(e,getClass().getSimpleName(), "dismiss", false);
                }
            }
        });

    }

    /**
     * @param message string
     */
    public void SetMessage(String message) {

        try {
            txtMessage = (TextView) findViewById(R.id.txtMessage);
            txtMessage.setText(message);
        } catch (Exception e) {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "SetMessage", false);
        }

    }

    /**
     * @param recordNumber int
     * @param totalNumber int
     */
    @Override
    public void sendProgress(final int recordNumber, final int totalNumber) {
        try {
            // Updates are dropped while the dialog is not showing, including any progress sent
            // before the posted setup has run.
            if(isShowing() && context != null){
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            Registry.DeviceInfo deviceInfo = Registry.GetInstance().getDeviceInfo();
                            LinearLayout ly = (LinearLayout) findViewById(R.id.lyProgress);
                            ly.setVisibility(View.VISIBLE);
                            ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
                            progress.setMax(totalNumber);
                            progress.setProgress(recordNumber);
                            TextView progressBarPorcent = (TextView) findViewById(R.id.progressBarPorcent);
                            // For example, 25 of 200 gives 12.50%, while 0 of 0 gives NaN and
                            // shows 0.00%. String.format uses the default locale, so the decimal
                            // separator may be a comma.
                            float per = (float) recordNumber / totalNumber * 100;
                            if (!Float.isNaN(per)) {
                                progressBarPorcent.setText(String.format("%.2f", per) + "%");
                            } else {
                                progressBarPorcent.setText(String.format("%.2f", 0.0) + "%");
                            }
                            TextView progressBarCount = (TextView) findViewById(R.id.progressBarCount);
                            progressBarCount.setText(String.valueOf(recordNumber) + "/" + String.valueOf(totalNumber));

                            //Set data transfer information
                            TextView txtSyncInfo = (TextView) findViewById(R.id.txtSyncInfo);
                            txtSyncInfo.setText("Down: " + String.format("%.2f", deviceInfo.downKbps) + " Kbps");
                            TextView txtNetworkType = (TextView) findViewById(R.id.txtNetworkType);
                            txtNetworkType.setText("Network: " + deviceInfo.connectionType);

                            ImageView imgSignal = (ImageView) findViewById(R.id.imgSignal);
                            // Thresholds in Kbps: below 10 is bad, below 499 poor, below 1000 mid,
                            // anything higher good. For example, 750 shows the mid icon.
                            if (deviceInfo.downKbps < 10) {
                                imgSignal.setImageDrawable(Utilities.GetDrawable(context, R.drawable.icon_signal_bad));
                            } else if (deviceInfo.downKbps < 499) {
                                imgSignal.setImageDrawable(Utilities.GetDrawable(context, R.drawable.icon_signal_poor));
                            } else if (deviceInfo.downKbps < 1000) {
                                imgSignal.setImageDrawable(Utilities.GetDrawable(context, R.drawable.icon_signal_mid));
                            } else {
                                imgSignal.setImageDrawable(Utilities.GetDrawable(context, R.drawable.icon_signal_good));
                            }
                        } catch (Exception e) {
                            ExceptionManager.Publish(e,getClass().getSimpleName(), "sendProgress - Thread", false);
                        }

                    }
                });

            }
        } catch (Exception e) {
            ExceptionManager.Publish(e,getClass().getSimpleName(), "sendProgress", false);
        }
    }
}
