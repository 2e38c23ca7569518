/*
 * Runs a firmware update on the current ECM reader's processor from one button and lists the
 * progress messages that arrive as broadcasts with action tso.ecm.updateevents. The receiver is
 * registered in onResume and removed in onPause, so messages appear only while the screen is in
 * front. Each message goes through writeLog, which also enables or disables the button from the
 * broadcast's disable flag. loadControls must run before any message arrives, because writeLog
 * uses the views and adapter it sets.
 */
package ecm;

import adapters.GenericAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import tracking.solutions.framework.R;

public class ECMUpdater extends ActivityBase
{
    private LinearLayout lyEmpty;
    private Button btnUpdateECM;
    private ListView lstUpdateMessages;

    private GenericAdapter adapterData;

    public BroadcastReceiver receiverECMUpdateEvents = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent.getAction().equals("tso.ecm.updateevents"))
                {
                    // A broadcast without the disable extra counts as false, so it re-enables the
                    // update button.
                    boolean disable = intent.getBooleanExtra("disable", false);
                    String data = intent.getStringExtra("data");

                    writeLog(data, disable);
                }
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onReceive", false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The layout must be set before loadControls, because findViewById finds nothing
            // without it.
            setContentView(R.layout.ecm_updater_view);

            this.SetTitle(getString(R.string.ecm_update_title), R.mipmap.icon_back_option, true, true);

            loadControls();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCreate", false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // Keep screen always on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The same filter is added again on every resume, which pairs with the unregister in
            // onPause.
            registerReceiver(this.receiverECMUpdateEvents, this.getIntentFilters());
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onResume", false);
        }
    }

    protected void onPause()
    {
        super.onPause();

        try
        {
            // Clear keep screen on flag
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            unregisterReceiver(this.receiverECMUpdateEvents);

            ECMService ecm = ECMService.GetInstance();
            // Leaving the screen resets the reader's processor at level 1. If there is no reader
            // or processor, the exception that follows is published by the catch below.
            ecm.readerInfo.ECMProcessor.resetProperties(1);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onPause", false);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            int id = item.getItemId();
            if (id == android.R.id.home) // Back Button was pressed
            {
                finish();
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onOptionsItemSelected", false);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Every item is reported as handled, including items other than Home.
        return true;
    }

    private void loadControls()
    {
        try
        {
            this.lyEmpty = (LinearLayout)this.findViewById(R.id.lyEmpty);

            this.btnUpdateECM = (Button)this.findViewById(R.id.btnUpdateECM);
            btnUpdateECM.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Registry registry = Registry.GetInstance();

                    ECMService ecm = ECMService.GetInstance();
                    ECMReaderInfo reader = ecm.readerInfo;
                    // Nothing happens when no reader is set or when the Registry had no processor
                    // module for its type.
                    if (reader == null || reader.ECMProcessor == null)
                    {
                        return;
                    }

                    // The start message is logged with disable true, so the button is turned off
                    // before the update begins.
                    writeLog(registry.getString(R.string.ecm_update_start), true);

                    switch (reader.ReaderType)
                    {
                        // Only SOLLARIA_BLE readers get a level 0 reset before updateFirmware;
                        // every other type goes straight to it.
                        case SOLLARIA_BLE:
                            reader.ECMProcessor.resetProperties(0);
                            break;
                        default:
                            break;
                    }

                    reader.ECMProcessor.updateFirmware();
                }
            });

            this.lstUpdateMessages = (ListView)this.findViewById(R.id.lstUpdateMessages);

            // Reuses the paired-device row layout and fills only its lblTitle with each entry's
            // toString text.
            this.adapterData = new GenericAdapter(this, R.layout.bluetooth_item_paired, new ArrayList<Object>(), 0)
            {
                @Override
                protected void LoadItemView(View view, Object item, int position)
                {
                    try
                    {
                        String log = item.toString();

                        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
                        if (lblTitle != null)
                        {
                            lblTitle.setText(log);
                        }
                    }
                    catch (Exception e) {
                        ExceptionManager.Publish(e, this.getClass().getSimpleName(), "adapterData.LoadItemView", false);
                    }
                }
            };
            adapterData.clear();
            adapterData.notifyDataSetChanged();
            lstUpdateMessages.setAdapter(adapterData);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "loadControls", false);
        }
    }

    private IntentFilter getIntentFilters()
    {
        IntentFilter intentFilters = new IntentFilter();
        intentFilters.addAction("tso.ecm.updateevents");           // Update events
        return intentFilters;
    }

    public void writeLog(String entry, boolean disable)
    {
        // Appends the entry and scrolls toward the end of the list.
        adapterData.add(entry);
        adapterData.notifyDataSetChanged();
        lstUpdateMessages.smoothScrollToPosition(adapterData.getCount());

        // On the first entry, the empty placeholder is swapped for the list; after that, the list
        // stays visible and this branch is skipped.
        if (lstUpdateMessages.getVisibility() == View.GONE)
        {
            lstUpdateMessages.setVisibility(View.VISIBLE);
            lyEmpty.setVisibility(View.GONE);
        }
        // No second update while one runs
        btnUpdateECM.setEnabled(!disable);
    }
}
