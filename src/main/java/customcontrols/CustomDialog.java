/*
 * Keeps a process-wide list of dialog requests, one JSON record per key holding the view, style
 * and cancelable flag, and mirrors that list into Registry under "CustomDialogMessage".
 * ShowMessage replaces the record for a key and then schedules, on the UI thread of
 * Registry.contextActivity, adding a CustomDialogFragment that is both tagged and back-stacked by
 * that key. DismissMessage drops the record and schedules dismissing and removing that fragment,
 * popping the back stack only when the key's entry is on top. Both methods are synchronized on the
 * class, but their fragment work runs later on the UI thread, and only while the activity is
 * active and not finishing.
 */
package customcontrols;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import general.Registry;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomDialog {

    /**
     * A shared mutable list whose records hold the View itself under "layout".
     */
    public static ArrayList<JSONObject> keys = new ArrayList<JSONObject>();

    /**
     * @ShowMessage
     * Show Alert Dialog
     * @key String
     * @layoutControl View
     * @style Integer
     * @cancelable Boolean
     */
    public static synchronized void ShowMessage(final String key, final View layoutControl, final int style, final boolean cancelable) {
        try {
            final Registry registry = Registry.GetInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", key);
            jsonObject.put("layout", layoutControl);
            jsonObject.put("type", style);
            jsonObject.put("cancelable", cancelable);
            int index = -1;
            int i = 0;
            // The scan keeps the last match. Because ShowMessage removes the old record before
            // appending, records added only here stay at one per key.
            for (JSONObject value : keys) {
                if (value.getString("key").equals(key)) {
                    index = i;
                }
                i++;
            }
            if (index != -1) {
                keys.remove(index);
            }
            keys.add(jsonObject);
            // The record is stored even when the activity later proves inactive, so the list can
            // hold keys for which no dialog was shown.
            registry.SetAttribute("CustomDialogMessage", keys);

            Registry.contextActivity.runOnUiThread(new Runnable() {
                @SuppressLint("RestrictedApi")
                @Override
                public void run() {
                    try {
                        Log.i("Messages", "ShowIn");
                        // Nothing is shown when the activity is missing, inactive or finishing.
                        if (Registry.contextActivity == null || !Registry.contextActivity.isActive
                                || Registry.contextActivity.isFinishing()) {
                        } else {
                            Log.i("Messages", "ShowIn Validate");
                            FragmentManager fragmentManager = Registry.contextActivity.getSupportFragmentManager();
                            if (fragmentManager != null) {
                                Fragment prev = fragmentManager.findFragmentByTag(key);
                                // One dismissed under others is kept by its back stack entry, not shown
                                if (prev == null || !prev.isAdded()) {
                                    CustomDialogFragment listDialog = CustomDialogFragment.newInstance();
                                    listDialog.layoutControl = layoutControl;
                                    listDialog.style = style;
                                    listDialog.key = key;
                                    listDialog.cancelable = cancelable;
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    // The key serves as both the tag and the back stack name, and
                                    // DismissMessage depends on both to find the fragment and
                                    // decide whether to pop.
                                    ft.add(listDialog, key);
                                    ft.addToBackStack(key);
                                    // commitAllowingStateLoss lets the transaction proceed after
                                    // the activity's state is saved, where commit would throw.
                                    ft.commitAllowingStateLoss();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @DismissMessage
     * Dismiss the dialog shown under the given key
     * @key String
     */
    public static synchronized void DismissMessage(final String key) {
        try {
            final Registry registry = Registry.GetInstance();
            // Iterating over a clone lets keys.remove run inside the loop without a
            // ConcurrentModificationException.
            ArrayList<JSONObject> messages = (ArrayList<JSONObject>) keys.clone();
            for (JSONObject value : messages) {
                if (value.getString("key").equals(key)) {
                    keys.remove(value);
                    Registry.contextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.i("Messages", "DeleteIn");
                                if (Registry.contextActivity == null || !Registry.contextActivity.isActive
                                        || Registry.contextActivity.isFinishing()) {
                                } else {
                                    Log.i("Messages", "DeleteIn Validate");
                                    FragmentManager fragmentManager = Registry.contextActivity.getSupportFragmentManager();
                                    if (fragmentManager != null) {
                                        Fragment fragment = fragmentManager.findFragmentByTag(key);
                                        if (fragment != null) {
                                            // If a fragment of another type holds this tag, the
                                            // cast throws, and the exception is printed with the
                                            // remaining cleanup skipped.
                                            CustomDialogFragment dialog = (CustomDialogFragment) fragment;
                                            if (dialog != null && dialog.getShowsDialog()) {
                                                dialog.dismiss();
                                            }
                                            FragmentTransaction ft = fragmentManager.beginTransaction();
                                            ft.remove(fragment);
                                            ft.commitAllowingStateLoss();
                                        }
                                        int entries = fragmentManager.getBackStackEntryCount();
                                        // Only the topmost entry is popped, and only when its name
                                        // is this key; an entry buried under other dialogs stays
                                        // on the stack.
                                        if (entries > 0 && key.equals(fragmentManager.getBackStackEntryAt(entries - 1).getName())) {
                                            fragmentManager.popBackStack();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                // This runs on every pass of the loop, matched or not, so the Registry copy is
                // written once per cloned record, and not at all when the list was empty.
                registry.SetAttribute("CustomDialogMessage", keys);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
