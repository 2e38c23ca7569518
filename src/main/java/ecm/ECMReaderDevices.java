/*
 * Lists the OBD readers saved in the "OBD_DEVICES" device setting as a JSON array and lets the
 * user add, select, rename, configure, unselect or delete them. Every change follows the same
 * cycle: read the setting, parse its JSON, edit the matching entry by "DeviceID", save it back,
 * then call LoadDevices and setMenu to redraw the list and options menu. Selecting a different
 * reader also restarts the shared ECMService singleton after a short delay. The screen depends on
 * that service, so it closes at once when no instance exists. A connectivity broadcast from the
 * service triggers a list refresh so each row's connected colour stays current.
 */
package ecm;

import adapters.JSONAdapter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ecm.sinocastel.ECMConfig;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

import utilities.Utilities;

/**
 * Screen for managing saved OBD readers, using the ActivityBase helpers SetTitle and ShowToast.
 */
public class ECMReaderDevices extends ActivityBase {

    private Menu menu;
    private TextView lblGoAddNew;
    private Button btnAddNew;
    private ListView listView;
    private LinearLayout lyEmpty;
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * child screen returned, and only ACTIVITY_ADD_BLUETOOTH has its result data read.
     */
    private int ACTIVITY_ADD_BLUETOOTH = 1;
    private int ACTIVITY_CONFIG_DEVICE = 2;
    private int ACTIVITY_VEHICLE_INFO = 3;
    private int ACTIVITY_CONSOLE = 4;
    /**
     * Each row is a JSONObject taken straight from the stored array, so rows expose the same keys
     * the setting holds: DeviceID, Name, DeviceAlias, DeviceType, DeviceTypeID, Type, IsSelected
     * and DeviceConfigStatus.
     */
    private JSONAdapter adapter;
    /**
     * Screen-level warning, not part of a row; row binding in the adapter shows or hides it.
     */
    private TextView txtWarningConfig;
    private int ACTIVITY_UPDATE = 5;
    /**
     * Main-thread handler used to delay the service restart after a selection change.
     */
    private Handler startServiceHandler = new Handler();
    /**
     * Set from the "Provisioning" intent extra; when true it grants the add and delete actions
     * even without the matching ECMCONNECTIVITY permissions.
     */
    private boolean Provisioning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try{

            // Every row bind and menu action calls ECMService.GetInstance(), so the screen cannot
            // work without it; finishing before setContentView avoids building the layout at all.
            if (ECMService.GetInstance() == null){

                finish();
                ShowToast(getString(R.string.bt_ecm_services_stopped),ToastType.Warning);
                return;
            }

            setContentView(R.layout.activity_obd_connectivity_settings);
            SetTitle(getString(R.string.obd_connectivity_settings),R.mipmap.icon_back_option,true, true);
            LoadControls();
            // Reset on entry; selectDevice and deleteDevice set it back to true once the stored
            // device list has been changed.
            Registry.GetInstance().SetAttribute("PreferenceChanged", false);

        }
        catch (Exception ex){

            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }

    }

    private void LoadControls(){

        try{


            Bundle extras = getIntent().getExtras();

            if (extras != null) {

                // Keeps the default false when the extra is missing, so an intent without extras
                // behaves like normal use.
                Provisioning    = (extras.containsKey("Provisioning")) ? extras.getBoolean("Provisioning") : Provisioning;
            }

            btnAddNew = (Button)findViewById(R.id.btnAddNew);
            btnAddNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the button and the empty-state label open the add screen with the same
                    // request code, so onActivityResult handles them the same way.
                    startActivityForResult(new Intent(ECMReaderDevices.this, ECMReaderAddDevice.class), ACTIVITY_ADD_BLUETOOTH);
                }
            });

            lyEmpty         = (LinearLayout) findViewById(R.id.lyEmpty);
            lblGoAddNew     = (TextView)findViewById(R.id.lblGoAddNew);
            lblGoAddNew.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(ECMReaderDevices.this, ECMReaderAddDevice.class), ACTIVITY_ADD_BLUETOOTH);
                }
            });

            // The anonymous subclass overrides row binding; it runs for each visible row every
            // time the list redraws, including after each LoadDevices call.
            adapter = new JSONAdapter(this, R.layout.row_list_compose, new JSONArray()){
                @Override
                protected void LoadItemView(View view, JSONObject item, int position) {

                    try{
                        super.LoadItemView(view, item, position);

                        TextView txtTitle           = (TextView)view.findViewById(R.id.txtTitle);
                        TextView txtSubTitle        = (TextView)view.findViewById(R.id.txtSubtitle);
                        ImageView imgIcon           = (ImageView) view.findViewById(R.id.imgIcon);
                        ImageView imgIconSelect     = (ImageView) view.findViewById(R.id.imgIconSel);
                        Button btnConfigure         = (Button) view.findViewById(R.id.btnConfigure);

                        btnConfigure.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag holds the row position set below, so the click handler
                                // can find its item even after the view is reused for another row.
                                int itemPos = Utilities.tryParseInt(v.getTag().toString());
                                JSONObject obj = adapter.getItem(itemPos);
                                selectDevice(obj);
                                // The device is stored as selected first, so openConfig can read a
                                // DeviceTypeID for it from the registry.
                                openConfig();
                            }
                        });

                        String sDeviceID = item.getString("DeviceID");
                        btnConfigure.setTag(position);
                        ECMService oService = ECMService.GetInstance();

                        boolean IsConnected = false;

                        // A row counts as connected only when the service's current reader ID
                        // matches this row's ID, ignoring case, and the vehicle status is UP. For
                        // example, a stored ID "ab:cd" matches a reader ID "AB:CD".
                        if(oService.readerInfo.DeviceID != null){

                            if (oService.readerInfo.DeviceID.toLowerCase().equals(sDeviceID.toLowerCase()))
                                IsConnected = ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP;
                        }

                        // The alias is optional. An empty alias, including one cleared through
                        // changeAlias, makes the title fall back to the stored "Name".
                        String sDeviceAlias = "";
                        if( item.has("DeviceAlias") ){

                            sDeviceAlias = item.getString("DeviceAlias");
                        }

                        String sDeviceName = item.getString("Name");
                        if( !sDeviceAlias.equals("") ){

                            txtTitle.setText(sDeviceAlias);
                        }
                        else{
                            txtTitle.setText(sDeviceName);
                        }
                        // The subtitle has the form "<DeviceType> - <DEVICEID>", with the ID
                        // always upper-cased.
                        txtSubTitle.setText(item.getString("DeviceType") + " - " + sDeviceID.toUpperCase());

                        // Type 1, 2 and 3 pick the Bluetooth, Wi-Fi and Wi-Fi Direct icons; any
                        // other value leaves the icon untouched.
                        switch (item.getInt("Type")){

                            case 1:

                                imgIcon.setImageDrawable(Utilities.GetDrawable(ECMReaderDevices.this,R.mipmap.icon_circle_bluetooth));
                                break;

                            case 2:
                                imgIcon.setImageDrawable(Utilities.GetDrawable(ECMReaderDevices.this,R.mipmap.icon_circle_wifi));
                                break;

                            case 3:
                                imgIcon.setImageDrawable(Utilities.GetDrawable(ECMReaderDevices.this,R.mipmap.icon_circle_wifi_direct));
                                break;

                            default:
                                break;
                        }

                        // Only the row whose IsSelected is 1 gets the check mark. The configure
                        // button is shown only on that row, and only for reader type IDs 1, 2, 5
                        // and 7.
                        if(item.getInt("IsSelected") == 1){

                            imgIconSelect.setImageDrawable(Utilities.GetDrawable(ECMReaderDevices.this,R.mipmap.icon_row_select));

                            int iReaderType = item.getInt("DeviceTypeID");

                            switch (iReaderType){

                                case 1:
                                case 2:
                                case 5:
                                case 7:
                                    btnConfigure.setVisibility(View.VISIBLE);
                                    break;

                                default:
                                    break;
                            }
                        }
                        else{
                            imgIconSelect.setImageDrawable(null);
                        }

                        if(IsConnected){
                            txtTitle.setTextColor(Color.GREEN);
                        }
                        else{
                            txtTitle.setTextColor(Color.BLACK);
                        }

                        // A true DeviceConfigStatus shows the screen warning and styles the button
                        // as "configure". False or a missing key hides the warning and styles the
                        // button as "edit".
                        if(item.has("DeviceConfigStatus")){

                            boolean ConfigStatus = item.getBoolean("DeviceConfigStatus");

                            if(ConfigStatus){

                                txtWarningConfig.setVisibility(View.VISIBLE);
                                btnConfigure.setTextColor(Color.WHITE);
                                btnConfigure.setBackgroundResource(R.drawable.button_last_fm);
                                btnConfigure.setText(getString(R.string.ecm_configure));
                            }
                            else{

                                btnConfigure.setTextColor(Color.BLACK);
                                txtWarningConfig.setVisibility(View.GONE);
                                btnConfigure.setBackgroundResource(R.drawable.button_github);
                                btnConfigure.setText(getString(R.string.ecm_edit));
                            }
                        }
                        else{

                            btnConfigure.setTextColor(Color.BLACK);
                            txtWarningConfig.setVisibility(View.GONE);
                            btnConfigure.setBackgroundResource(R.drawable.button_github);
                            btnConfigure.setText(getString(R.string.ecm_edit));
                        }
                    }
                    catch (Exception ex){

                        ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadItemView");

                    }

                }
            };

            // A plain tap asks to select the tapped device; the int overload confirms first when
            // another device is already selected.
            listView = (ListView) findViewById(R.id.lstDevices);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    selectDevice(position);
                }
            });

            // Long-press delete is wired only when the user holds the "D" permission on
            // ECMCONNECTIVITY or the screen runs in provisioning mode; otherwise long presses do
            // nothing.
            if ((Registry.GetInstance().HasPermissions("ECMCONNECTIVITY", "D")) || (Provisioning)){

                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view ,final int position, long id)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ECMReaderDevices.this);
                        builder.setTitle(getString(R.string.delete_device_title));
                        builder.setIcon(android.R.drawable.ic_dialog_alert);

                        // The confirm button removes the device at the long-pressed position,
                        // captured as a final variable when the dialog was built.
                        builder.setPositiveButton(getString(R.string.neutral_button_popup), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                deleteDevice(position);
                            }
                        });

                        builder.setNegativeButton(getString(R.string.negative_button_popup), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                        return true;
                    }
                });
            }

            listView.setAdapter(adapter);

            // Found before LoadDevices runs, so row binding, which toggles this view, does not
            // meet a null reference.
            txtWarningConfig = (TextView)findViewById(R.id.txtWarningConfig);

            LoadDevices();
        }
        catch (Exception ex){

            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
        }

    }

    /**
     * Re-reads the stored list from scratch on every call, and every change path finishes with it.
     * A missing setting, an empty array or a parse failure all show the empty layout and hide the
     * list and add button.
     */
    private void LoadDevices(){

        try{

            daSettings oDA                  = new daSettings();
            beSetting oSetting              = oDA.GetDeviceSetting("OBD_DEVICES");

            if(oSetting != null){

                JSONArray jDevices = new JSONArray(oSetting.Value);
                int iDevicesCount  = jDevices.length();

                if(iDevicesCount > 0){

                    // Replaces the adapter data with the freshly parsed array;
                    // notifyDataSetChanged makes the rows rebind.
                    adapter.SetData(jDevices);
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    btnAddNew.setVisibility(View.VISIBLE);
                    lyEmpty.setVisibility(View.GONE);
                }
                else{

                    listView.setVisibility(View.GONE);
                    btnAddNew.setVisibility(View.GONE);
                    lyEmpty.setVisibility(View.VISIBLE);
                }
            }
            else{

                listView.setVisibility(View.GONE);
                btnAddNew.setVisibility(View.GONE);
                lyEmpty.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){

            // On a parse or read error the screen still falls back to the empty state; the adapter
            // keeps whatever data it held before.
            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"LoadDevices");
            listView.setVisibility(View.GONE);
            btnAddNew.setVisibility(View.GONE);
            lyEmpty.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles a tap on a row. With no device selected in the registry it selects at once. If the
     * tapped ID differs from the selected one it asks for confirmation first. Tapping the device
     * that is already selected does nothing.
     */
    private void selectDevice(int position){

        try{

            final JSONObject oSelectedDevice = (JSONObject)adapter.getItem(position);
            JSONObject oDeviceSelectedOnRegistry = Registry.GetInstance().GetOBDSelectedDevice();

            if(oDeviceSelectedOnRegistry == null){

                selectDevice(oSelectedDevice);
            }
            else{

                // Compares the DeviceID values with equals, so the match is exact and
                // case-sensitive, unlike the connected check in row binding.
                if(!(oSelectedDevice.get("DeviceID").equals(oDeviceSelectedOnRegistry.get("DeviceID")))){

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.ecm_select_device));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    builder.setPositiveButton(getString(R.string.neutral_button_popup), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            selectDevice(oSelectedDevice);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.negative_button_popup), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            //No actions
                        }
                    });

                    builder.show();
                }
            }

        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"selectDevice");
        }
    }

    /**
     * Marks one device as selected in the stored list, then restarts the service only when that
     * device was not already the selected one.
     */
    private void selectDevice(JSONObject oSelectedDevice){

        try{

            // Stays true unless the stored list shows this same device already selected. For
            // example, with A selected, choosing B leaves it true (restart), while choosing A
            // again sets it false (no save, no restart, just a refresh).
            boolean bServiceStopped = true;

            // Update selected field on Settings.
            daSettings oDA                  = new daSettings();
            beSetting oSetting              = oDA.GetDeviceSetting("OBD_DEVICES");
            JSONArray jDevices;

            if(oSetting != null && oSetting.Value.length() > 0){

                jDevices = new JSONArray(oSetting.Value);

                for (int i = 0; i < jDevices.length(); i++) {

                    JSONObject jDevice = jDevices.getJSONObject(i);

                    if(jDevice.getInt("IsSelected") == 1 && jDevice.getString("DeviceID").equals(oSelectedDevice.getString("DeviceID"))){
                        bServiceStopped = false;
                    }

                    // Rewrites every entry, so after the loop exactly the entries with this
                    // DeviceID carry IsSelected 1 and all others carry 0.
                    if(jDevice.getString("DeviceID").equals(oSelectedDevice.getString("DeviceID"))){
                        jDevices.getJSONObject(i).put("IsSelected",1);
                    }
                    else{
                        jDevices.getJSONObject(i).put("IsSelected",0);
                    }
                }

                // Only the in-memory setting is updated here; it is written to storage below, and
                // only when a restart follows.
                oSetting.Value = jDevices.toString();
            }

            // If device is diferent to last deviceID connected, then clean vehicle info.
            if (bServiceStopped){

                String sDeviceID = oSelectedDevice.getString("DeviceID");

                // A reader different from the last one connected clears the saved VIN and odometer
                // and engine-hour values in shared preferences and replaces the current vehicle
                // info. Reselecting the last connected reader keeps that data.
                if(!sDeviceID.equals(ECMService.GetInstance().lastECMIDConnected)){
                    ECMService.GetInstance().lastECMIDConnected = sDeviceID;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                    editor.putString("VINNumber", "");
                    editor.putFloat("ECMOdometer", 0);
                    editor.putFloat("ECMDerivedOdometer", 0);
                    editor.putFloat("ECMGpsOdometer", 0);
                    editor.putFloat("ECMEngineHours", 0);
                    editor.apply();
                    ECMService.currentVehicleInfo = new VehicleInfo();
                }
            }

            // Start service..
            if(bServiceStopped){

                // Save changes on Settings.
                oDA.SaveDeviceSetting(oSetting);

                // Warm up engine..
                ECMService.GetInstance().ecmMalfunctionDiagnosisUtil.ecmWarmUp = true;

                // Restart service..
                ECMService.GetInstance().StopService();
                // The service is stopped first and started again 1500 ms later. After the start,
                // the motion thresholds are taken from the new reader's type: the move minimum
                // time comes from its max motion time and the stop minimum time from its min stop
                // time.
                startServiceHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ECMService.GetInstance().StartService();
                        // Runs after StartService so readerInfo describes the newly selected
                        // reader when its type is read.
                        ECMService.GetInstance().motionSettings.MoveMinTime = ECMService.GetInstance().readerInfo.ReaderType.GetMaxMotionTime();
                        ECMService.GetInstance().motionSettings.StopMinTime = ECMService.GetInstance().readerInfo.ReaderType.GetMinStopTime();
                    }

                }, 1500);
            }

            // Refresh list of devices.
            LoadDevices();
            Registry.GetInstance().SetAttribute("PreferenceChanged", true);
            // Rebuilds the options menu because which items appear depends on whether a device is
            // selected and on its type.
            setMenu();

        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"selectDevice");
        }
    }

    /**
     * Deletes the stored entry with the same DeviceID as the row at the given position; when the
     * deleted device was the selected one, the service is stopped too.
     */
    private void deleteDevice(int position){

        try{
            JSONObject oSelectedDevice = (JSONObject) adapter.getItem(position);

            // Remove device from Settings.
            daSettings oDA                  = new daSettings();
            beSetting oSetting              = oDA.GetDeviceSetting("OBD_DEVICES");
            JSONArray jDevices;

            // With no stored setting or an empty value nothing is removed, but the list and menu
            // are still refreshed.
            if(oSetting != null && oSetting.Value.length() > 0){

                jDevices = new JSONArray(oSetting.Value);

                for (int i = 0; i < jDevices.length(); i++) {

                    JSONObject jDevice = jDevices.getJSONObject(i);

                    if(jDevice.getString("DeviceID").equals(oSelectedDevice.getString("DeviceID"))){

                        // Removal and save happen inside the loop; the break right after keeps the
                        // loop from going on with shifted indexes, so only the first match is
                        // removed.
                        jDevices.remove(i);
                        oSetting.Value = jDevices.toString();
                        oDA.SaveDeviceSetting(oSetting);

                        // jDevice still refers to the removed entry, so its IsSelected value tells
                        // whether the active reader was deleted.
                        if(jDevice.getInt("IsSelected") == 1){
                            ECMService.GetInstance().StopService();
                        }
                        break;
                    }
                }
            }

            // Refresh list of devices.
            LoadDevices();
            setMenu();
            Registry.GetInstance().SetAttribute("PreferenceChanged", true);
        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"selectDevice");
        }
    }

    /**
     * Clears the selection on every stored device, saves the list and stops the service, so no
     * reader stays active.
     */
    private void unselectDevice(){

        try{

            // UnSelect
            daSettings oDA                  = new daSettings();
            beSetting oSetting              = oDA.GetDeviceSetting("OBD_DEVICES");
            JSONArray jDevices;

            if(oSetting != null && oSetting.Value.length() > 0){

                jDevices = new JSONArray(oSetting.Value);

                for (int i = 0; i < jDevices.length(); i++) {

                    jDevices.getJSONObject(i);
                    // Sets IsSelected to 0 on every entry whatever its previous value, so after
                    // saving no row shows the check mark or the configure button.
                    jDevices.getJSONObject(i).put("IsSelected",0);

                }


                oSetting.Value = jDevices.toString();
                oDA.SaveDeviceSetting(oSetting);

                // Stop service, reader disconnected.
                ECMService.GetInstance().StopService();
            }

            LoadDevices();
            setMenu();

        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"unselectDevice");
        }
    }

    /**
     * Keeps the menu reference so setMenu can rebuild it later, after selections and deletions,
     * without waiting for the framework to call this again.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu){

        this.menu = menu;
        setMenu();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * setMenu adds every item with ID 0, so items are told apart only by comparing their titles
     * with the same string resources used to build them. Renaming a string keeps both sides in
     * step, but two items sharing a title would both match the first branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        try{

            if(item.getTitle().equals(getString(R.string.obd_new_bluetooth_device))){
                Intent intentBluetooth = new Intent(ECMReaderDevices.this, ECMReaderAddDevice.class);
                startActivityForResult(intentBluetooth, ACTIVITY_ADD_BLUETOOTH);
            }
            else if(item.getTitle().equals(getString(R.string.reconnect_device))){
                // Unlike a selection change, reconnect stops and starts the service straight away,
                // with no delay and no change to the motion thresholds.
                ECMService.GetInstance().StopService();
                ECMService.GetInstance().StartService();
            }
            else if(item.getTitle().equals(getString(R.string.open_ecm_console))){
                Intent intentECM_Console = new Intent(ECMReaderDevices.this, ECMReaderConsole.class);
                startActivityForResult(intentECM_Console, ACTIVITY_CONSOLE);
            }
            else if(item.getTitle().equals(getString(R.string.ecm_start_service))){
                ECMService.GetInstance().StartService();
            }
            else if(item.getTitle().equals(getString(R.string.ecm_stop_service))){
                ECMService.GetInstance().StopService();
            }
            else if(item.getTitle().equals(getString(R.string.ecm_console_uncheck))){
                unselectDevice();
            }
            else if(item.getTitle().equals(getString(R.string.ecm_console_vehicle_info_view))){
                Intent intentVehicleInfoView = new Intent(ECMReaderDevices.this, VehicleInfoView.class);
                startActivityForResult(intentVehicleInfoView, ACTIVITY_VEHICLE_INFO);
            }
            else if(item.getTitle().equals(getString(R.string.bt_service_config))){
                openConfig();
            }
            else if (item.getTitle().equals(getString(R.string.pref_ecm_dtc_codes_title))){

                startActivity(new Intent(ECMReaderDevices.this, DTCViewer.class));
            }
            else if (item.getTitle().equals(getString(R.string.ecm_change_alias_menu))){

                changeAlias();
            }
            else if (item.getTitle().equals(getString(R.string.ecm_update))){

                Intent intentFirmware = new Intent(ECMReaderDevices.this, ECMUpdater.class);
                startActivityForResult(intentFirmware,ACTIVITY_UPDATE);
            }

            // The home check is separate from the title chain, so the back arrow in the title bar
            // closes the screen.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"onOptionsItemSelected");
        }

        // Always reports the item as handled, including unknown items and items whose handler
        // threw.
        return true;
    }

    /**
     * Renames the device currently selected in the registry; nothing happens when none is
     * selected.
     */
    private void changeAlias(){

        try{

            final JSONObject oSelectedDevice = ((JSONObject)Registry.GetInstance().GetOBDSelectedDevice());

            if(oSelectedDevice != null){

                AlertDialog.Builder alert = new AlertDialog.Builder(ECMReaderDevices.this);
                alert.setTitle(getString(R.string.ecm_setup_title));

                LinearLayout linear = new LinearLayout(getApplicationContext());
                linear.setOrientation(LinearLayout.VERTICAL);

                final EditText txtAlias = new EditText(ECMReaderDevices.this);
                txtAlias.setHint(getString(R.string.ecm_alias_title));

                // Pre-fills the field with the current alias, or with an empty string when the
                // entry has no "DeviceAlias" key.
                String sAlias = (oSelectedDevice.has("DeviceAlias")) ? oSelectedDevice.getString("DeviceAlias") : "" ;
                txtAlias.setText(sAlias);
                // LengthFilter caps input at 30 characters; longer typed or pasted text is cut to
                // that length.
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(30);
                txtAlias.setFilters(FilterArray);
                linear.addView(txtAlias);
                alert.setView(linear);

                // On OK, the alias is written into the stored entry with the selected DeviceID and
                // the list is redrawn. Saving an empty alias makes the row title show "Name"
                // again.
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String sAlias = txtAlias.getText().toString();

                        try{

                            daSettings oDA                  = new daSettings();
                            beSetting oSetting              = oDA.GetDeviceSetting("OBD_DEVICES");

                            JSONArray jDevices              = new JSONArray(oSetting.Value);

                            for (int i = 0; i < jDevices.length(); i++) {

                                JSONObject jDevice = jDevices.getJSONObject(i);

                                if(jDevice.getString("DeviceID").equals(oSelectedDevice.getString("DeviceID"))){

                                    jDevices.getJSONObject(i).put("DeviceAlias",sAlias);
                                    break;
                                }
                            }

                            oSetting.Value = jDevices.toString();
                            oDA.SaveDeviceSetting(oSetting);
                            LoadDevices();
                        }
                        catch (Exception ex){

                            // Errors here are only printed and not sent through ExceptionManager,
                            // and the dialog still closes.
                            ex.printStackTrace();
                        }

                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alert.show();
            }

        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"changeAlias",false);
        }

    }

    /**
     * Opens the configuration screen that matches the selected reader's DeviceTypeID. Four types
     * have one: SINOCASTEL, BLUE_LINK, GENX6 and CALAMP, each with its own ECMConfig class in its
     * own package. Any other type opens nothing. With no selected device, getInt on null throws
     * and the error is published.
     */
    private void openConfig(){

        try{

            int iReaderType = ((JSONObject)Registry.GetInstance().GetOBDSelectedDevice()).getInt("DeviceTypeID");

            if(iReaderType == enumReaderType.SINOCASTEL.getReaderID()){

                Intent intentConfig = new Intent(ECMReaderDevices.this, ECMConfig.class);
                // All four branches use ACTIVITY_CONFIG_DEVICE, so returning from any config
                // screen just refreshes the list.
                startActivityForResult(intentConfig,ACTIVITY_CONFIG_DEVICE);
            }
            else if(iReaderType == enumReaderType.BLUE_LINK.getReaderID()){

                Intent intentConfig = new Intent(ECMReaderDevices.this, ecm.bluelink.ECMConfig.class);
                startActivityForResult(intentConfig,ACTIVITY_CONFIG_DEVICE);
            }
            else if(iReaderType == enumReaderType.GENX6.getReaderID()){

                Intent intentConfig = new Intent(ECMReaderDevices.this, ecm.genx6.ECMConfig.class);
                startActivityForResult(intentConfig,ACTIVITY_CONFIG_DEVICE);
            }
            else if(iReaderType == enumReaderType.CALAMP.getReaderID()){

                Intent intentConfig = new Intent(ECMReaderDevices.this, ecm.calamp.ECMConfig.class);
                startActivityForResult(intentConfig,ACTIVITY_CONFIG_DEVICE);
            }
        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"onOptionsItemSelected");
        }
    }

    /**
     * Rebuilds the options menu from scratch. The add item is always present, enabled only with
     * the "C" permission or in provisioning mode. Device-specific items are added only while a
     * device is selected, and the vehicle info item is always added last.
     */
    private void setMenu(){

        try{

            Registry oRegistry = Registry.GetInstance();
            // Throws when called before onCreateOptionsMenu has stored the menu; the catch
            // publishes the error, and the list has already been refreshed by then.
            menu.clear();

            MenuItem item = menu.add(0, 0, 0, getString(R.string.obd_new_bluetooth_device));
            item.setEnabled(((oRegistry.HasPermissions("ECMCONNECTIVITY", "C")) || (Provisioning)));

            JSONObject oDeviceSelected = (JSONObject)oRegistry.GetOBDSelectedDevice();

            if(oDeviceSelected != null){

                if (Registry.GetInstance().HasPermissions("ECMLOGS_ENABLE")){

                    // The console item also requires the ECMLOGS_ENABLE permission.
                    menu.add(0, 0, 0, getString(R.string.open_ecm_console));
                }
                menu.add(0, 0, 0, getString(R.string.reconnect_device));
                menu.add(0, 0, 0, getString(R.string.ecm_console_uncheck));
                menu.add(0, 0, 0, getString(R.string.pref_ecm_dtc_codes_title));
                menu.add(0, 0, 0, getString(R.string.ecm_change_alias_menu));

                // The firmware update item appears only on API level 21 (LOLLIPOP) or later, and
                // only when the selected reader is an SOLLARIA_BLE device.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && oDeviceSelected.getInt("DeviceTypeID") == enumReaderType.SOLLARIA_BLE.getReaderID()) {
                    menu.add(0, 0, 0, getString(R.string.ecm_update));
                }

                // Lists the same four reader types that openConfig can handle, so the config item
                // appears only when openConfig has a screen to open.
                if(oDeviceSelected != null && ( oDeviceSelected.getInt("DeviceTypeID") == enumReaderType.SINOCASTEL.getReaderID() ||
                        oDeviceSelected.getInt("DeviceTypeID") == enumReaderType.BLUE_LINK.getReaderID() ||
                        oDeviceSelected.getInt("DeviceTypeID") == enumReaderType.GENX6.getReaderID()  ||
                        oDeviceSelected.getInt("DeviceTypeID") == enumReaderType.CALAMP.getReaderID())
                      )
                {
                    menu.add(0, 0, 0, getString(R.string.bt_service_config));
                }
            }

            menu.add(0, 0, 0, getString(R.string.ecm_console_vehicle_info_view));
        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"setMenu",false);
        }
    }

    /**
     * A successful add stores the new device, skipping duplicates by DeviceID, and selects it.
     * Every other known request code only refreshes the list.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        try{

            if(requestCode == ACTIVITY_ADD_BLUETOOTH){

                if( resultCode == RESULT_OK ) {

                    // The add screen returns the new device as a JSON string in the "result"
                    // extra; it is parsed into the same shape as the stored entries.
                    Bundle bundle = data.getExtras();
                    JSONObject oDevice = new JSONObject(bundle.getString("result"));

                    // Add device to Settings.
                    Registry oRegistry = Registry.GetInstance();
                    daSettings oDA                  = new daSettings();
                    beSetting oSetting              = oDA.GetDeviceSetting("OBD_DEVICES");

                    // The first device ever added creates the setting, with a random GUID, the
                    // fixed ID "OBD_DEVICES" and the current user's ID.
                    if(oSetting == null){
                        oSetting = new beSetting();
                        oSetting.GUID = UUID.randomUUID().toString();
                        oSetting.Value = "";
                        oSetting.SettingID = "OBD_DEVICES";
                        oSetting.UserID = oRegistry.GetAttributeAsInt("UserID");
                    }

                    JSONArray jDevices = new JSONArray();

                    // An empty Value is treated as an empty list, because new JSONArray cannot
                    // parse an empty string.
                    if(oSetting.Value.length() > 0){
                        jDevices              = new JSONArray(oSetting.Value);
                    }

                    // check if device exists.
                    String sDeviceID = oDevice.getString("DeviceID");
                    boolean bExists = false;

                    // Looks for an existing entry by exact DeviceID. For example, re-adding "X1"
                    // when "X1" is stored leaves the list at its old length, and the stored entry
                    // keeps its old fields and alias.
                    for (int i = 0; i < jDevices.length(); i++) {

                        JSONObject jDevice = jDevices.getJSONObject(i);

                        if(sDeviceID.equals(jDevice.getString("DeviceID"))){
                            bExists = true;
                            break;
                        }
                    }

                    if(!bExists){
                        jDevices.put(oDevice);
                    }

                    oSetting.Value = jDevices.toString();
                    oDA.SaveDeviceSetting(oSetting);

                    // The returned object is selected even when it was a duplicate, so re-adding a
                    // known reader makes it active and may restart the service.
                    selectDevice(oDevice);
                }

                // Runs whether the add succeeded or was cancelled.
                LoadDevices();

            }
            else if(requestCode == ACTIVITY_CONFIG_DEVICE || requestCode == ACTIVITY_VEHICLE_INFO || requestCode == ACTIVITY_CONSOLE || requestCode == ACTIVITY_UPDATE){
                LoadDevices();
            }
        }
        catch (Exception ex){

            ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"onActivityResult");
        }
    }

    /**
     * Public field so the same receiver instance is used for both registering and unregistering.
     */
    public BroadcastReceiver receiverECMEvents = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try{

                // Only connectivity events reload the list, which recolours connected rows;
                // vehicle data broadcasts are received but ignored here.
                if(intent.getAction().equals("tso.ecm.connectivityevent")){
                    LoadDevices();
                }
            }
            catch (Exception ex){
                ExceptionManager.Publish(ex,this.getClass().getSimpleName(),"onReceive");
            }

        }

    };

    /**
     * Builds the filter for the two service broadcast actions handled by receiverECMEvents.
     */
    private IntentFilter getIntentFilters(){

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tso.ecm.connectivityevent");
        intentFilter.addAction("tso.ecm.vehicledata");

        return intentFilter;
    }

    /**
     * Registered when the screen starts, so the list follows connection changes while it is
     * visible.
     */
    @Override
    public void onStart() {

        super.onStart();

        try{
            registerReceiver(receiverECMEvents, getIntentFilters());
        }
        catch (Exception ex){

            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onStart", false);
        }
    }

    /**
     * Unregisters the receiver when the screen pauses; an error here is published instead of
     * crashing.
     */
    @Override
    protected void onPause() {

        super.onPause();

        try{
            unregisterReceiver(receiverECMEvents);
        }
        catch (Exception ex){

            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onResume");
        }

    }

    /**
     * Sets each numeric reading in the shared vehicle info to 0, the VIN and MIL strings to empty,
     * and the diagnosis protocol to "00".
     */
    private void clearVehicleInfoData(){

        ECMService.currentVehicleInfo.setBatteryVolts(0);
        ECMService.currentVehicleInfo.setTotalFuel(0);
        ECMService.currentVehicleInfo.setEngineCoolantTemp(0);
        ECMService.currentVehicleInfo.setFuelLevel(0);
        ECMService.currentVehicleInfo.setAltitude(0);

        ECMService.currentVehicleInfo.setCalculatedEngineLoad(0);
        ECMService.currentVehicleInfo.setDerivedOdometer(0);
        ECMService.currentVehicleInfo.setDiagnosisProtocol("00");
        ECMService.currentVehicleInfo.setECMVINNumber("");
        ECMService.currentVehicleInfo.setOdometer(0);
        ECMService.currentVehicleInfo.setGpsOdometer(0);
        ECMService.currentVehicleInfo.setEngineHours(0);
        ECMService.currentVehicleInfo.setIgnitionAt(0);

        ECMService.currentVehicleInfo.setTotalFuel(0);
        ECMService.currentVehicleInfo.setFuelUsed(0);
        ECMService.currentVehicleInfo.setEngineCapacity(0);

        ECMService.currentVehicleInfo.setIntakeMAP(0);
        ECMService.currentVehicleInfo.setRpm(0);
        ECMService.currentVehicleInfo.setSpeed(0);
        ECMService.currentVehicleInfo.setMIL("");

        ECMService.currentVehicleInfo.setLongitudePosition(0);
        ECMService.currentVehicleInfo.setLatitudePosition(0);
        ECMService.currentVehicleInfo.setGpsHeading(0);
        ECMService.currentVehicleInfo.setGpsSpeed(0);
        ECMService.currentVehicleInfo.setGpsTimeOfFix(0);

    }
}
