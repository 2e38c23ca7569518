/*
 * A dialog fragment that CustomDialog fills with a view, theme style, key and cancelable flag
 * before committing it. onCreateDialog builds a Dialog on Registry.contextActivity to host the
 * supplied view. A cancelable back press is routed through CustomDialog.DismissMessage, so the
 * shared record and the back stack entry go with the dialog.
 */
package customcontrols;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import general.Registry;

import tracking.solutions.framework.R;

public class CustomDialogFragment extends DialogFragment {

    /**
     * Assigned by CustomDialog.ShowMessage before the fragment is added.
     */
    public View layoutControl = null;
    public int style = R.style.CustomDialogMessageControl;
    public boolean cancelable = true;
    public String key = "";

    /**
     * @get a new instance of CustomDialogFragment
     */
    static CustomDialogFragment newInstance() {
        return new CustomDialogFragment();
    }

    /**
     * onSaveInstanceState override
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * @Create Dialog
     * @bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = this.getDialog();
        try {
            // The fragment is retained across configuration changes, so these fields survive;
            // onDestroyView detaches the dismiss listener for that case.
            this.setRetainInstance(true);
            dialog = new Dialog(Registry.contextActivity, this.style) {
                @Override
                public void onBackPressed() {
                    if (cancelable) {
                        this.dismiss();
                    }
                }
            };
            //Set Overrides
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Returning true consumes the back key, so onBackPressed is reached only when
                    // the dialog is not cancelable, and in that case it does nothing.
                    if (keyCode == KeyEvent.KEYCODE_BACK && cancelable) {
                        CustomDialog.DismissMessage(key);
                        return true;
                    }
                    return false;
                }
            });
            // A view can have only one parent, so it is detached from any earlier container before
            // it becomes the dialog content.
            if (layoutControl.getParent() != null) {
                ((ViewGroup) layoutControl.getParent()).removeView(layoutControl);
            }
            if (!dialog.isShowing()) {
                dialog.setContentView(layoutControl);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dialog;
    }

    /**
     * @onDestroyView
     * Override method
     */
    @Override
    public void onDestroyView() {
        try {
            if (getDialog() != null && getRetainInstance()) {
                // For a retained dialog, the dismiss listener is cleared so that the dismissal
                // happening during view teardown is not delivered to it.
                getDialog().setOnDismissListener(null);
            }
            super.onDestroyView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroyView();
    }
}
