/*
 * A Fragment base class gives subclasses two helpers: one shows an alert dialog, the other
 * forwards a toast to the hosting ActivityBase. Both catch every exception and publish it under
 * the subclass's simple name instead of letting it reach the caller.
 */
package general;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import exceptions.ExceptionManager;

import utilities.Delegator;

public class FragmentBase extends Fragment {

    public ProgressDialog progressDialog;

    /**
     * A button is added only when its label is non-empty, and a null label throws, so no dialog is
     * shown. All three buttons share the same target and method name, so any press takes the same
     * action; with no target, a press just cancels the dialog.
     */
    protected void ShowMsg(String strTitle, String strMsg,String strPosButton, String strNeutButton, String strNegButton, final Object target, final String strMethod) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(strTitle);
            alertDialog.setMessage(strMsg);
            if (!strPosButton.equals("")) {
                alertDialog.setPositiveButton(strPosButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (target != null)
                        {
                            Delegator.buildRunnable(target,strMethod);
                        }
                        else
                        {
                            dialog.cancel();
                        }
                    }
                });
            }
            if (!strNeutButton.equals("")) {
                alertDialog.setNeutralButton(strNeutButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (target != null)
                        {
                            Delegator.buildRunnable(target,strMethod);
                        }
                        else
                        {
                            dialog.cancel();
                        }
                    }
                });
            }
            if (!strNegButton.equals("")) {
                alertDialog.setNegativeButton(strNegButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (target != null)
                        {
                            Delegator.buildRunnable(target,strMethod);
                        }
                        else
                        {
                            dialog.cancel();
                        }
                    }
                });
            }
            alertDialog.show();
        } catch (Exception e) {
            ExceptionManager.Publish(e,getClass().getSimpleName(),"ShowMsg");
        }
    }

    public void ShowToast(String strMsg, ActivityBase.ToastType type) {
        try {
            // The cast throws ClassCastException if the host is not an ActivityBase, which is
            // caught and published. A detached fragment gets null here and the toast is skipped
            // silently.
            ActivityBase mainActivity = ((ActivityBase) getActivity());
            if (mainActivity != null) {
                mainActivity.ShowToast(strMsg, type);
            }
        }
        catch (Exception e){
            ExceptionManager.Publish(e,getClass().getSimpleName(),"ShowToast");
        }
    }

}
