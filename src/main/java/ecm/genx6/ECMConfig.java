/*
 * Screen that asks the connected device for its "513" diagnostics value, shows it as an odometer
 * and lets the user send a new one. getValues runs at creation and reschedules itself every 6000
 * ms through queryHandler; replies come back as "tso.ecm.genx" broadcasts and setValues fills the
 * field from the first one, enables Apply and stops polling. setConfigData hands the entered value
 * to ECMService, sets the device's DeviceConfigStatus to false in stored settings and closes the
 * screen, while connectivity broadcasts toggle Apply and the warning.
 */
package ecm.genx6;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMConfig  extends ActivityBase {

    private EditText txtOdometer;
    private Button btnApplyChange;
    private TextView txtWarningConfig;

    private String deviceId;
    /**
     * True once setValues has filled the odometer; while true, further data broadcasts are ignored
     * so user edits aren't overwritten, and getValues enables Apply only then.
     */
    private boolean alreadyAssigned = false;
    /**
     * Poll timer: each getValues call posts queryRunnable again after 6000 ms, and setValues and
     * onStop remove it.
     */
    private Handler queryHandler  = new Handler();
    private Runnable queryRunnable;
    /**
     * Limits the not-connected toast to once until a connectivity broadcast reports the link up
     * again.
     */
    private boolean showAlertDialog = true;





    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SetTitle(getString(R.string.bt_service_config), R.mipmap.icon_back_option, true, true);

        try {
            setContentView(R.layout.ecm_genx_config);

            loadControls();

            getValues();


        } catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate"); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home: // Presionó el botón "Back" (Atrás)
                    this.finish();
                    break;
            }
        } catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "onOptionsItemSelected"); }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void loadControls() {
        try{
            queryRunnable = new Runnable() {
                @Override
                public void run() {
                    getValues();
                }
            };
            txtOdometer = (EditText)findViewById(R.id.txtDerivedOdometer);
            txtOdometer.setEnabled(false);

            btnApplyChange = (Button)findViewById(R.id.btnApplyChange);
            btnApplyChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alreadyAssigned = false;
                    setConfigData();
                }
            });

            txtWarningConfig = (TextView)findViewById(R.id.txtWarningConfig);

            if(ECMService.currentVehicleInfo.getConnectivityStatus() != VehicleInfo.enumConnectivityStatus.UP){
                btnApplyChange.setEnabled(false);
                btnApplyChange.setTextColor(Color.LTGRAY);
                txtWarningConfig.setVisibility(View.VISIBLE);
            }

            deviceId = Registry.GetInstance().GetOBDSelectedDevice().getString("DeviceID");

            DismissKeyboard();
        }catch(Exception ex){ ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadControls", false); }
    }

    /**
     * The receiver is registered only while the screen is started; onStop unregisters it and
     * cancels any pending poll, so polling stops while the screen is not visible.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        try {
            registerReceiver(receiverECMEvents, getIntentFilters());
        } catch(Exception ex){ ExceptionManager.Publish(ex, getClass().getSimpleName(), "onStart", false);  }
    }

    @Override
    public void  onStop(){
        super.onStop();

        try{
            unregisterReceiver(receiverECMEvents);
            queryHandler.removeCallbacks(queryRunnable);
        } catch(Exception ex){ ExceptionManager.Publish(ex, getClass().getSimpleName(), "onStop", false);  }
    }

    /**
     * Sends the query only when the link is up, but posts the next poll either way, so a
     * disconnected screen keeps retrying every 6000 ms.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void getValues(){
        try {

            if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {


                txtOdometer.getText().toString();

                ECMService service = ECMService.GetInstance();
                BluetoothGattService Service = service.bluetoothGatt.getService(service.readerInfo.ECMProcessor.GetPreferedUUIDs().RX_Service);
                if (Service != null) {
                    BluetoothGattCharacteristic Characteristic = Service.getCharacteristic(service.readerInfo.ECMProcessor.GetPreferedUUIDs().TX_Characteristic);
                    service.bufferCommand = ("AT!GXAPP DIAG PARAMS=513\r").getBytes();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // The 25-byte command goes out in pieces of at most 20 bytes: "AT!GXAPP DIAG
                    // PARAMS" is written to the characteristic now and the remaining "=513\r" is
                    // left in service.bufferCommand, with the command status reset to
                    // INITIAL_STATUS.
                    stream.write(service.bufferCommand, 0, service.bufferCommand.length <= 20 ? service.bufferCommand.length : 20);

                    byte[] bufferCommand = stream.toByteArray();

                    stream = new ByteArrayOutputStream();
                    stream.write(service.bufferCommand, bufferCommand.length, service.bufferCommand.length - bufferCommand.length);

                    service.bufferCommand = stream.toByteArray();
                    service.COMMANDSTATUS = ECMService.enumCommandStatus.INITIAL_STATUS;

                    Characteristic.setValue(bufferCommand);
                    service.bluetoothGatt.writeCharacteristic(Characteristic);

                }
                // Apply waits for the odometer the ELD answers (setValues)
                btnApplyChange.setEnabled(alreadyAssigned);
                btnApplyChange.setTextColor(alreadyAssigned ? Color.BLACK : Color.LTGRAY);
                txtWarningConfig.setVisibility(View.GONE);
            }else{
                if(showAlertDialog){
                    ShowToast(getString(R.string.bt_settings_ensure_is_connected), ToastType.Warning);
                    showAlertDialog = false;
                }
            }

            queryHandler.postDelayed(queryRunnable,6000);

        }catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "getValues", false);}
    }

    /**
     * The entered text passes through convertMillesToKM and is multiplied by 1000 before going
     * under "Odometer" to onECMConfigurationChanged. A failure while updating stored settings only
     * prints a stack trace, and the screen still closes.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setConfigData(){

        try {
            String odometer = txtOdometer.getText().toString();

            JSONObject configuration = new JSONObject();
            configuration.put("Odometer", (Utilities.convertMillesToKM(Utilities.tryParseDouble(odometer)) * 1000.00));
            ECMService.GetInstance().onECMConfigurationChanged(configuration);

            ShowToast(getString(R.string.bt_setting_bluelink_sended), ToastType.Warning);

            try {

                // set Device Config Status = false to the current device id
                daSettings settingsDB = new daSettings();
                beSetting obdSettings = settingsDB.GetDeviceSetting("OBD_DEVICES");
                String deviceId = Registry.GetInstance().GetOBDSelectedDevice().getString("DeviceID");
                // Only the first entry with a matching DeviceID is changed, and the whole array is
                // saved back even when none matched.
                if (deviceId != null && obdSettings != null && obdSettings.Value.length() > 0) {
                    JSONArray  devices = new JSONArray(obdSettings.Value);
                    for (int i = 0; i < devices.length(); i++){
                        if(devices.getJSONObject(i).getString("DeviceID")
                                .equals(deviceId)) {
                            devices.getJSONObject(i).put("DeviceConfigStatus", false);
                            break;
                        }
                    }

                    obdSettings.Value = devices.toString(); // following code to store back the change
                    settingsDB.SaveDeviceSetting(obdSettings);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            this.finish();
        }catch(Exception ex)
        { ExceptionManager.Publish(ex, getClass().getSimpleName(), "setConfigData", false);}
    }

    public void getConfigDataResponse(String formattedData) {

    }

    /**
     * Line breaks become spaces, semicolons vanish and runs of spaces become one split point, so
     * "A=1;\r\n513=12;" yields tokens "A=1" and "513=12". The first token containing "513="
     * supplies its value times 1000 to the metres-to-miles conversion, e.g. "513=12" becomes 12000
     * first.
     */
    public void setValues(String formattedData){
        try {
            formattedData = formattedData.replace("\r", " ");
            formattedData = formattedData.replace("\n", " ");
            formattedData = formattedData.replace(";", "");
            formattedData = formattedData.replaceAll(" +", "@");

            String[] values = formattedData.split("@");

            for (int i = 0; i < values.length; i++) {
                if (values[i].contains("513=")) {
                    double distance = Utilities.convertMetersToMiles(Utilities.tryParseDouble(values[i].split("=")[1])*1000);
                    txtOdometer.setText("" + Utilities.fixPrecision(distance));
                    txtOdometer.setEnabled(true);
                    btnApplyChange.setEnabled(true);
                    btnApplyChange.setTextColor(Color.BLACK);
                    alreadyAssigned = true;
                    // No more queries are needed once a reading is shown.
                    queryHandler.removeCallbacks(queryRunnable);
                    break;
                }
            }
        }catch(Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "setValues", false); }
    }

    private IntentFilter getIntentFilters(){
        IntentFilter result = new IntentFilter();
        result.addAction("tso.ecm.genx");
        result.addAction("tso.ecm.connectivityevent");
        return result;
    }

    /**
     * Data broadcasts of type 1 reach setValues only until the first reading is assigned. On a
     * connectivity broadcast with the link up, getValues runs before Apply is enabled, so Apply
     * ends enabled even without a reading, another poll is queued and the toast is rearmed;
     * otherwise Apply is disabled and the warning shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if(action.equals("tso.ecm.genx")) {
                    int eventType = intent.getIntExtra("type", 0);
                    String stringData = intent.getStringExtra("data");

                    switch (eventType) {
                        case 1: // FormattedData

                            if (!alreadyAssigned) {
                                setValues(stringData);
                            }

                            break;

                        case 2: // Data
                            getConfigDataResponse(stringData);
                            break;
                    }
                }else if(action.equals("tso.ecm.connectivityevent")){
                    if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP){
                        getValues();

                        btnApplyChange.setEnabled(true);
                        btnApplyChange.setTextColor(Color.BLACK);
                        txtWarningConfig.setVisibility(View.GONE);
                        showAlertDialog = true;
                    }else{
                        btnApplyChange.setEnabled(false);
                        btnApplyChange.setTextColor(Color.LTGRAY);
                        txtWarningConfig.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "onReceive"); }
        }
    };
}
