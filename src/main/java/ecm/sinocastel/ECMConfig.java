/*
 * Shows and edits the configuration of the selected OBD device over the ECM service connection. On
 * creation it builds the controls and sends a query command, and it re-sends that query every six
 * seconds until a matching reply arrives. Replies come in through a broadcast receiver that is
 * registered while the activity is started. They are parsed into the spinners and text fields. The
 * apply button builds a set command from those fields. A successful set reply clears the device's
 * config flag in the stored device list and closes the screen. The button and warning text follow
 * the connectivity state reported by the service.
 */
package ecm.sinocastel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMConfig extends ActivityBase {
    private Spinner spnFuelType;
    private Spinner spnWorkMode;
    private ArrayAdapter<CharSequence> adapterFuelType;
    private ArrayAdapter<CharSequence> adapterWorkMode;
    private Button btnApplyChange;
    private EditText txtOdometer;
    private TextView txtWarningConfig;
    private EditText txtFuelConsumption;
    private EditText txtEngineCapacity;
    private String deviceId;
    /**
     * Calls getValues again; it is posted on queryHandler to repeat the query until a reply is
     * parsed.
     */
    private Runnable queryRunnable;
    /**
     * Cleared by each getValues call and set by the first parsed query reply, so further query
     * replies are ignored until the next query is sent.
     */
    private boolean commandSuccessfully = false;
    /**
     * Created on the activity's thread, so the repeated queries run there and can touch the views.
     */
    private Handler queryHandler = new Handler();
    /**
     * Limits the "ensure connected" toast to one showing per disconnection; the receiver sets it
     * again when a connected event arrives.
     */
    private boolean showAlertDialog = true;


    /**
     * loadControls must run before getValues, because it creates the runnable and views that
     * getValues and the later replies rely on.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SetTitle(getString(R.string.bt_service_config),R.mipmap.icon_back_option,true,true);

        try {
            setContentView(R.layout.ecm_sinocastel_config);
            loadControls();
            getValues();
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                finish();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onOptionsItemSelected");
        }
        // Returns true for every item, so the selection is always reported as handled, whether or
        // not it was home.
        return true;
    }

    private void loadControls()
    {
        try
        {
            queryRunnable = new Runnable() {
                public void run() {
                    getValues();
                }
            };

            spnWorkMode = (Spinner) findViewById(R.id.spnWorkMode);
            adapterWorkMode = ArrayAdapter.createFromResource(this, R.array.sinocastel_work_mode, android.R.layout.simple_spinner_item);
            adapterWorkMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnWorkMode.setAdapter(adapterWorkMode);

            spnFuelType = (Spinner) findViewById(R.id.spnFuelType);
            adapterFuelType = ArrayAdapter.createFromResource(this, R.array.fuel_type_array, android.R.layout.simple_spinner_item);
            adapterFuelType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnFuelType.setAdapter(adapterFuelType);

            txtOdometer = (EditText)findViewById(R.id.txtOdometer);
            txtFuelConsumption = (EditText)findViewById(R.id.txtFuelConsumption);
            txtEngineCapacity = (EditText)findViewById(R.id.txtEngineCapacity);
            btnApplyChange = (Button) findViewById(R.id.btnApplyChange);
            btnApplyChange.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setConfigData();
                }
            });
            txtWarningConfig =(TextView) findViewById(R.id.txtWarningConfig);


            // Starts disabled with the warning shown when the vehicle is not UP; a connected
            // broadcast or a parsed query reply enables it again.
            if(ECMService.currentVehicleInfo.getConnectivityStatus() != VehicleInfo.enumConnectivityStatus.UP) {
                btnApplyChange.setEnabled(false);
                btnApplyChange.setTextColor(Color.LTGRAY);
                txtWarningConfig.setVisibility(View.VISIBLE);
            }

            JSONObject selectedDevice = Registry.GetInstance().GetOBDSelectedDevice();
            // Kept to find this device's entry in the stored OBD_DEVICES list after a successful
            // save.
            deviceId = selectedDevice.getString("DeviceID");

            DismissKeyboard();
        }
        catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "loadControls", false);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try {
            // Registered here and unregistered in onStop, so replies and connection events are
            // only handled while the activity is started.
            registerReceiver(receiverECMEvents, getIntentFilters());
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onStart", false);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try {
            unregisterReceiver(receiverECMEvents);
            // Stops the six-second polling loop so no query is sent after the activity stops.
            queryHandler.removeCallbacks(queryRunnable);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onStop", false);
        }
    }

    /**
     * Sends the query command when connected and otherwise warns once. In both cases it
     * reschedules itself in six seconds. Only getResponse cancels this loop, when a query reply is
     * parsed, or onStop does.
     */
    public void getValues()
    {
        try {
            ECMService ecmService = ECMService.GetInstance();
            commandSuccessfully = false;
            if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                ECMProcessor processor = (ECMProcessor) ecmService.readerInfo.ECMProcessor;
                // Asks for the five codes listed after the count "05"; getResponse reads the reply
                // as the same count followed by code/value pairs.
                String command = "@@0,QI,05,A04,A05,A06,A09,A10,*";
                ecmService.WriteCommand(processor.getCustomCommand(command.toString()));
            }
            else {
                if(showAlertDialog) {
                    ShowToast(getString(R.string.bt_settings_ensure_is_connected), ToastType.Warning);
                    showAlertDialog = false;
                }
            }

            // Reposted even when disconnected, so polling resumes as soon as the link comes UP.
            queryHandler.postDelayed(queryRunnable, 6*1000);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "getValues", false);
        }
    }

    /**
     * Builds one set command from the current field values and sends it through the processor when
     * connected. The reply is handled asynchronously by getResponse.
     */
    public void setConfigData()
    {
        try {
            ECMService ecmService = ECMService.GetInstance();
            if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                ECMProcessor processor = (ECMProcessor) ecmService.readerInfo.ECMProcessor;
                // Current local time is sent as a two-digit-year timestamp with no separators, for
                // example yyMMddHHmmss giving 12 digits.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                Calendar cal = Calendar.getInstance();
                String dateTime = sdf.format(cal.getTime());
                // The field is in miles and is converted to km and then to whole meters. If the
                // helper returns 16.09 km for 10 miles, the command carries "16090". The cast
                // drops any fraction.
                double milesOdometer = Utilities.tryParseDouble(txtOdometer.getText().toString());
                double kmOdometer = Utilities.convertMillesToKM(milesOdometer);
                String odometer = "" + (int) (kmOdometer * 1000);
                String fuelConsumption = txtFuelConsumption.getText().toString();
                // The raw spinner position is sent as the work mode; getResponse uses the returned
                // value directly as the position.
                int workMode = spnWorkMode.getSelectedItemPosition();
                // Position 0 becomes "10" and position 2 becomes "30", which mirrors the switch in
                // getResponse that maps "10".."50" back to positions 0..4.
                String fuelType = (spnFuelType.getSelectedItemPosition()+1)+"0";
                String engineConsumption = txtEngineCapacity.getText().toString();

                String command = "@@0,SI,10,A03,"+dateTime+",A04,"+workMode+",A05,"+fuelType+",A06,"+engineConsumption+",A08,ABC123,A09,"+
                        odometer+",A10,"+fuelConsumption+",B31,13.0,B32,0.4,B33,0.2,*";
                ecmService.WriteCommand(processor.getCustomCommand(command));
            } else
                ShowToast(getString(R.string.bt_settings_ensure_is_connected), ToastType.Warning);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "setConfigData", false);
        }
    }

    /**
     * Handles one reply line. A set reply of the form $$id,SI,digit,*... reports save success or
     * failure. A query reply of the form $$id,QI,count,pairs...,*... fills the controls, and only
     * when no query reply has been parsed since the last query.
     */
    public void getResponse(String response) {
        try {
            if (response != null && response.length() > 0) {
                if (response.matches("^\\$\\$[\\w-]*,SI,\\d,\\*\\w*$")) {
                    String[] responseArr = response.toString().trim().replace(" ", "").split(",");
                    if (responseArr[0].contains("$$") && responseArr[1].equals("SI")) {
                        // A status of "0" is treated as success; any other single digit shows the
                        // save error toast.
                        if (responseArr[2].equals("0")) {
                            ShowToast(getString(R.string.bt_settings_save_successfully), ToastType.Warning);
                            daSettings dSettings = new daSettings();
                            beSetting beDeviceList = dSettings.GetDeviceSetting("OBD_DEVICES");

                            // On success the device whose DeviceID matches gets DeviceConfigStatus
                            // set to false. The list is saved back even when no entry matches, in
                            // which case it is unchanged.
                            if(deviceId != null && beDeviceList != null && beDeviceList.Value.length()> 0){
                                JSONArray arrDevices = new JSONArray(beDeviceList.Value);
                                for(int i=0; i < arrDevices.length(); i++) {
                                    if(arrDevices.getJSONObject(i).getString("DeviceID").equals(deviceId)) {
                                        arrDevices.getJSONObject(i).put("DeviceConfigStatus",false);
                                        break;
                                    }
                                }
                                beDeviceList.Value = arrDevices.toString();
                                dSettings.SaveDeviceSetting(beDeviceList);
                            }
                            // Closes the screen after any successful save, whether or not the
                            // device list was updated.
                            finish();
                        } else
                            ShowToast(getString(R.string.bt_settings_save_error), ToastType.Warning);
                    }
                }else if (response.matches("^\\$\\$[\\w-]*,QI,\\d*,.*,\\*\\w*$") && !commandSuccessfully) {
                    // Spaces are removed before splitting, so a field such as "A04, 1" becomes
                    // "A04" and "1".
                    String[] responseArr = response.toString().trim().replace(" ", "").split(",");
                    // Stops polling and blocks duplicate processing; a later reply in the same
                    // cycle is ignored until getValues runs again.
                    queryHandler.removeCallbacks(queryRunnable);
                    commandSuccessfully = true;
                    // The pair count comes from the reply itself. With "05" the loop reads the
                    // flag/value pairs at indices 3..12.
                    int count = Integer.parseInt(responseArr[2]);
                    String flag = "";
                    String value = "";
                    // Steps two elements at a time. Each pair is handled in its own try, so a
                    // missing or bad pair is skipped and the rest still apply.
                    for (int i = 0; i < count * 2; i = i + 2) {
                        try {
                            flag = responseArr[3 + i];
                            value = responseArr[3 + i + 1];
                            if("A04".equals(flag)) {
                                int selection = Utilities.tryParseInt(value);
                                spnWorkMode.setSelection(selection);
                            }else if ("A05".equals(flag)) {
                                // Maps fuel codes "10".."50" to spinner positions 0..4; any other
                                // code leaves the selection unchanged.
                                switch (value){
                                    case "10":
                                        spnFuelType.setSelection(0);
                                        break;
                                    case "20":
                                        spnFuelType.setSelection(1);
                                        break;
                                    case "30":
                                        spnFuelType.setSelection(2);
                                        break;
                                    case "40":
                                        spnFuelType.setSelection(3);
                                        break;
                                    case "50":
                                        spnFuelType.setSelection(4);
                                        break;
                                };
                            }else if ("A06".equals(flag)) {
                                txtEngineCapacity.setText(value);
                            }else if ("A09".equals(flag)) {
                                // The device reports meters, shown as miles. setConfigData
                                // converts back from miles to meters when saving.
                                txtOdometer.setText("" + Utilities.fixPrecision(Utilities.convertMetersToMiles(Utilities.tryParseDouble(value))));
                            }else if ("A10".equals(flag)) {
                                txtFuelConsumption.setText(value);
                            }

                            // Runs for each parsed pair and re-enables the apply button once
                            // values have arrived while the link is UP.
                            if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
                                btnApplyChange.setEnabled(true);
                                btnApplyChange.setTextColor(Color.BLACK);
                                txtWarningConfig.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "getResponse", false);
        }
    }

    private IntentFilter getIntentFilters( )
    {

        IntentFilter intentFilters = new IntentFilter();
        intentFilters.addAction("tso.ecm.vehicledata");
        intentFilters.addAction("tso.ecm.connectivityevent");
        return intentFilters;
    }

    /**
     * Routes both service broadcasts. Raw data goes to getResponse, and connection events toggle
     * the button and warning and restart the query.
     */
    public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent) {

            try
            {
                if (intent.getAction().equals("tso.ecm.vehicledata") || intent.getAction().equals("tso.ecm.connectivityevent")) {
                    // Defaults to 0 when the extra is absent; it is only used when there is no
                    // "connected" extra.
                    int type = intent.getIntExtra("type", 0);
                    // The connection comes on its own broadcast, which carries "connected"
                    enumECMLogType readerResult = intent.hasExtra("connected") ? enumECMLogType.CONNECTION_DATA : enumECMLogType.fromInteger(type);
                    switch (readerResult) {
                        case RAW_DATA:
                            // CR and LF are stripped so that the end-anchored patterns in
                            // getResponse can match a whole line.
                            String responseBuffer = intent.getStringExtra("data").replace("\r", "").replace("\n", "");
                            getResponse(responseBuffer);
                            break;
                        case CONNECTION_DATA:
                            if(intent.getBooleanExtra("connected", false)) {
                                // Queries at once on reconnection. Since getValues also reposts
                                // itself, this can add a second pending query next to one already
                                // scheduled.
                                getValues();
                                btnApplyChange.setEnabled(true);
                                btnApplyChange.setTextColor(Color.BLACK);
                                txtWarningConfig.setVisibility(View.GONE);
                                // Re-arms the disconnect toast so the next disconnection warns
                                // again.
                                showAlertDialog = true;
                            } else {
                                btnApplyChange.setEnabled(false);
                                btnApplyChange.setTextColor(Color.LTGRAY);
                                txtWarningConfig.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onReceive");
            }
        }
    };
}
