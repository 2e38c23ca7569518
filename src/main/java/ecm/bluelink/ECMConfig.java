/*
 * Shows a Bluetooth LE device's odometer in an editable field and writes an edited value back to
 * the device. On start and on each reconnect, getValues asks for a read of the config
 * characteristic and arms a 6-second retry. The reply comes back as a hex broadcast that setValues
 * decodes, keeps in currentData and uses to cancel the retry. setConfigData patches the odometer
 * bytes inside that kept array, writes the whole array back, updates the stored device list and
 * notifies the service.
 */
package ecm.bluelink;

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

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMConfig extends ActivityBase {
    /**
     * Last raw characteristic value from setValues. setConfigData edits bytes 13..16 of this same
     * array and writes all of it back, so a reply must have arrived first; otherwise the null
     * access throws and is only published.
     */
    private byte[] currentData;
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void loadControls() {
        try {
            // Retry task: re-runs getValues, which posts this runnable again, so polling repeats
            // every 6 s until a reply in setValues or onStop removes it.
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
            // Starts the apply button disabled while the link is not UP; the connectivity receiver
            // re-enables it later.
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
    private Button btnApplyChange;
    private Handler queryHandler = new Handler();
    private Runnable queryRunnable;
    /**
     * Lets the "ensure connected" toast show only once per disconnect; it is reset to true on each
     * reconnect.
     */
    private boolean showAlertDialog = true;
    private TextView txtWarningConfig;
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // The device value arrives as a hex string in the "data" extra and is turned back
                // into bytes before decoding.
                if (action.equals("tso.ecm.bluelink")) {
                    String value = intent.getStringExtra("data");
                    setValues(Utilities.hexStringToByteArray(value));
                } else if (action.equals("tso.ecm.connectivityevent")) {
                    if (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                        // On reconnect, a fresh read is requested before the button is enabled, so
                        // the field is refilled from the device.
                        getValues();
                        btnApplyChange.setEnabled(true);
                        btnApplyChange.setTextColor(Color.BLACK);
                        txtWarningConfig.setVisibility(View.GONE);
                        showAlertDialog = true;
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
           setContentView(R.layout.ecm_bluelink_config);
           loadControls();
           // Starts the first read right after the controls exist, because getValues needs
           // queryRunnable and the toast state set up.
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
    public void setValues(byte[] data) {
        try {
            this.currentData = data;
            // At least 17 bytes are needed because the odometer occupies indexes 13 to 16; shorter
            // replies leave the field unchanged but still cancel the retry.
            if (currentData.length >= 17)
            {
                byte[] odometerB = new byte[4];
                System.arraycopy(currentData, 13, odometerB, 0, 4);

                String hexValue = Utilities.byteArrayToHexString(odometerB);

                // An all-ones field is treated as "no value" and leaves the field unchanged.
                if(!hexValue.equals("ffffffff")) {
                    // Little-endian value in units of 5 meters
                    long result = 0;
                    for (int i = 0; i < odometerB.length; i++) {
                        // Byte i is weighted by 256^i; for example bytes 10 27 00 00 give 0x2710 =
                        // 10000 units.
                        result += (odometerB[i] & 0xff) << (8 * i);
                    }
                    // 0.005 * 1000 is 5 meters per unit, so 10000 units become 50000 meters before
                    // conversion to miles for display.
                    double meters = result * 0.005 * 1000;

                    txtOdometer.setText(Utilities.fixPrecision(Utilities.convertMetersToMiles(meters)) + "");
                }
            }

            // A reply arrived, so the pending 6-second retry from getValues is no longer needed.
            queryHandler.removeCallbacks(queryRunnable);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "getResponse", false);
        }
    }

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
            // Removing the retry here stops getValues from firing on a stopped activity after the
            // receiver is gone.
            unregisterReceiver(receiverECMEvents);
            queryHandler.removeCallbacks(queryRunnable);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStop", false);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void getValues() {
        try {
            ECMService service = ECMService.GetInstance();

            if (ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                // Asks for an asynchronous read; the result arrives later through the
                // "tso.ecm.bluelink" broadcast, not as a return value.
                BluetoothGattService miService = service.bluetoothGatt.getService(ECMProcessor.RX_SERVICE_BLUE_CONFIG_UUID);

                BluetoothGattCharacteristic miChar = miService.getCharacteristic(ECMProcessor.RX_CHAR_BLUE_CONFIG_UUID);

                service.bluetoothGatt.readCharacteristic(miChar);
            }
            else {
                if (showAlertDialog) {
                    ShowToast(getString(R.string.bt_settings_ensure_is_connected), ToastType.Warning);
                    showAlertDialog = false;
                }
            }
            // Posted whether or not a read was sent, so while disconnected the activity keeps
            // checking every 6 s.
            queryHandler.postDelayed(queryRunnable, 6000);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "getValues", false);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setConfigData() {
        try {
            ECMService service = ECMService.GetInstance();
            BluetoothGattService rxService = service.bluetoothGatt.getService(ECMProcessor.RX_SERVICE_BLUE_CONFIG_UUID);

            BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(ECMProcessor.RX_CHAR_BLUE_CONFIG_UUID);
            // The field holds miles; multiplying by 1.609344 gives kilometers, e.g. 100 miles
            // become 160.9344 km.
            double odometerM = Utilities.tryParseDouble(txtOdometer.getText().toString()) * 1.609344;

            // Kilometers divided by 0.005 gives 5-meter units, truncated: 160.9344 km become
            // 32186.
            long putValue = (long) (odometerM / 0.005);

            //setting value for the characteristic
            byte[] result = ByteBuffer.allocate(4).putInt((int)putValue).array();

            // Bytes are stored in reverse so the device field is little-endian, the same order
            // setValues decodes.
            currentData[13] = result[3];
            currentData[14] = result[2];
            currentData[15] = result[1];
            currentData[16] = result[0];

            // Every other byte of the last read value is sent back unchanged; only the odometer
            // bytes differ.
            rxChar.setValue(currentData);

            //writing message to the characteristic currentData
            service.bluetoothGatt.writeCharacteristic(rxChar);

            ///saving the Odox on the database to the obd device
            try {

                daSettings dasetting = new daSettings();
                beSetting device = dasetting.GetDeviceSetting("OBD_DEVICES");

                Registry registry = Registry.GetInstance();
                JSONObject odox = registry.GetOBDSelectedDevice();
                String obdDeviceID = odox.getString("DeviceID");
                // Only the first entry whose DeviceID matches is marked with DeviceConfigStatus
                // false; the whole list is then saved back as JSON text.
                if(obdDeviceID != null && device != null && device.Value.length() > 0){
                    JSONArray devicesAll = new JSONArray(device.Value);
                    for(int i = 0; i< devicesAll.length(); i++){
                        JSONObject deviceOBD = devicesAll.getJSONObject(i);
                        String deviceOBDID = deviceOBD.getString("DeviceID");
                        if(deviceOBDID.equals(obdDeviceID)){
                            deviceOBD.put("DeviceConfigStatus", false);
                            break;
                        }
                    }
                    device.Value = devicesAll.toString();
                    dasetting.SaveDeviceSetting(device);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            //Notificar el cambio de configuración.
            JSONObject params = new JSONObject();
            // odometerM holds kilometers, so times 1000 passes meters.
            params.put("Odometer", odometerM * 1000);
            ECMService.GetInstance().onECMConfigurationChanged(params);

            ShowToast(getString(R.string.bt_setting_bluelink_sended), ToastType.Warning);
            finish();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "setConfigData", false);
        }
    }

    private IntentFilter getIntentFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tso.ecm.bluelink");
        filter.addAction("tso.ecm.connectivityevent");

        return filter;
    }
}
