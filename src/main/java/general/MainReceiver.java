/*
 * Receives broadcasts of two kinds and routes each one to a shared service singleton. Intents
 * whose extras carry a "Type" key are timer callbacks. They are dispatched by that string to the
 * sync agent, location service, serial port service or ECM service, each only if its GetInstance()
 * returned non-null. Every other intent is handled by its action (connectivity, power, boot,
 * location providers, time changes) and then re-announced on eventsBroacast with an "Action"
 * extra, plus "Connected" when the sync agent's connection state flipped. Any exception is
 * published with the action and type read so far, and is not rethrown.
 */
package general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import android_serialport_api.SerialPortService;

import ecm.ECMService;

import exceptions.ExceptionManager;

import gps.LocationService;
import gps.enumGPSEvent;

import log.LogPublisher;

import mitavik.hardware.MitavikHardware;

import synchronization.SyncAgent;
import synchronization.beSyncInfo;

public class MainReceiver extends BroadcastReceiver {

    /**
     * Action of the internal broadcast sent at the end of the action path; listeners read "Action"
     * and, when present, "Connected" from it.
     */
    public static String eventsBroacast = "tso.mainreceiver.generatedevent";

    public MainReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = "";
        // Both start empty so the catch block can report whichever of them was reached before a
        // failure.
        String type = "";

        try {

            // The Type key decides the path. An intent that has extras but no Type, such as a wifi
            // state broadcast carrying networkInfo, falls through to the action path.
            if (intent.getExtras() != null && !intent.getExtras().isEmpty() && intent.getExtras().containsKey("Type")) {

                type = intent.getExtras().getString("Type");

                if (type.equals("SYNC_TIMER")) {
                    SyncAgent thisAgent = SyncAgent.GetInstance();
                    if (thisAgent != null)
                        thisAgent.SyncNowInThread();
                } else if (type.equals("SYNCUDP_TIMER")) {
                    SyncAgent thisAgent = SyncAgent.GetInstance();
                    if (thisAgent != null)
                        thisAgent.SyncUDPInThread();
                } else if (type.equals("SYNCBINARIES_TIMER")) {
                    SyncAgent thisAgent = SyncAgent.GetInstance();
                    if (thisAgent != null)
                        thisAgent.SyncBinariesInThread();
                } else if (type.equals("SYNC_STOPSERVICE")) {
                    SyncAgent thisAgent = SyncAgent.GetInstance();
                    if (thisAgent != null) {
                        // Bundle.getBoolean gives false when SleepMode is absent, so a stop
                        // request without that extra is passed as not sleeping.
                        boolean SleepMode = intent.getExtras().getBoolean("SleepMode");
                        thisAgent.StopService(0, SleepMode);
                    }
                } else if (type.equals("GPS_WAKEUP")) {
                    Registry registry = Registry.GetInstance();
                    // Unlike the other branches, the registry is used here without a null check; a
                    // null would throw and be published by the catch below.
                    registry.StartGPSService();
                } else if (type.equals("IDLING")) {
                    LocationService LService = LocationService.GetInstance();
                    if (LService != null)
                        LService.CheckIdling();
                } else if (type.equals("TRAVELSTOP")) {
                    LocationService LService = LocationService.GetInstance();
                    if (LService != null)
                        LService.CheckTravelStop();
                } else if (type.equals("HEARTBEAT")) {
                    LocationService LService = LocationService.GetInstance();
                    if (LService != null)
                        LService.CheckPeriodic();
                } else if (type.equals("GPS_TIMEOUT")) {
                    LocationService LService = LocationService.GetInstance();
                    if (LService != null)
                        LService.stopGPS();
                } else if (type.equals("POIs_MONITORING")) {
                    LocationService LService = LocationService.GetInstance();
                    if (LService != null)
                        LService.CheckPOIs();
                } else if (type.equals("SERIAL_COMMAND_ACK")) {
                    // Bundle.getString gives null when SerialKey is missing, and the value is
                    // passed unchanged to CheckACK.
                    String serialKey = intent.getExtras().getString("SerialKey");
                    SerialPortService thisService = SerialPortService.GetInstance();
                    if (thisService != null)
                        thisService.CheckACK(serialKey);
                } else if (type.equals("ECM_LOG_DEBUG")) {
                    ECMService thisService = ECMService.GetInstance();
                    if (thisService != null)
                        thisService.EndLogDebug();
                } else if (type.equals("ECM_COMM_RECONNECT")) {
                    ECMService thisService = ECMService.GetInstance();
                    if (thisService != null)
                        thisService.ConnectToDevice();
                } else if (type.equals("ECM_COMM_RECONNECTTIMEOUT")) {
                    ECMService thisService = ECMService.GetInstance();
                    if (thisService != null)
                        thisService.onConnectionTimeOut();
                } else if (type.equals("ECM_PROTOCOL_WRITECOMMAND")) {
                    ECMService thisService = ECMService.GetInstance();
                    if (thisService != null)
                        thisService.WriteCommand();
                } else if (type.equals("ECM_CHECK_IGNITION")) {
                    ECMService thisService = ECMService.GetInstance();
                    // This reaches through readerInfo into ECMProcessor, so both must be set on
                    // the running service; otherwise the call throws and is published below.
                    if (thisService != null)
                        thisService.readerInfo.ECMProcessor.setIgnitionCheck();
                }


            } else {
                // The rebroadcast intent is built before the branches, so every action, matched or
                // not, is re-announced at the end.
                action = intent.getAction();

                Intent sendIntent = new Intent(eventsBroacast);
                sendIntent.putExtra("Action", action);

                if (action.equals("android.net.wifi.STATE_CHANGE") || action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                    if (action.equals("android.net.wifi.STATE_CHANGE")) {
                        // Only the wifi state action mirrors networkInfo into the registry as
                        // WiFiEnabled; CONNECTIVITY_CHANGE skips this and only re-checks the sync
                        // agent.
                        NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
                        Registry registry = Registry.GetInstance();
                        registry.SetAttribute("WiFiEnabled", netInfo.isConnected());
                    }

                    SyncAgent thisAgente = SyncAgent.GetInstance();

                    if (thisAgente != null) {
                        // The cached flag is captured before Connected() runs. Only when the fresh
                        // result differs is anything logged, flagged or changed, so repeated
                        // events without a state change add no "Connected" extra. The field is
                        // read again after the call to choose the branch.
                        boolean isConnected = thisAgente.isConnected;
                        if (thisAgente.Connected() != isConnected) {

                            if (thisAgente.isConnected) {
                                LogPublisher.Publish("Connection has been detected (MainReceiver)");

                                // Sync is restarted only if it was started or paused, so a stopped
                                // sync stays stopped when the network returns.
                                if (thisAgente.SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED || thisAgente.SYNCSTATUS == beSyncInfo.enumSyncStatus.PAUSED) {
                                    thisAgente.StartService(false);
                                }

                                sendIntent.putExtra("Connected", true);
                            } else {
                                LogPublisher.Publish("Device has been disconnected (Registry)");
                                sendIntent.putExtra("Connected", false);
                                thisAgente.PauseService();
                            }
                        }
                    }
                } else if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                    LocationService LService = LocationService.GetInstance();
                    if (LService != null) {
                        // On the one manufacturer checked here, power events are read as ignition:
                        // input 0 equal to 1 means ignition on, and any other value means off.
                        // Other devices treat external power as battery charging.
                        if (Build.MANUFACTURER.equals("Mitavik")) {
                            boolean ingnition = MitavikHardware.getInstance().GetInputState(0) == 1;
                            LService.onIgnitionChanged(ingnition);
                        } else {
                            Registry.GetInstance().SetAttribute("IsCharging", true);
                            LService.onBatteryChanged(true);
                        }
                    }
                } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                    LocationService LService = LocationService.GetInstance();
                    if (LService != null) {
                        // IsCharging is cleared before the manufacturer check, so it is reset on
                        // every device, while on connect it is set only on other manufacturers.
                        Registry.GetInstance().SetAttribute("IsCharging", false);
                        if (Build.MANUFACTURER.equals("Mitavik")) {
                            boolean ingnition = MitavikHardware.getInstance().GetInputState(0) == 1;
                            LService.onIgnitionChanged(ingnition);
                        } else {
                            LService.onBatteryChanged(false);
                        }
                    }
                } else if ((action.equals("android.intent.action.BOOT_COMPLETED")) || (action.equals("android.intent.action.QUICKBOOT_POWERON")) || (action.equals("com.htc.intent.action.QUICKBOOT_POWERON"))) {
                    Registry registry = Registry.GetInstance();
                    if (registry != null) {
                        LogPublisher.Publish("Action received: " + action);
                        // The boot event is stored on LocationService before InitializeApp runs,
                        // so it is already in place during initialization.
                        LocationService.Temp_GpsEvent = enumGPSEvent.BOOT_COMPLETED;
                        registry.InitializeApp(registry.getApplicationContext());

                        // An activity is launched only if the core app config asks for it.
                        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a
                        // non-activity context.
                        if (registry.coreAppInfo != null && registry.coreAppInfo.StartOnBoot()) {
                            Intent dialogIntent = new Intent();
                            String packageName = registry.getApplicationContext().getPackageName();
                            dialogIntent.setClassName(packageName, registry.coreAppInfo.GetStartOnBootClass());
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            registry.startActivity(dialogIntent);
                        }
                    }
                } else if (action.equals("android.location.PROVIDERS_CHANGED")) {
                    LocationService LService = LocationService.GetInstance();
                    if (LService != null) {
                        Registry registry = Registry.GetInstance();
                        // When providers are on and tracking is enabled, GPS_PROV_ENABLED is
                        // announced only if tracking was not already running, and then the GPS
                        // service is started. When providers are off, only a running tracker is
                        // affected: it announces GPS_PROV_DISABLED and stops GPS and the
                        // accelerometer.
                        if (LocationService.IsGPSAvailabled()) {
                            if (LocationService.Settings.TrackingOn) {
                                if (!LService.TRACKING_RUNNING)
                                    LService.GenerateEvent(enumGPSEvent.GPS_PROV_ENABLED, LService.CurrentPOI);

                                registry.StartGPSService();
                                // When the config requires location service on,
                                // ValidateLocationService runs on both the enable and the disable
                                // side, so the new state is checked against that rule.
                                if (registry.coreAppInfo != null && registry.coreAppInfo.LocationServiceMustBeOn()) {
                                    LService.ValidateLocationService();
                                }
                            }
                        } else {
                            if (LService.TRACKING_RUNNING) {
                                LService.GenerateEvent(enumGPSEvent.GPS_PROV_DISABLED, LService.CurrentPOI);
                                LService.stopGPS();
                                LService.stopAccelerometer();

                                if (registry.coreAppInfo != null && registry.coreAppInfo.LocationServiceMustBeOn()) {
                                    LService.ValidateLocationService();
                                }
                            }
                        }
                    }
                } else if (action.equals("android.intent.action.TIME_SET") ||
                        action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                    // Settings.Global needs API 17, so older devices ignore time changes here.
                    // getInt without a default throws if AUTO_TIME is missing, and the outer catch
                    // publishes that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Only a manually set clock (AUTO_TIME equal to 0) triggers the date-time
                        // check; automatic network time is left alone.
                        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) == 0) {
                            LocationService LService = LocationService.GetInstance();
                            if (LService != null) {
                                LService.CheckDateTime();
                            }
                        }
                    }
                }
                // Sent for every action-path intent, including actions no branch matched.
                Registry.GetInstance().sendBroadcast(sendIntent);
            }

        } catch (Exception e) {
            // Publishing instead of rethrowing keeps an exception from escaping onReceive, where
            // it would bring down the app process.
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onReceive, action: " + action + ", type: " + type);
        }
    }
}
