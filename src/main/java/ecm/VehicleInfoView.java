/*
 * Shows a live read-out of the vehicle data held by ECMService as a screen of labelled rows.
 * onCreate refuses to open when no ECMService instance exists. Otherwise loadControls binds every
 * TextView and shows or hides each row layout according to the enabled-field map of the current
 * reader type. refreshData reads ECMService.currentVehicleInfo and writes formatted values, units
 * and fallback texts into the bound views. It runs on create, on every resume, and whenever one of
 * the two ECM broadcasts arrives while the screen is in the foreground; the options menu opens the
 * ECM console, when permitted, and the DTC viewer.
 */
package ecm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.DateTimeFunctions;
import general.Registry;

import gps.LocationService;

import java.util.HashMap;

import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.Utilities;

/**
 * Activity that holds no vehicle data of its own: every refresh rereads the ECMService, Registry
 * and LocationService singletons, and the fields below only keep references to bound views.
 */
public class VehicleInfoView extends ActivityBase {

    /**
     * Row containers, one per displayed field. loadControls sets each to VISIBLE or GONE from the
     * reader's enabled-field map, and refreshData may later override the ignition-time and
     * engine-status rows.
     */
    private LinearLayout lyConnectedData;
    private LinearLayout lyLastConnectionStatusChange;
    private LinearLayout lyLastReadData;
    private LinearLayout lyBusStatus;
    private LinearLayout lyVINNumber;
    private LinearLayout lyEngineStatus;
    private LinearLayout lyIgnitionAt;
    private LinearLayout lyOdometer;
    private LinearLayout lyDerivedOdometer;
    private LinearLayout lyGPSOdometer;
    private LinearLayout lyAppOdometer;
    private LinearLayout lyDistanceStart;
    private LinearLayout lyRPM;
    private LinearLayout lySpeed;
    private LinearLayout lyEngineHours;
    private LinearLayout lyEngineHoursStart;
    private LinearLayout lyFuelConsumption;
    private LinearLayout lyTotalFuel;
    private LinearLayout lyFuelLevel;
    private LinearLayout lyEngineLoad;
    private LinearLayout lyEngineCapacity;
    private LinearLayout lyFuelTYpe;
    private LinearLayout lyFuelSystem;
    private LinearLayout lyCoolantTemp;
    private LinearLayout lyIntakeMAP;
    private LinearLayout lyIntakeAir;
    private LinearLayout lyThrottlePosition;
    private LinearLayout lyDiagnosisProtocol;
    private LinearLayout lyBattery;
    private LinearLayout lyVehicleStatus;
    private LinearLayout lyMotionDetection;
    private LinearLayout lyFirmwareVersion;
    private LinearLayout lySerial;
    private LinearLayout lyPIDBitmap;


    /**
     * Row for the malfunction indicator lamp value, toggled from the enabled-field map the same
     * way as the rows above.
     */
    private LinearLayout lyMIL;

    /**
     * Value views filled by refreshData. They stay null until loadControls has bound them, so the
     * layout must be set and bound before refreshData writes to them.
     */
    private TextView txtConnectedData;
    private TextView txtLastConnectionStatusChange;
    private TextView txtLastReadData;
    private TextView txtOdometerData;
    private TextView txtDerivedOdometer;
    private TextView txtGPSOdometerData;
    private TextView txtAppOdometer;
    private TextView txtEngineHours;
    private TextView txtFuelComsumptionData;
    private TextView txtTotalFuelComsumptionData;
    private TextView txtFuelLevel;
    private TextView txtEngineCapacityData;
    private TextView txtIgnitionAtData;
    private TextView txtFuelTypeData;
    private TextView txtFuelSystemStData;
    private TextView txtSpeedData;
    private TextView txtEngineLoadData;
    private TextView txtEngineCoolantTempData;
    private TextView txtMAPData;
    private TextView txtRPMData;
    private TextView txtIntakeAirPressData;
    private TextView txtThrottlePositionData;
    private TextView txtDiagnosisProtocolData;
    private TextView txtBatteryVoltsData;
    private TextView txtMILData;
    private TextView txtVehicleEvent;
    private TextView txtEngineHoursSinceStart;
    private TextView txtDistanceSinceStart;
    private TextView txtEngineStatus;
    private TextView txtVINNumber;
    private TextView txtBusStatus;
    private TextView txtAccumEngine;
    private TextView txtAccumOdometer;
    private TextView txtMotionDetection;
    private TextView txtFirmwareVersion;
    private TextView txtSerial;
    private TextView txtPIDBitmap;

    /**
     * Shows whether the VIN came from the ECM or from the server, chosen from vi.vinFromECM() on
     * each refresh.
     */
    private TextView txtVINNumberOrigin;

    /**
     * Redraws the whole screen on any broadcast matching getIntentFilters. The intent's content is
     * ignored, since refreshData rereads everything from the shared VehicleInfo. It is registered
     * in onResume and unregistered in onPause, so it only fires while the screen is visible.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Failures are published rather than thrown, so a bad refresh cannot escape from the
            // broadcast dispatch.
            try {
                refreshData();
            } catch (Exception e) {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "onReceive");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // loadControls dereferences ECMService.GetInstance() for the enabled-field map.
            // Without a running service, the screen therefore closes before any layout is set and
            // only a warning toast is shown.
            if (ECMService.GetInstance() == null) {
                finish();
                ShowToast(getString(R.string.bt_ecm_services_stopped), ToastType.Warning);
                return;
            }

            // Order matters here: the layout must exist before loadControls looks up views, and
            // loadControls must bind them before refreshData writes to them.
            setContentView(R.layout.activity_vehicle_info);
            SetTitle(getString(R.string.bt_vehicleinfo), R.mipmap.icon_back_option, true);
            loadControls();

            refreshData();

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is rebuilt. Id 0 is the
        // console entry and is present only with the ECMLOGS_ENABLE permission; id 1 is always
        // present. onOptionsItemSelected dispatches on these two ids.
        menu.clear();

        if (Registry.GetInstance().HasPermissions("ECMLOGS_ENABLE"))
            menu.add(0, 0, 0, getString(R.string.open_ecm_console));

        menu.add(0, 1, 0, getString(R.string.pref_ecm_dtc_codes_title));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {

                // The back icon set by SetTitle arrives as the home id and closes the screen.
                case android.R.id.home:
                    finish();
                    break;
                case 0:
                    startActivity(new Intent(this, ECMReaderConsole.class));
                    return true;
                // Opening the DTC viewer also finishes this screen, so going back from the viewer
                // skips it. The console in case 0 instead opens on top of this screen and leaves
                // it in place.
                case 1:
                    startActivity(new Intent(this, DTCViewer.class));
                    finish();
                    break;
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onOptionsItemSelected");
        }
        // Every id, handled or not, is reported as consumed.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Data is redrawn right away because broadcasts sent while the screen was paused were
            // not received.
            refreshData();
            registerReceiver(broadcastReceiver, getIntentFilters());

        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onResume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume. If that registration failed, unregistering
            // throws here, and the exception is published instead of escaping from the pause.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onResume");
        }
    }

    private void loadControls() {
        try {
            txtConnectedData = findViewById(R.id.txtConnectedData);
            txtLastConnectionStatusChange = findViewById(R.id.txtLastConnectionStatusChange);
            txtLastReadData = findViewById(R.id.txtLastReadData);
            txtOdometerData = findViewById(R.id.txtOdometerData);
            txtDerivedOdometer = findViewById(R.id.txtDerivedOdometerData);
            txtGPSOdometerData = findViewById(R.id.txtGPSOdometerData);
            txtAppOdometer = findViewById(R.id.txtAppOdometerData);
            txtEngineHours = findViewById(R.id.txtEngineHours);
            txtFuelComsumptionData = findViewById(R.id.txtFuelComsumptionData);
            txtTotalFuelComsumptionData = findViewById(R.id.txtTotalFuelComsumptionData);
            txtIgnitionAtData = findViewById(R.id.txtIgnitionAtData);
            txtEngineCapacityData = findViewById(R.id.txtEngineCapacityData);
            txtFuelTypeData = findViewById(R.id.txtFuelTypeData);
            txtFuelSystemStData = findViewById(R.id.txtFuelSystemStData);
            txtFuelLevel = findViewById(R.id.txtFuelLevel);
            txtEngineLoadData = findViewById(R.id.txtEngineLoadData);
            txtEngineCoolantTempData = findViewById(R.id.txtEngineCoolantTempData);
            txtMAPData = findViewById(R.id.txtMAPData);
            txtRPMData = findViewById(R.id.txtRPMData);
            txtSpeedData = findViewById(R.id.txtSpeedData);
            txtIntakeAirPressData = findViewById(R.id.txtIntakeAirPressData);
            txtThrottlePositionData = findViewById(R.id.txtThrottlePositionData);
            txtDiagnosisProtocolData = findViewById(R.id.txtDiagnosisProtocolData);
            txtBatteryVoltsData = findViewById(R.id.txtBatteryVoltsData);
            txtMILData = findViewById(R.id.txtMILData);
            txtVehicleEvent = findViewById(R.id.txtVehicleEvent);
            txtEngineHoursSinceStart = findViewById(R.id.txtEngineHourSinceEngineStart);
            txtDistanceSinceStart = findViewById(R.id.txtDistanceSinceEngineStart);
            txtEngineStatus = findViewById(R.id.txtEngineStatus);
            txtVINNumber = findViewById(R.id.txtVINNumber);
            txtBusStatus = findViewById(R.id.txtBusStatus);
            txtAccumEngine = findViewById(R.id.txtAccumEngine);
            txtAccumOdometer = findViewById(R.id.txtAccumOdometer);
            txtMotionDetection = findViewById(R.id.txtMotionDetection);
            txtFirmwareVersion = findViewById(R.id.txtFirmwareVersion);
            txtSerial = findViewById(R.id.txtSerial);
            txtPIDBitmap = findViewById(R.id.txtPIDBitmap);

            txtVINNumberOrigin = findViewById(R.id.txtVINNumberOrigin);

            // Each key is the localized label string of a field, and get returns a Boolean that is
            // unboxed. Every label used below must therefore be present in the map. A missing
            // label makes the unboxing throw, the catch publishes it with a toast, and the rows
            // after it keep their layout visibility.
            HashMap<String, Boolean> enabledFields = ECMService.GetInstance().readerInfo.ReaderType.GetEnabledFields();
            lyConnectedData = findViewById(R.id.lyConnectedData);
            lyConnectedData.setVisibility(enabledFields.get(getString(R.string.bt_connection_status)) ? View.VISIBLE : View.GONE);

            lyLastConnectionStatusChange = findViewById(R.id.lyLastConnectionStatusChange);
            lyLastConnectionStatusChange.setVisibility(enabledFields.get(getString(R.string.bt_last_connection_status_change)) ? View.VISIBLE : View.GONE);

            lyLastReadData = findViewById(R.id.lyLastReadData);
            lyLastReadData.setVisibility(enabledFields.get(getString(R.string.bt_last_read)) ? View.VISIBLE : View.GONE);

            lyBusStatus = findViewById(R.id.lyBusStatus);
            lyBusStatus.setVisibility(enabledFields.get(getString(R.string.bt_bus_status)) ? View.VISIBLE : View.GONE);

            lyVINNumber = findViewById(R.id.lyVINNumber);
            lyVINNumber.setVisibility(enabledFields.get(getString(R.string.bt_vinnumber)) ? View.VISIBLE : View.GONE);

            lyEngineStatus = findViewById(R.id.lyEngineStatus);
            lyEngineStatus.setVisibility(enabledFields.get(getString(R.string.bt_engine_status)) ? View.VISIBLE : View.GONE);

            lyIgnitionAt = findViewById(R.id.lyIgnitionAt);
            lyIgnitionAt.setVisibility(enabledFields.get(getString(R.string.bt_ignition_at)) ? View.VISIBLE : View.GONE);

            lyOdometer = findViewById(R.id.lyOdometer);
            lyOdometer.setVisibility(enabledFields.get(getString(R.string.bt_odometer)) ? View.VISIBLE : View.GONE);

            lyDerivedOdometer = findViewById(R.id.lyDerivedOdometer);
            lyDerivedOdometer.setVisibility(enabledFields.get(getString(R.string.bt_derived_odometer)) ? View.VISIBLE : View.GONE);

            lyGPSOdometer = findViewById(R.id.lyGPSOdometer);
            lyGPSOdometer.setVisibility(enabledFields.get(getString(R.string.bt_gps_odometer)) ? View.VISIBLE : View.GONE);

            // The app odometer row uses the same bt_odometer key as the ECM odometer row, so the
            // two show or hide together.
            lyAppOdometer = findViewById(R.id.lyAppOdometer);
            lyAppOdometer.setVisibility(enabledFields.get(getString(R.string.bt_odometer)) ? View.VISIBLE : View.GONE);

            lyDistanceStart = findViewById(R.id.lyDistanceStart);
            lyDistanceStart.setVisibility(enabledFields.get(getString(R.string.bt_distance_start)) ? View.VISIBLE : View.GONE);

            lyRPM = findViewById(R.id.lyRPM);
            lyRPM.setVisibility(enabledFields.get(getString(R.string.bt_engine_rpm)) ? View.VISIBLE : View.GONE);

            lySpeed = findViewById(R.id.lySpeed);
            lySpeed.setVisibility(enabledFields.get(getString(R.string.bt_vehicle_speed)) ? View.VISIBLE : View.GONE);

            lyEngineHours = findViewById(R.id.lyEngineHours);
            lyEngineHours.setVisibility(enabledFields.get(getString(R.string.bt_engine_hours)) ? View.VISIBLE : View.GONE);

            lyEngineHoursStart = findViewById(R.id.lyEngineHoursStart);
            lyEngineHoursStart.setVisibility(enabledFields.get(getString(R.string.bt_engine_hours_start)) ? View.VISIBLE : View.GONE);

            lyFuelConsumption = findViewById(R.id.lyFuelConsumption);
            lyFuelConsumption.setVisibility(enabledFields.get(getString(R.string.bt_fuel_consumption)) ? View.VISIBLE : View.GONE);

            lyTotalFuel = findViewById(R.id.lyTotalFuel);
            lyTotalFuel.setVisibility(enabledFields.get(getString(R.string.bt_total_fuel_consumption)) ? View.VISIBLE : View.GONE);

            lyFuelLevel = findViewById(R.id.lyFuelLevel);
            lyFuelLevel.setVisibility(enabledFields.get(getString(R.string.bt_fuel_level)) ? View.VISIBLE : View.GONE);

            lyEngineCapacity = findViewById(R.id.lyEngineCapacity);
            lyEngineCapacity.setVisibility(enabledFields.get(getString(R.string.bt_engine_capacity)) ? View.VISIBLE : View.GONE);

            lyFuelTYpe = findViewById(R.id.lyFuelTYpe);
            lyFuelTYpe.setVisibility(enabledFields.get(getString(R.string.bt_fuel_type)) ? View.VISIBLE : View.GONE);

            lyFuelSystem = findViewById(R.id.lyFuelSystem);
            lyFuelSystem.setVisibility(enabledFields.get(getString(R.string.bt_fuel_system_status)) ? View.VISIBLE : View.GONE);

            lyEngineLoad = findViewById(R.id.lyEngineLoad);
            lyEngineLoad.setVisibility(enabledFields.get(getString(R.string.bt_calculated_engine_load)) ? View.VISIBLE : View.GONE);

            lyCoolantTemp = findViewById(R.id.lyCoolantTemp);
            lyCoolantTemp.setVisibility(enabledFields.get(getString(R.string.bt_engine_coolant_temp)) ? View.VISIBLE : View.GONE);

            lyIntakeMAP = findViewById(R.id.lyIntakeMAP);
            lyIntakeMAP.setVisibility(enabledFields.get(getString(R.string.bt_intake_map)) ? View.VISIBLE : View.GONE);

            lyIntakeAir = findViewById(R.id.lyIntakeAir);
            lyIntakeAir.setVisibility(enabledFields.get(getString(R.string.bt_intake_air_pressure)) ? View.VISIBLE : View.GONE);

            lyThrottlePosition = findViewById(R.id.lyThrottlePosition);
            lyThrottlePosition.setVisibility(enabledFields.get(getString(R.string.bt_throttle_position)) ? View.VISIBLE : View.GONE);

            lyDiagnosisProtocol = findViewById(R.id.lyDiagnosisProtocol);
            lyDiagnosisProtocol.setVisibility(enabledFields.get(getString(R.string.bt_diagnosis_protocol)) ? View.VISIBLE : View.GONE);

            lyBattery = findViewById(R.id.lyBattery);
            lyBattery.setVisibility(enabledFields.get(getString(R.string.bt_battery_voltage)) ? View.VISIBLE : View.GONE);

            lyMIL = findViewById(R.id.lyMIL);
            lyMIL.setVisibility(enabledFields.get(getString(R.string.bt_malfunction_indicator_lamp)) ? View.VISIBLE : View.GONE);

            lyVehicleStatus = findViewById(R.id.lyVehicleStatus);
            lyVehicleStatus.setVisibility(enabledFields.get(getString(R.string.bt_vehicle_event)) ? View.VISIBLE : View.GONE);

            lyMotionDetection = findViewById(R.id.lyMotionDetection);
            lyMotionDetection.setVisibility(enabledFields.get(getString(R.string.bt_motion_ecm)) ? View.VISIBLE : View.GONE);

            lyFirmwareVersion = findViewById(R.id.lyFirmwareVersion);
            lyFirmwareVersion.setVisibility(enabledFields.get(getString(R.string.bt_firmware_ecm)) ? View.VISIBLE : View.GONE);

            lySerial = findViewById(R.id.lySerial);
            lySerial.setVisibility(enabledFields.get(getString(R.string.bt_serial_ecm)) ? View.VISIBLE : View.GONE);

            lyPIDBitmap = findViewById(R.id.lyPIDBitmap);
            lyPIDBitmap.setVisibility(enabledFields.get(getString(R.string.bt_pidbitmap_ecm)) ? View.VISIBLE : View.GONE);

            // Fills the values now that every view is bound; onCreate calls refreshData once more
            // right after this returns.
            refreshData();
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "loadControls");
            // Besides publishing the exception, the toast shows its message on screen.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These two action strings are the only broadcasts that trigger a refresh; a new action has to
     * be added here for the receiver to see it.
     */
    private IntentFilter getIntentFilters() {
        IntentFilter filters = new IntentFilter();
        filters.addAction("tso.ecm.connectivityevent");
        filters.addAction("tso.ecm.vehicledata");
        return filters;
    }

    private void refreshData() {
        try {
            // ecm is only tested against null below. Whether an OBD device is selected decides if
            // the ignition-time and engine-status rows show a not-available text or disappear.
            JSONObject ecm = Registry.GetInstance().GetOBDSelectedDevice();
            ECMService service = ECMService.GetInstance();
            // vi is read from the static currentVehicleInfo, not from the service instance. Any
            // exception while formatting its values goes to the catch at the end, and views
            // written before that point keep their new text.
            VehicleInfo vi = ECMService.currentVehicleInfo;
            // Binding this view again on each refresh lets the else branch below write to it, and
            // it is the only view that branch touches.
            txtConnectedData = findViewById(R.id.txtConnectedData);
            StringBuilder sb = new StringBuilder();
            // Without a service or its reader info, only the connection text changes to not
            // available; all other views keep their last values.
            if (service != null && service.readerInfo != null) {


                // Timestamps are shown in local time with a 12-hour clock and an AM/PM marker. The
                // last-attempt time is appended for every listed state except UP.
                String strLastAttempt = DateManagement.ConvertToLocalSring(vi.getLastAttemptOfConnection(), "yyyy-MM-dd hh:mm:ss a");
                // Colour encodes the state: red for UNDEFINED, DOWN and ERROR, green for UP, blue
                // for CONNECTING. DOWN falls through to ERROR, so both show the disconnected text.
                // Any other state leaves sb empty, so the view is cleared and keeps its previous
                // colour.
                switch (vi.getConnectivityStatus()) {

                    case UNDEFINED:
                        sb.append(getString(R.string.bt_connection_undefined_error));
                        txtConnectedData.setTextColor(Color.RED);
                        sb.append(", ").append(getString(R.string.ecm_reader_connection_message5, strLastAttempt));
                        break;
                    case DOWN:
                    case ERROR:
                        sb.append(getString(R.string.bt_disconnected));
                        txtConnectedData.setTextColor(Color.RED);
                        sb.append(", ").append(getString(R.string.ecm_reader_connection_message5, strLastAttempt));
                        break;
                    case UP:
                        sb.append(getString(R.string.bt_connected));
                        txtConnectedData.setTextColor(Color.GREEN);
                        break;
                    case CONNECTING:
                        sb.append(getString(R.string.bt_connecting));
                        txtConnectedData.setTextColor(Color.BLUE);
                        sb.append(", ").append(getString(R.string.ecm_reader_connection_message5, strLastAttempt));
                        break;
                    default:
                        break;
                }
                txtConnectedData.setText(sb.toString());

                // A timestamp of zero or below counts as never set and is shown as not available.
                // The last read time and the ignition time below follow the same rule.
                if (vi.getLastStatusConnectionChange() > 0)
                    txtLastConnectionStatusChange.setText(DateManagement.ConvertToLocalSring(vi.getLastStatusConnectionChange(), "yyyy-MM-dd hh:mm:ss a"));
                else
                    txtLastConnectionStatusChange.setText(getString(R.string.bt_not_available));


                if (vi.getLastReadTime() > 0)
                    txtLastReadData.setText(DateManagement.ConvertToLocalSring(vi.getLastReadTime(), "yyyy-MM-dd hh:mm:ss a"));
                else
                    txtLastReadData.setText(getString(R.string.bt_not_available));

                // Numeric values go through fixPrecision and then get a fixed unit suffix; no unit
                // conversion happens in this method, so the suffix only labels whatever
                // VehicleInfo returns.
                txtOdometerData.setText(Utilities.fixPrecision(vi.getOdometer()) + " mi");

                txtDerivedOdometer.setText(Utilities.fixPrecision(vi.getDerivedOdometer()) + " mi");

                txtGPSOdometerData.setText(Utilities.fixPrecision(vi.getGpsOdometer()) + " mi");

                txtAppOdometer.setText(Utilities.fixPrecision(vi.getAppOdometer()) + " mi");

                txtEngineHours.setText(Utilities.fixPrecision(vi.getEngineHours()) + " hrs");

                txtFuelComsumptionData.setText(Utilities.fixPrecision(vi.getFuelUsed()) + " gals");

                txtTotalFuelComsumptionData.setText(Utilities.fixPrecision(vi.getTotalFuel()) + " gals");

                txtFuelLevel.setText(Utilities.fixPrecision(vi.getFuelLevel()) + " %");

                // Without an ignition time, the row shows not available when an OBD device is
                // selected and is hidden otherwise. This overrides the visibility loadControls
                // set, while the positive branch leaves visibility as it is.
                if (vi.getIgnitionAt() > 0)
                    txtIgnitionAtData.setText(DateManagement.ConvertToLocalSring(vi.getIgnitionAt(), "yyyy-MM-dd hh:mm:ss a"));
                else {
                    if (ecm != null) {
                        lyIgnitionAt.setVisibility(View.VISIBLE);
                        txtIgnitionAtData.setText(getString(R.string.bt_not_available));
                    } else {
                        lyIgnitionAt.setVisibility(View.GONE);
                    }
                }

                txtEngineCapacityData.setText(Utilities.fixPrecision(vi.getEngineCapacity()) + " lts");

                // The nested if has no braces: the first else pairs with the empty-string test and
                // the second with the null test, so both null and empty text show not available.
                // The fuel system, MIL and vehicle-event blocks below have the same shape.
                if (vi.getFuelType() != null)
                    if (!vi.getFuelType().equals(""))
                        txtFuelTypeData.setText(vi.getFuelType().toString());
                    else
                        txtFuelTypeData.setText(getString(R.string.bt_not_available));
                else
                    txtFuelTypeData.setText(getString(R.string.bt_not_available));


                if (vi.getFuelSystemStatus() != null)
                    if (!vi.getFuelSystemStatus().equals(""))
                        txtFuelSystemStData.setText(vi.getFuelSystemStatus().toString());
                    else
                        txtFuelSystemStData.setText(getString(R.string.bt_not_available));
                else
                    txtFuelSystemStData.setText(getString(R.string.bt_not_available));


                txtEngineLoadData.setText(Utilities.fixPrecision(vi.getCalculatedEngineLoad()) + " %");

                txtEngineCoolantTempData.setText(Utilities.fixPrecision(vi.getEngineCoolantTemp()) + " °F");

                txtMAPData.setText(Utilities.fixPrecision(vi.getIntakeMAP()) + " kPa");

                // RPM is the only numeric value written without a unit suffix.
                txtRPMData.setText(Utilities.fixPrecision(vi.getRpm()));

                txtSpeedData.setText(Utilities.fixPrecision(vi.getSpeed()) + " mph");

                txtIntakeAirPressData.setText(Utilities.fixPrecision(vi.getIntakeAirTemp()) + " °F");

                txtThrottlePositionData.setText(Utilities.fixPrecision(vi.getThrottlePosition()) + " %");

                // A null protocol shows not available; any other value is shown through its
                // toString.
                txtDiagnosisProtocolData.setText(vi.getDiagnosisProtocol() != null ? vi.getDiagnosisProtocol().toString() : getString(R.string.bt_not_available));

                txtBatteryVoltsData.setText(Utilities.fixPrecision(vi.getBatteryVolts()) + " V");

                // The PID bitmap, firmware version and serial are written exactly as returned,
                // with no not-available fallback.
                txtPIDBitmap.setText(vi.getPidBitmap());

                if (vi.getMIL() != null)
                    if (!vi.getMIL().equals(""))
                        txtMILData.setText(vi.getMIL().toString());
                    else
                        txtMILData.setText(getString(R.string.bt_not_available));
                else
                    txtMILData.setText(getString(R.string.bt_not_available));

                if (vi.getVehicleEvent() != null)
                    if (!vi.getVehicleEvent().equals(""))
                        txtVehicleEvent.setText(vi.getVehicleEvent().toString());
                    else
                        txtVehicleEvent.setText(getString(R.string.bt_not_available));
                else
                    txtVehicleEvent.setText(getString(R.string.bt_not_available));


                // -1 means the ignition state is unknown, 0 means off
                if (vi.getIgnitionStatus() == -1) {
                    // An unknown state shows not available only when an OBD device is selected and
                    // hides the row otherwise, mirroring the ignition-time row.
                    if (ecm != null) {
                        lyEngineStatus.setVisibility(View.VISIBLE);
                        txtEngineStatus.setText(getString(R.string.bt_not_available));
                    } else {
                        lyEngineStatus.setVisibility(View.GONE);
                    }
                } else {
                    // Any status other than -1 and 0, for example 1 or 2, is shown as ignition on.
                    txtEngineStatus.setText(getString(vi.getIgnitionStatus() == 0 ? R.string.ignition_off : R.string.ignition_on));
                }

                txtEngineHoursSinceStart.setText(Utilities.fixPrecision(vi.getEngineHoursSinceEngineStart()) + " hrs");

                txtDistanceSinceStart.setText(Utilities.fixPrecision(vi.getDistanceSinceEngineStart()) + " mi");

                // An empty VIN shows not available; otherwise the VIN is upper-cased, so
                // mixed-case input is displayed in capitals.
                txtVINNumber.setText(vi.getVINNumber().equals("") ? getString(R.string.bt_not_available) : vi.getVINNumber().toUpperCase());

                // Bus status is shown through toString with no fallback text.
                txtBusStatus.setText(vi.getBusStatus().toString());

                txtFirmwareVersion.setText(vi.getFirmwareVersion());

                txtSerial.setText(vi.getSerial());

                // The two accumulator rows are only updated while LocationService has an instance;
                // otherwise they keep their previous text.
                if (LocationService.GetInstance() != null) {
                    // The accumulator shown follows LocationService.Settings.IgnitionStatusOn, not
                    // vi.getIgnitionStatus(). The value is divided by 1000 before
                    // SecondsFormatter, so it is treated as milliseconds. For example, 5,400,999
                    // becomes 5400 seconds, and integer division drops the remainder.
                    long accum = LocationService.Settings.IgnitionStatusOn ? LocationService.GetInstance().IgnitionAccumulators.GetAccumulatedIgnitionON() : LocationService.GetInstance().IgnitionAccumulators.GetAccumulatedIgnitionOFF();
                    txtAccumEngine.setText(DateTimeFunctions.SecondsFormatter(accum / 1000, 1));
                    txtAccumOdometer.setText(Utilities.fixPrecision(LocationService.GetInstance().IgnitionAccumulators.GetAccumulatedOdometer()) + " mi");
                }

                // The motion texts come from the Registry's getString rather than from the
                // activity's.
                Registry reg = Registry.GetInstance();
                if (vi.isMoving())
                    txtMotionDetection.setText(reg.getString(R.string.bt_motion_moving_ecm));
                else
                    txtMotionDetection.setText(reg.getString(R.string.bt_motion_stopped_ecm));


                if (vi.vinFromECM())
                    txtVINNumberOrigin.setText(getString(R.string.bt_vinnumber_origin_ecm));
                else
                    txtVINNumberOrigin.setText(getString(R.string.bt_vinnumber_origin_server));

            } else {
                txtConnectedData.setText(R.string.bt_not_available);
            }

        } catch (Exception e) {
            // Unlike loadControls, a failure here shows no toast, which matters because this
            // method runs on every matching broadcast.
            ExceptionManager.Publish(e, getClass().getSimpleName(), "refreshData", false);
        }
    }
}
