/*
 * Reads and writes a serial Bluetooth device's odometer by sending AT text commands over the
 * service's socket output. getValues sends a query for parameter 2560 and clears
 * commandSuccessfully. Raw-data broadcasts then reach setValues, which accepts only the first 2560
 * reply and shows its odometer in miles. setConfigData sends a set command built from the field's
 * mile value converted to meters. The two commands find the target slot the same way, from the
 * processor's initialParams map.
 */
package ecm.calamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.util.HashMap;
import java.util.Map;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMConfig extends ActivityBase {

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void loadControls() {
        try {
            queryRunnable = new Runnable() {
                @Override
                public void run() {
                    getValues();
                }
            };
            txtOdometer = (EditText) findViewById(R.id.txtOBDOdometer);
            btnApplyChange = (Button) findViewById(R.id.btnApplyChange);
            btnApplyChange.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void onClick(View view) {
                    setConfigData();
                }
            });
            txtWarningConfig = (TextView) findViewById(R.id.txtWarningConfig);
            if (ECMService.currentVehicleInfo.getConnectivityStatus() != VehicleInfo.enumConnectivityStatus.UP) {
                btnApplyChange.setEnabled(false);
                btnApplyChange.setTextColor(Color.LTGRAY);
                txtWarningConfig.setVisibility(View.VISIBLE);
            }
            DismissKeyboard();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "loadControls", false);
        }
    }

    /**
     * Cleared by each getValues and set by the first 2560 reply, so later raw-data broadcasts do
     * not overwrite a value the user may be editing.
     */
    private boolean commandSuccessfully = false;
    private Handler queryHandler = new Handler();
    private Runnable queryRunnable;
    private Button btnApplyChange;
    private TextView txtWarningConfig;
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("tso.ecm.vehicledata")) {
                    // Only RAW_DATA entries carry device replies; a missing "type" extra is read
                    // as 0 and other log types are ignored.
                    final int log = intent.getIntExtra("type", 0);
                    switch (enumECMLogType.fromInteger(log)) {
                        case RAW_DATA:
                            String obdResponse = intent.getStringExtra("data");
                            setValues(obdResponse);
                            break;
                        default:
                            break;
                    }
                } else if (action.equals("tso.ecm.connectivityevent")) {
                    if (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                        // Reconnecting sends a fresh query before the apply button is enabled.
                        getValues();
                        btnApplyChange.setEnabled(true);
                        btnApplyChange.setTextColor(Color.BLACK);
                        txtWarningConfig.setVisibility(View.GONE);
                    } else {
                        btnApplyChange.setEnabled(false);
                        btnApplyChange.setTextColor(Color.LTGRAY);
                        txtWarningConfig.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onReceive");
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.SetTitle(getString(R.string.bt_service_config), R.mipmap.icon_back_option, true, true);
        try {
            setContentView(R.layout.ecm_calamp_config);
            loadControls();
            // Sends the first query at once; there is no retry, so only a later reconnect sends
            // another.
            getValues();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
               finish();
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onOptionsItemSelected");
        }
        return true;
    }

    private EditText txtOdometer;
    @Override
    public void onStart() {
        super.onStart();
        try {
            registerReceiver(receiverECMEvents, getIntentFilters());
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStart", false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceiver(receiverECMEvents);
            queryHandler.removeCallbacks(queryRunnable);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStop", false);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setConfigData() {
        try {
            ECMService service = ECMService.GetInstance();

            // The slot that holds parameter 3, the odometer; slot 7 when none was read
            int portIndex = -1;
            for (Map.Entry<Integer, Integer> slot : ((ECMProcessor) service.readerInfo.ECMProcessor).initialParams.entrySet())
                if (slot.getValue() == 3) portIndex = slot.getKey();

            int port  = (portIndex < 0 ) ? 7 : portIndex;

            // The miles field is converted to kilometers and times 1000 to whole meters, cast to
            // int, e.g. 160.9344 km give 160934; the command ends with CR LF.
            String command = "AT$APP PARAM 2560," + port + "," + ((int)(Utilities.convertMillesToKM(Utilities.tryParseDouble(txtOdometer.getText().toString())) * 1000)) + '\r' + '\n';
            // With no connected socket nothing is sent, yet the toast is still shown and the
            // activity still closes.
            if (service.bluetoothSocket != null && service.bluetoothSocket.isConnected())
            {
                service.outputs.write(command.getBytes());
            }
            ShowToast(getString(R.string.bt_setting_bluelink_sended), ToastType.Warning);
            finish();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setConfigData", false);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void getValues() {
        try {
            // Cleared before sending so the reply to this query is accepted by setValues.
            commandSuccessfully = false;
            if (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                ECMService service = ECMService.GetInstance();

                int portIndex = -1;
                for (Map.Entry<Integer, Integer> slot : ((ECMProcessor) service.readerInfo.ECMProcessor).initialParams.entrySet())
                    if (slot.getValue() == 3) portIndex = slot.getKey();

                // Same slot choice as setConfigData, so the query reads the slot that a later set
                // writes.
                int port  = (portIndex < 0 ) ? 7 : portIndex;

                // The "?" form asks the device to report parameter 2560 at that slot; the answer
                // comes back as a RAW_DATA broadcast.
                String command = "AT$APP PARAM? 2560," + port + '\r' + '\n';
                if (service.bluetoothSocket != null && service.bluetoothSocket.isConnected()) {
                    service.outputs.write(command.getBytes());
                }
            } else {
                // Unlike the BLE screen, this toast shows on every call while disconnected.
                ShowToast(getString(R.string.bt_settings_ensure_is_connected), ToastType.Warning);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "getValues", false);
        }
    }

    public void setValues(String data) {
        try {
            if (!commandSuccessfully) {
                // Line breaks become spaces and runs of spaces are collapsed to one before the
                // processor parses the text.
                data = new String(data).replace("\n", " ").replace("\r", " ").replaceAll(" +", " ");
                ECMProcessor ecmProcessor = (ECMProcessor) ECMService.GetInstance().readerInfo.ECMProcessor;

                int command = ecmProcessor.GetCommand(data);
                // Replies for other commands are skipped and leave the flag clear, so the next
                // broadcast is still checked.
                if (command == 2560) {
                    commandSuccessfully = true;
                    HashMap<Integer, String> results = ecmProcessor.parseResult(data);
                    String odometer = "0.0";
                    // Key 3 is preferred and key 0 is the fallback; the values are meters
                    // converted to miles, and "0.0" is shown when neither key is present.
                    if (results.containsKey(3)) {
                        odometer = Utilities.fixPrecision(Utilities.convertMetersToMiles(Utilities.tryParseDouble(results.get(3))));
                    } else if(results.containsKey(0)){
                        odometer = Utilities.fixPrecision(Utilities.convertMetersToMiles(Utilities.tryParseDouble(results.get(0))));
                    }
                    txtOdometer.setText(odometer);
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "getResponse", false);
        }
    }

    private IntentFilter getIntentFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tso.ecm.vehicledata");
        filter.addAction("tso.ecm.connectivityevent");
        return filter;
    }
}
