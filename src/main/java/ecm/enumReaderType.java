/*
 * Maps each reader type to an integer id and to per-reader settings: a fully qualified processor
 * class name, a connection type, two write-command wait times, motion and stop thresholds,
 * start-up command strings and a map of enabled display fields. fromInteger turns an integer id
 * back into a constant, whose methods can then be queried. Each setting is a switch on this, so a
 * new constant gets the empty or default result of every switch it is not added to. Only
 * GetEnabledFields uses shared state, reading the application context through the Registry
 * singleton.
 */
package ecm;

import android.content.Context;

import general.Registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tracking.solutions.framework.R;

/**
 * Ids run 0 to 8 in declaration order and are all distinct, which lets fromInteger return the
 * first match without ambiguity. UNDEFINED (0) doubles as the fallback for unknown ids and gets
 * empty, zero or all-disabled results from most methods below.
 */
public enum enumReaderType {
    UNDEFINED (0),
    SINOCASTEL (1),
    GENX6 (2),
    SOLLARIA_BLE (3),
    WVA_DIGI (4),
    CALAMP (5),
    SOLLARIA_WIFI(6),
    BLUE_LINK(7),
    CARISTA(8);

    /**
     * Set once by the constructor from the literal next to each constant. It is the value
     * fromInteger compares against, so changing a constant's number changes which stored ids map
     * to it.
     */
    public int readerID = 0;

    enumReaderType(int ID) {
        this.readerID = ID;
    }

    /**
     * Returns the same number as the public readerID field.
     */
    public int getReaderID(){return this.readerID;}

    /**
     * Converts a numeric id back to its constant, for example 5 gives CALAMP. Any id with no
     * matching constant, such as 9 or -1, gives UNDEFINED instead of null or an exception, so
     * callers always get a usable constant.
     */
    public static enumReaderType fromInteger(int readerID) {

        enumReaderType[] values = values();
        // Linear scan over all nine constants; values() returns a fresh array on each call.
        for(int i=0;i<values.length;i++)
        {
            if(values[i].readerID == readerID)
                return values[i];
        }
        // Reached only when no constant carries the requested id.
        return  UNDEFINED;
    }

    /**
     * Returns the dotted, fully qualified class name of the processor for this reader, for example
     * CALAMP gives "ecm.calamp.ECMProcessor". WVA_DIGI's class sits in the digi package rather
     * than under ecm. UNDEFINED has no case and returns the empty string, so callers should check
     * for "" before using the name.
     */
    public String ProcessorClass(){
        String processorName = "";

        // No default branch: any constant without a case keeps the empty initial value.
        switch(this){
            case SINOCASTEL:
                processorName = "ecm.sinocastel.ECMProcessor";
                break;
            case GENX6:
                processorName = "ecm.genx6.ECMProcessor";
                break;
            case SOLLARIA_BLE:
                processorName = "ecm.sollaria_ble.ECMProcessor";
                break;
            case SOLLARIA_WIFI:
                processorName = "ecm.sollaria_wifi.ECMProcessor";
                break;
            case WVA_DIGI:
                processorName = "digi.ECMProcessor";
                break;
            case CALAMP:
                processorName = "ecm.calamp.ECMProcessor";
                break;
            case BLUE_LINK:
                processorName = "ecm.bluelink.ECMProcessor";
                break;
            case CARISTA:
                processorName = "ecm.carista.ECMProcessor";
                break;
        }
        return processorName;
    }

    /**
     * Chooses the transport for each reader: SINOCASTEL, GENX6, SOLLARIA_BLE and BLUE_LINK use
     * BLUETOOTH_LE; CALAMP and CARISTA use BLUETOOTH_SOCKETS; SOLLARIA_WIFI uses WIFI; WVA_DIGI
     * uses WIFI_DIRECT.
     */
    public enumConnectionType GetConnectionType(){

        // Left unchanged for UNDEFINED, which has no case, so it maps to the connection type's own
        // UNDEFINED.
        enumConnectionType connectionType = enumConnectionType.UNDEFINED;
        switch(this){
            case SINOCASTEL:
                connectionType = enumConnectionType.BLUETOOTH_LE;
                break;
            case GENX6:
                connectionType = enumConnectionType.BLUETOOTH_LE;
                break;
            case SOLLARIA_BLE:
                connectionType = enumConnectionType.BLUETOOTH_LE;
                break;
            case SOLLARIA_WIFI:
                connectionType = enumConnectionType.WIFI;
                break;
            case WVA_DIGI:
                connectionType = enumConnectionType.WIFI_DIRECT;
                break;
            case CALAMP:
                connectionType = enumConnectionType.BLUETOOTH_SOCKETS;
                break;
            case BLUE_LINK:
                connectionType = enumConnectionType.BLUETOOTH_LE;
                break;
            case CARISTA:
                connectionType = enumConnectionType.BLUETOOTH_SOCKETS;
                break;
        }
        return connectionType;
    }

    /**
     * Returns the wait in milliseconds tied to writing a command for this reader. Values range
     * from 0 (both Sollaria variants) up to 25000 (GENX6); for example CALAMP gives 10000.
     */
    public int GetWriteCommandTimerMs(){
        // Every path through the switch below reassigns this, including the default, so the
        // initial 3000 is never returned.
        int waitTime = 3000;

        switch(this){
            case SINOCASTEL:
                waitTime = 3000;
                break;
            case GENX6:
                waitTime = 25000;
                break;
            // Both Sollaria variants, BLE and WIFI, return 0, the same as UNDEFINED.
            case SOLLARIA_BLE:
                waitTime = 0;
                break;
            case SOLLARIA_WIFI:
                waitTime = 0;
                break;
            case WVA_DIGI:
                waitTime = 2000;
                break;
            case CALAMP:
                waitTime = 10000;
                break;
            case BLUE_LINK:
                waitTime = 3000;
                break;
            case CARISTA:
                waitTime = 6000;
                break;
            // Only UNDEFINED reaches this branch, since every other constant has its own case.
            default:
                waitTime = 0;
                break;
        }

        return waitTime;
    }

    /**
     * Alternative wait in milliseconds. It returns the same values as GetWriteCommandTimerMs for
     * every constant except CARISTA, which gets 2000 here instead of 6000.
     */
    public int GetAltWriteCommandTimerMs(){
        switch(this){
            case SINOCASTEL:
                return 3000;
            case GENX6:
                return 25000;
            case SOLLARIA_BLE:
                return 0;
            case SOLLARIA_WIFI:
                return 0;
            case WVA_DIGI:
                return 2000;
            case CALAMP:
                return 10000;
            case BLUE_LINK:
                return 3000;
            // The one value that differs from GetWriteCommandTimerMs.
            case CARISTA:
                return 2000;
        }

        // Reached only by UNDEFINED, matching the default of GetWriteCommandTimerMs.
        return 0;
    }

    /**
     * The switch has only a default branch, so every constant returns 5000. A per-reader value can
     * be added as a case above the default without touching callers.
     */
    public int GetMaxMotionTime() {
        switch(this){
            default:return 5000;
        }
    }

    /**
     * Same pattern as GetMaxMotionTime: every constant currently returns 3000.
     */
    public int GetMinStopTime() {
        switch(this){
            default:return 3000;
        }
    }

    /**
     * Builds a new mutable list on each call, so callers may change it freely. Only GENX6 (four
     * commands) and SINOCASTEL (three commands) produce entries, kept in the order added. Every
     * other constant, including UNDEFINED, gets an empty list, never null.
     */
    public List<String> GetCommonCommands(){
        List<String> commands = new ArrayList<>();

        switch(this){
            // The four GENX6 commands are plain text lines that share the "AT!GXAPP DIAG" prefix.
            case GENX6:
                commands.add("AT!GXAPP DIAG CAN");
                commands.add("AT!GXAPP DIAG HOS");
                commands.add("AT!GXAPP DIAG STATE");
                commands.add("AT!GXAPP DIAG HARDWARE");
                break;
            // The three SINOCASTEL commands start with "@@" and end with "*"; the strings are sent
            // as written, with nothing computed.
            case SINOCASTEL:
                commands.add("@@0,QI,18,A01,A02,A03,A04,A05,A06,A07,A08,A09,A10,A11,A12,A13,A14,A15,A16,A17,A18,*");
                commands.add("@@0,PIDT,*");
                commands.add("@@0,PID,0,*");
                break;
            // These readers have explicit cases only to break out; they add nothing, exactly as
            // UNDEFINED does by falling through.
            case SOLLARIA_BLE:
            case SOLLARIA_WIFI:
                break;
            case WVA_DIGI:
                break;
            case CALAMP:
                break;
            case BLUE_LINK:
                break;
            case CARISTA:
                break;
        }
        return commands;
    }

    /**
     * Returns which display fields are shown for this reader, keyed by localized resource string
     * and valued true for enabled. All known fields are first put as true, then the switch
     * overwrites only the ones this reader lacks with false. Every field key is therefore always
     * present, and get() never returns null for any of them. Because keys come from getString,
     * they follow the current locale, so lookups must also use context.getString with the same
     * resource id.
     */
    public HashMap<String,Boolean> GetEnabledFields(){
        HashMap<String,Boolean> valuesList = new HashMap<>();
        // Needs the application context from the Registry singleton, so it must be set up before
        // this method is called.
        Context context = Registry.GetInstance().getApplicationContext();

        // Baseline: each of the 39 known fields is enabled. The per-reader switch below only ever
        // disables, never adds keys.
        valuesList.put(context.getString(R.string.bt_connection_status),true);
        valuesList.put(context.getString(R.string.bt_last_connection_status_change),true);
        valuesList.put(context.getString(R.string.bt_last_read),true);
        valuesList.put(context.getString(R.string.bt_vinnumber),true);
        valuesList.put(context.getString(R.string.bt_odometer),true);
        valuesList.put(context.getString(R.string.bt_derived_odometer),true);
        valuesList.put(context.getString(R.string.bt_gps_odometer),true);
        valuesList.put(context.getString(R.string.bt_engine_hours),true);
        valuesList.put(context.getString(R.string.bt_fuel_consumption),true);
        valuesList.put(context.getString(R.string.bt_fuel_type),true);
        valuesList.put(context.getString(R.string.bt_engine_capacity),true);
        valuesList.put(context.getString(R.string.bt_ignition_at),true);
        valuesList.put(context.getString(R.string.bt_fuel_system_status),true);
        valuesList.put(context.getString(R.string.bt_calculated_engine_load),true);
        valuesList.put(context.getString(R.string.bt_engine_coolant_temp),true);
        valuesList.put(context.getString(R.string.bt_intake_map),true);
        valuesList.put(context.getString(R.string.bt_engine_rpm),true);
        valuesList.put(context.getString(R.string.bt_vehicle_speed),true);
        valuesList.put(context.getString(R.string.bt_intake_air_pressure),true);
        valuesList.put(context.getString(R.string.bt_throttle_position),true);
        valuesList.put(context.getString(R.string.bt_malfunction_indicator_lamp),true);
        valuesList.put(context.getString(R.string.bt_battery_voltage),true);
        valuesList.put(context.getString(R.string.bt_vehicle_event),true);
        valuesList.put(context.getString(R.string.bt_fuel_level),true);
        valuesList.put(context.getString(R.string.bt_engine_hours_start),true);
        valuesList.put(context.getString(R.string.bt_distance_start),true);
        valuesList.put(context.getString(R.string.bt_engine_status),true);
        valuesList.put(context.getString(R.string.bt_latitude),true);
        valuesList.put(context.getString(R.string.bt_longitude),true);
        valuesList.put(context.getString(R.string.bt_gps_speed),true);
        valuesList.put(context.getString(R.string.bt_gps_heading),true);
        valuesList.put(context.getString(R.string.bt_gps_time_fix),true);
        valuesList.put(context.getString(R.string.bt_diagnosis_protocol),true);
        valuesList.put(context.getString(R.string.bt_bus_status),true);
        valuesList.put(context.getString(R.string.bt_total_fuel_consumption),true);
        valuesList.put(context.getString(R.string.bt_motion_ecm),true);
        valuesList.put(context.getString(R.string.bt_firmware_ecm),true);
        valuesList.put(context.getString(R.string.bt_serial_ecm),true);
        valuesList.put(context.getString(R.string.bt_pidbitmap_ecm),true);

        // HashMap.put replaces the earlier true, so a field listed below ends as false. A key put
        // twice in one branch simply stays false.
        switch(this){
            // SINOCASTEL disables nine fields. For example, odometer stays true while gps_odometer
            // becomes false.
            case SINOCASTEL:
                valuesList.put(context.getString(R.string.bt_gps_odometer),false);
                valuesList.put(context.getString(R.string.bt_diagnosis_protocol),false);
                valuesList.put(context.getString(R.string.bt_distance_start),false);
                valuesList.put(context.getString(R.string.bt_engine_hours_start),false);
                valuesList.put(context.getString(R.string.bt_bus_status),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                valuesList.put(context.getString(R.string.bt_firmware_ecm),false);
                valuesList.put(context.getString(R.string.bt_serial_ecm),false);
                valuesList.put(context.getString(R.string.bt_pidbitmap_ecm),false);
                break;
            // GENX6 disables nine fields, mostly fuel and engine-load values, and keeps GPS,
            // firmware, serial and PID bitmap fields enabled.
            case GENX6:
                valuesList.put(context.getString(R.string.bt_distance_start),false);
                valuesList.put(context.getString(R.string.bt_engine_hours_start),false);
                valuesList.put(context.getString(R.string.bt_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_fuel_type),false);
                valuesList.put(context.getString(R.string.bt_engine_capacity),false);
                valuesList.put(context.getString(R.string.bt_fuel_system_status),false);
                valuesList.put(context.getString(R.string.bt_calculated_engine_load),false);
                valuesList.put(context.getString(R.string.bt_throttle_position),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                break;
            // Both Sollaria variants share this list. It disables most engine and GPS fields while
            // keeping connection status, VIN, odometer, engine hours, RPM, speed, battery voltage,
            // engine status, motion and firmware enabled.
            case SOLLARIA_BLE:
            case SOLLARIA_WIFI:
                valuesList.put(context.getString(R.string.bt_derived_odometer),false);
                valuesList.put(context.getString(R.string.bt_gps_odometer),false);
                valuesList.put(context.getString(R.string.bt_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_fuel_type),false);
                valuesList.put(context.getString(R.string.bt_engine_capacity),false);
                valuesList.put(context.getString(R.string.bt_fuel_system_status),false);
                valuesList.put(context.getString(R.string.bt_calculated_engine_load),false);
                valuesList.put(context.getString(R.string.bt_engine_coolant_temp),false);
                valuesList.put(context.getString(R.string.bt_intake_map),false);
                valuesList.put(context.getString(R.string.bt_intake_air_pressure),false);
                valuesList.put(context.getString(R.string.bt_throttle_position),false);
                valuesList.put(context.getString(R.string.bt_malfunction_indicator_lamp),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                valuesList.put(context.getString(R.string.bt_fuel_level),false);
                valuesList.put(context.getString(R.string.bt_engine_hours_start),false);
                valuesList.put(context.getString(R.string.bt_distance_start),false);
                valuesList.put(context.getString(R.string.bt_latitude),false);
                valuesList.put(context.getString(R.string.bt_longitude),false);
                valuesList.put(context.getString(R.string.bt_gps_speed),false);
                valuesList.put(context.getString(R.string.bt_gps_heading),false);
                valuesList.put(context.getString(R.string.bt_gps_time_fix),false);
                valuesList.put(context.getString(R.string.bt_diagnosis_protocol),false);
                valuesList.put(context.getString(R.string.bt_bus_status),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                valuesList.put(context.getString(R.string.bt_total_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_serial_ecm),false);
                valuesList.put(context.getString(R.string.bt_pidbitmap_ecm),false);
                break;
            // WVA_DIGI disables 18 fields and keeps engine coolant temperature, intake MAP,
            // throttle position, GPS position and total fuel consumption enabled.
            case WVA_DIGI:
                valuesList.put(context.getString(R.string.bt_bus_status),false);
                valuesList.put(context.getString(R.string.bt_derived_odometer),false);
                valuesList.put(context.getString(R.string.bt_gps_odometer),false);
                valuesList.put(context.getString(R.string.bt_distance_start),false);
                valuesList.put(context.getString(R.string.bt_engine_hours_start),false);
                valuesList.put(context.getString(R.string.bt_fuel_level),false);
                valuesList.put(context.getString(R.string.bt_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_engine_capacity),false);
                valuesList.put(context.getString(R.string.bt_fuel_system_status),false);
                valuesList.put(context.getString(R.string.bt_fuel_type),false);
                valuesList.put(context.getString(R.string.bt_calculated_engine_load),false);
                valuesList.put(context.getString(R.string.bt_intake_air_pressure),false);
                valuesList.put(context.getString(R.string.bt_malfunction_indicator_lamp),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                valuesList.put(context.getString(R.string.bt_diagnosis_protocol),false);
                valuesList.put(context.getString(R.string.bt_firmware_ecm),false);
                valuesList.put(context.getString(R.string.bt_serial_ecm),false);
                valuesList.put(context.getString(R.string.bt_pidbitmap_ecm),false);
                break;
            // CALAMP disables 18 fields. Unlike WVA_DIGI, it keeps fuel consumption and fuel level
            // enabled but disables total fuel consumption and intake MAP.
            case CALAMP:
                valuesList.put(context.getString(R.string.bt_bus_status),false);
                valuesList.put(context.getString(R.string.bt_derived_odometer),false);
                valuesList.put(context.getString(R.string.bt_gps_odometer),false);
                valuesList.put(context.getString(R.string.bt_distance_start),false);
                valuesList.put(context.getString(R.string.bt_engine_hours_start),false);
                valuesList.put(context.getString(R.string.bt_total_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_engine_capacity),false);
                valuesList.put(context.getString(R.string.bt_fuel_type),false);
                valuesList.put(context.getString(R.string.bt_fuel_system_status),false);
                valuesList.put(context.getString(R.string.bt_calculated_engine_load),false);
                valuesList.put(context.getString(R.string.bt_intake_map),false);
                valuesList.put(context.getString(R.string.bt_intake_air_pressure),false);
                valuesList.put(context.getString(R.string.bt_diagnosis_protocol),false);
                valuesList.put(context.getString(R.string.bt_malfunction_indicator_lamp),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                valuesList.put(context.getString(R.string.bt_firmware_ecm),false);
                valuesList.put(context.getString(R.string.bt_serial_ecm),false);
                valuesList.put(context.getString(R.string.bt_pidbitmap_ecm),false);
                break;
            // BLUE_LINK disables 17 fields and keeps total fuel consumption, fuel level, firmware
            // and the GPS fields enabled.
            case BLUE_LINK:
                valuesList.put(context.getString(R.string.bt_bus_status),false);
                valuesList.put(context.getString(R.string.bt_derived_odometer),false);
                valuesList.put(context.getString(R.string.bt_gps_odometer),false);
                valuesList.put(context.getString(R.string.bt_distance_start),false);
                valuesList.put(context.getString(R.string.bt_engine_hours_start),false);
                valuesList.put(context.getString(R.string.bt_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_fuel_system_status),false);
                valuesList.put(context.getString(R.string.bt_intake_map),false);
                valuesList.put(context.getString(R.string.bt_intake_air_pressure),false);
                valuesList.put(context.getString(R.string.bt_throttle_position),false);
                valuesList.put(context.getString(R.string.bt_diagnosis_protocol),false);
                valuesList.put(context.getString(R.string.bt_malfunction_indicator_lamp),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                valuesList.put(context.getString(R.string.bt_fuel_type),false);
                valuesList.put(context.getString(R.string.bt_engine_capacity),false);
                valuesList.put(context.getString(R.string.bt_serial_ecm),false);
                valuesList.put(context.getString(R.string.bt_pidbitmap_ecm),false);
                break;
            // CARISTA is the only reader that disables odometer, engine hours and engine status.
            // It also turns off all GPS fields, leaving mainly live engine values such as RPM,
            // speed, coolant temperature, load and throttle enabled.
            case CARISTA:
                valuesList.put(context.getString(R.string.bt_odometer),false);
                valuesList.put(context.getString(R.string.bt_derived_odometer),false);
                valuesList.put(context.getString(R.string.bt_bus_status),false);
                valuesList.put(context.getString(R.string.bt_engine_hours),false);
                valuesList.put(context.getString(R.string.bt_derived_odometer),false);
                valuesList.put(context.getString(R.string.bt_gps_odometer),false);
                valuesList.put(context.getString(R.string.bt_distance_start),false);
                valuesList.put(context.getString(R.string.bt_engine_hours_start),false);
                valuesList.put(context.getString(R.string.bt_total_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_engine_capacity),false);
                valuesList.put(context.getString(R.string.bt_fuel_type),false);
                valuesList.put(context.getString(R.string.bt_fuel_system_status),false);
                valuesList.put(context.getString(R.string.bt_engine_status),false);
                valuesList.put(context.getString(R.string.bt_latitude),false);
                valuesList.put(context.getString(R.string.bt_longitude),false);
                valuesList.put(context.getString(R.string.bt_gps_speed),false);
                valuesList.put(context.getString(R.string.bt_gps_heading),false);
                valuesList.put(context.getString(R.string.bt_gps_time_fix),false);
                valuesList.put(context.getString(R.string.bt_bus_status),false);
                valuesList.put(context.getString(R.string.bt_total_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_fuel_level),false);
                valuesList.put(context.getString(R.string.bt_firmware_ecm),false);
                valuesList.put(context.getString(R.string.bt_serial_ecm),false);
                valuesList.put(context.getString(R.string.bt_pidbitmap_ecm),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                valuesList.put(context.getString(R.string.bt_malfunction_indicator_lamp),false);
                break;
            // Only UNDEFINED reaches here. It disables 25 fields, including the connection-status
            // and last-read entries that every real reader keeps. That leaves 14 enabled, such as
            // VIN, odometer, engine hours, RPM, vehicle speed, battery voltage and the GPS speed,
            // heading and time fix.
            default:
                valuesList.put(context.getString(R.string.bt_connection_status),false);
                valuesList.put(context.getString(R.string.bt_last_connection_status_change),false);
                valuesList.put(context.getString(R.string.bt_last_read),false);
                valuesList.put(context.getString(R.string.bt_bus_status),false);
                valuesList.put(context.getString(R.string.bt_fuel_type),false);
                valuesList.put(context.getString(R.string.bt_engine_capacity),false);
                valuesList.put(context.getString(R.string.bt_fuel_system_status),false);
                valuesList.put(context.getString(R.string.bt_calculated_engine_load),false);
                valuesList.put(context.getString(R.string.bt_engine_coolant_temp),false);
                valuesList.put(context.getString(R.string.bt_intake_map),false);
                valuesList.put(context.getString(R.string.bt_intake_air_pressure),false);
                valuesList.put(context.getString(R.string.bt_throttle_position),false);
                valuesList.put(context.getString(R.string.bt_malfunction_indicator_lamp),false);
                valuesList.put(context.getString(R.string.bt_vehicle_event),false);
                valuesList.put(context.getString(R.string.bt_fuel_level),false);
                valuesList.put(context.getString(R.string.bt_engine_hours_start),false);
                valuesList.put(context.getString(R.string.bt_distance_start),false);
                valuesList.put(context.getString(R.string.bt_latitude),false);
                valuesList.put(context.getString(R.string.bt_longitude),false);
                valuesList.put(context.getString(R.string.bt_diagnosis_protocol),false);
                valuesList.put(context.getString(R.string.bt_total_fuel_consumption),false);
                valuesList.put(context.getString(R.string.bt_motion_ecm),false);
                valuesList.put(context.getString(R.string.bt_firmware_ecm),false);
                valuesList.put(context.getString(R.string.bt_serial_ecm),false);
                valuesList.put(context.getString(R.string.bt_pidbitmap_ecm),false);
                break;
        }
        // The map is built fresh on each call, so a caller's changes do not affect later calls.
        return valuesList;
    }

}
