/*
 * Parses a comma-separated text line from the device into the shared current vehicle info. It
 * raises a change notification when any tracked value was updated. The line's leading data: tag,
 * in any case, is removed, and fields are read by position: ignition, VIN, RPM, speed and odometer
 * in km, engine hours, and battery volts. Indices 5 and 7 are not read.
 */
package ecm.sollaria_wifi;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.VehicleInfo;

import exceptions.ExceptionManager;

import gps.LocationService;

import utilities.Utilities;

public class ECMProcessor extends CoreECMProcessor {

    /**
     * Set during parsing and read and reset in ProcessBuffer's finally, so it never carries over
     * between buffers.
     */
    private boolean vehicleHasChange;

    public ECMProcessor(){
        vehicleHasChange = false;
    }

    @Override
    public boolean ProcessBuffer(byte[] buffer) {
        try {
            // The bytes are decoded with the platform default charset. parseResult changes the
            // shared object in place and then returns it.
            ECMService.currentVehicleInfo = parseResult(new String(buffer));
            return  true;
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ProcessBuffer",false);
            return false;
        }
        finally {
            // Runs even when parsing throws partway. Fields already set stay updated and are still
            // announced if any of them set the flag.
            if(vehicleHasChange)
                ECMService.GetInstance().onVehicleInfoChanged();

            vehicleHasChange = false;
        }
    }
    private VehicleInfo parseResult(String str) {// 1=ignition, 2=VIN Number,3=RPM, 4= speed, 5=odometer, 6 = fuel level,7= engine hours,8= coolant temp,9=battery volts
        VehicleInfo vehicleInfo = ECMService.currentVehicleInfo;
        // Only the first "data:" prefix is removed, in any letter case. A line with fewer than
        // nine fields throws an index error, which ProcessBuffer reports as false.
        String data = str.replaceFirst("(?i)data:","").trim();
        String[] vectData = data.split(",");
        vehicleInfo.setIgnitionStatus(Utilities.tryParseInt(vectData[0]));
        vehicleInfo.setECMVINNumber(vectData[1]);
        // A parsed value of -1 is stored as 0 and does not count as a change.
        double value = Utilities.tryParseDouble(vectData[2]);if(value==-1) vehicleInfo.setRpm(0.0);
        else {vehicleInfo.setRpm(value);vehicleHasChange = true;}
        // Speed is given in km; ×1000 turns it into meters before the miles conversion, so 50
        // becomes 50000 meters.
        value = Utilities.tryParseDouble(vectData[3]);if(value==-1) vehicleInfo.setSpeed(0.0);
        else {vehicleInfo.setSpeed(Utilities.convertMetersToMiles(value * 1000));vehicleHasChange = true;} // km to miles
        value = Utilities.tryParseDouble(vectData[4]);if(value==-1)vehicleInfo.setOdometer(0.0);
        else {vehicleInfo.setOdometer(Utilities.convertMetersToMiles(value * 1000) );vehicleHasChange = true;}//km to miles
        value = Utilities.tryParseDouble(vectData[6]);if(value==-1)vehicleInfo.setEngineHours(0.0);
        else {vehicleInfo.setEngineHours(value);vehicleHasChange = true;}
        // Battery voltage is stored but never sets the change flag on its own.
        value = Utilities.tryParseDouble(vectData[8]);if(value==-1)vehicleInfo.setBatteryVolts(0.0);
        else vehicleInfo.setBatteryVolts(value);
        // A GPS odometer of zero or more forces a change notification even when no ECM field was
        // updated.
        if(LocationService.GetInstance().odometerGPS >= 0){vehicleHasChange = true;}
        return vehicleInfo;
    }

}
