/*
 * Asks the system to exempt the app from battery optimizations as soon as the fragment attaches.
 * If the user cancels, it shows a non-cancelable dialog whose OK button finishes the host
 * activity. The activity field must be set by the host before the result arrives, because the
 * dialog and finish() use it instead of the attached context.
 */
package general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import exceptions.ExceptionManager;

import tracking.solutions.framework.R;

public class PermissionBatteryFragment extends Fragment {

    /**
     * Assigned from outside this class; it is used both as the dialog context and, cast to
     * Activity, as the screen to finish.
     */
    public Context activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            Registry registry = Registry.GetInstance();
            Intent intent = new Intent();
            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + registry.getPackageName()));
            // Request code 100 is not checked in onActivityResult, so any RESULT_CANCELED result
            // triggers the dialog.
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onAttach");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only cancellation is handled; any other result code leaves the screen as it is.
        if (resultCode == Activity.RESULT_CANCELED) {

            try {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(getString(R.string.permissions_denied_title))
                        .setMessage(getString(R.string.permissions_denied_msg))
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) activity).finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onAttach");
            }
        }
    }
}
