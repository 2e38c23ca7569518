/*
 * Turns text replies to "AT$APP PARAM?" queries into VehicleInfo updates through a three-step
 * query cycle. onCharacteristicChanged collects bytes in ECMService's shared buffer until "OK"
 * arrives, then ProcessBuffer asks GetCommand which query was answered and routes the reply. A 279
 * reply picks the indexes to track, a 280 reply attaches a parameter id to each, and repeated 2560
 * replies are mapped from index to id and scaled into VehicleInfo fields. currentStep, reset on
 * each socket connection change and advanced by the two setup parsers, picks what GetCommandToSend
 * asks for next.
 */
package ecm.calamp;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;

import exceptions.ExceptionManager;

import gps.LocationService;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.Utilities;

public class ECMProcessor extends CoreECMProcessor {

    /**
     * Step names map to commands in GetCommandToSend: SEARCHING_VALUES sends the 279 query,
     * SEARCHING_INDEX the 280 query and QUERYING_DATA the 2560 query, and the setup parsers move
     * through them in that order.
     */
    public enum enumQueryingSteps {
        SEARCHING_INDEX,
        SEARCHING_VALUES,
        QUERYING_DATA
    }

    private String currentCommand;
    /**
     * Null until onSocketConnectionChange runs; while null, the switch in GetCommandToSend throws,
     * the exception is published and an empty command is returned.
     */
    private enumQueryingSteps currentStep;
    /**
     * Set by getVehicleInfo, then read and cleared in ProcessBuffer's finally block, so listeners
     * get at most one onVehicleInfoChanged per processed reply.
     */
    private boolean vehicleHasChange = false;

    /**
     * Maps a device parameter index to the id that getVehicleInfo switches on; GetInitialParams
     * adds keys with a placeholder id of 0 and GetECUParams fills in the real ids. Example:
     * "279,5,19" adds 5→0, then "280,5,3" makes it 5→3.
     */
    public HashMap<Integer,Integer> initialParams = new HashMap<>();

    /**
     * A reply can arrive split over several notifications, so chunks are appended to the shared
     * buffer and nothing is processed until the accumulated text contains "OK" anywhere.
     */
    @Override
    public void onCharacteristicChanged(String characteristicUUID, byte[] data) {
        try {

            ECMService service = ECMService.GetInstance();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (service.buffer == null) {
                service.buffer = new byte[0];
            }else{
                stream.write(service.buffer);
            }

            stream.write(data);
            service.buffer = stream.toByteArray();
            String bufferPointer = new String(service.buffer);
            if (bufferPointer.contains("OK")) {

                // The bytes are copied and the shared buffer cleared before processing, so the
                // next notification starts a new reply even if ProcessBuffer fails. Example:
                // chunks "AT$APP PARAM? 279,*\r\n279,5,19\r\n" and "OK\r\n" are processed together
                // when the second arrives.
                byte[] bufferClog = service.buffer.clone();
                service.buffer = null;

                service.WriteLog("onCharacteristicChanged", new String(bufferClog), enumECMLogType.RAW_DATA);

                ProcessBuffer(bufferClog);
            }
        } catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCharacteristicChanged", false); }
    }

    /**
     * A new connection restarts the cycle with the 279 query and drops index mappings learned
     * earlier.
     */
    @Override
    public void onSocketConnectionChange(int status) {
        try {
            currentStep = enumQueryingSteps.SEARCHING_VALUES;
            initialParams.clear();
        } catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "onSocketConnectionChange", false); }
    }

    @Override
    public byte[] GetCommandToSend() {
        String command = "";
        try {
            switch (currentStep) {
                case SEARCHING_VALUES:
                    // Obtiene una lista de parametros del dispositivo que serviran como referencia para identificar indices posteriormente.
                    command = "AT$APP PARAM? 279,*\r\n";
                    break;
                case SEARCHING_INDEX:
                    // Obtiene una lista de valores de parametros en el mismo orden devuelto por el comando anterior.
                    command = "AT$APP PARAM? 280,*\r\n";
                    break;
                case QUERYING_DATA:
                    // Obtiene los valores de las variables deseadas, este grupo debe ser consultado constantemente desde el dispositivo.
                    command = "AT$APP PARAM? 2560,*\r\n";
                    break;
            }

        } catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetCommandToSend", false); }
        return command.getBytes();
    }

    /**
     * Returns true only when a 2560 data reply was handled without an exception; setup replies,
     * the VIN reply and failures return false.
     */
    @Override
    public boolean ProcessBuffer(byte[] data) {
        boolean sendECUStatus = false;
        try {
            int command = GetCommand(new String(data));

            // Line breaks and runs of spaces collapse to single spaces so parsers can split tokens
            // on " ", e.g. "279,5,19\r\n279,6,20" becomes "279,5,19 279,6,20".
            String formattedData = new String(data).replace("\n"," ").replace("\r", " ").replaceAll(" +", " ");


            switch(command){
                case 10000:
                    parseVIN(formattedData);
                    break;

                case 279:
                    GetInitialParams(formattedData);
                    break;
                case 280:
                    GetECUParams(formattedData);
                    break;
                case 2560:
                    HashMap<Integer, String> obtainedData = parseResult(formattedData);
                    VehicleInfo vehicleInfo = getVehicleInfo(obtainedData);
                    ECMService.currentVehicleInfo = vehicleInfo;

                    // After every data reply the "ativ" line is written to the device; a later
                    // buffer that holds "ativ" but no recognised query echo is sent to parseVIN.
                    ECMService.GetInstance().outputs.write("ativ\r\n".getBytes());


                    sendECUStatus = true;
                    break;

            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ProcessBuffer", false);
            return false;
        }finally {
            // Runs on both the success and exception paths, so a change flagged before a failure
            // is still announced and the flag is reset for the next reply.
            if (vehicleHasChange) {
                ECMService.GetInstance().onVehicleInfoChanged();
            }
            vehicleHasChange = false;
        }
        return sendECUStatus;
    }

    /**
     * Gets the raw text, not the collapsed one, so the regex needs single spaces in the echoed
     * query; the third space-separated token decides, e.g. "AT$APP PARAM? 2560,*" gives 2560.
     * Unmatched text containing "ativ" in any case gives 10000, anything else 0, which
     * ProcessBuffer ignores.
     */
    public int GetCommand(String formattedData) {

       int result =  0;
       try {

           Pattern r = Pattern.compile("AT\\$APP PARAM\\? \\d*,[\\* \\d]");
           Matcher m = r.matcher(formattedData);
           String canBusEvent = "";

           if (!formattedData.equals("")) {
               if (m.find()) {
                   canBusEvent = m.group(0);
               }
           }

           if(canBusEvent.length() > 0){
               String[] values = canBusEvent.split(" ");
               if(values[2].contains("279,")){
                   result = 279;
               }else if(values[2].contains("280,")){
                   result = 280;

               }else if(values[2].contains("2560,")){
                   result = 2560;
               } else {
                   result = 0;
               }
           }else{
               result = 0;
           }

           if(result == 0 && formattedData.toLowerCase().contains("ativ")){
               result = 10000;
           }

       }catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetCommand", false); }
       return result;
    }

    /**
     * Builds id → raw value from tokens shaped "2560,index,value", dropping indexes not tracked in
     * initialParams. Example: with {5→3}, "2560,5,120000" gives {3→"120000"}; if two indexes share
     * an id, the later token wins.
     */
    public HashMap<Integer,String> parseResult (String formattedData){
        HashMap<Integer,String> result = new HashMap<>();
        try {
            String[] measures = formattedData.split(" ");
            for (int i = 0; i < measures.length; i++) {
                String measure = measures[i];
                String[] paramResults = measures[i].split(",");
                if(measure.matches("2560,\\d+,\\d+") && paramResults.length >= 3){
                    int idParam = Utilities.tryParseInt(paramResults[1]);
                    String value = paramResults[2];
                    if(initialParams.containsKey(idParam)){
                        result.put(initialParams.get(idParam),value);
                    }
                }
            }
        }catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "parseResult", false); }
        return result;
    }

    /**
     * Stores the text after the first colon of the first token containing "vin:" in any case, e.g.
     * "VIN:1ABC" gives "1ABC"; listeners are notified even when no such token exists.
     */
    public void parseVIN(String formattedData){
        VehicleInfo vInfo = ECMService.currentVehicleInfo;
        String[] result = formattedData.split(" ");
        for (int i = 0; i < result.length; i++) {
            if(result[i].toLowerCase().contains("vin:")){
                vInfo.setECMVINNumber(result[i].split(":")[1]);
                break;
            }
        }

        ECMService.GetInstance().onVehicleInfoChanged();

    }

    /**
     * Updates ECMService.currentVehicleInfo in place and returns that same object. Each known id
     * scales its raw text before the setter: id 1 "8000" gives 800.0, id 2 "5000" gives 50.0, id 9
     * "12600" gives 12.6, and id 7 "1600" becomes 100.0 before the Celsius-to-Fahrenheit
     * conversion. Other ids are skipped.
     */
    private VehicleInfo getVehicleInfo(HashMap<Integer,String> obtainedData){
        VehicleInfo vInfo = ECMService.currentVehicleInfo;
        try {

            for (Integer key : obtainedData.keySet()) {
                switch (key) {
                    case 0:
                        vehicleHasChange = true;
                        vInfo.setSpeed(Utilities.convertCentimetreSecondToMPH(Utilities.tryParseDouble(obtainedData.get(key))));
                        break;
                    case 1:
                        vehicleHasChange = true;
                        vInfo.setRpm(Utilities.tryParseDouble(obtainedData.get(key)) * 0.1);
                        break;
                    case 2:
                        vehicleHasChange = true;
                        vInfo.setThrottlePosition(Utilities.tryParseDouble(obtainedData.get(key)) * 0.01);
                        break;
                    case 3:
                        vehicleHasChange = true;
                        vInfo.setOdometer(Utilities.convertMetersToMiles(Utilities.tryParseDouble(obtainedData.get(key))));
                        break;
                    case 4:
                        vehicleHasChange = true;
                        vInfo.setFuelLevel(Utilities.tryParseDouble(obtainedData.get(key)) * 0.01);
                        break;
                    case 7:
                        vehicleHasChange = true;
                        vInfo.setEngineCoolantTemp(Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(obtainedData.get(key)) / 16));
                        break;
                    case 9:
                        vehicleHasChange = true;
                        vInfo.setBatteryVolts(Utilities.tryParseDouble(obtainedData.get(key))/1000);
                        break;
                    case 11:
                        vehicleHasChange = true;
                        vInfo.setDerivedOdometer(Utilities.convertMetersToMiles(Utilities.tryParseDouble(obtainedData.get(key))));
                        break;
                    case 13:
                        vehicleHasChange = true;
                        vInfo.setFuelUsed(Utilities.convertLitersToGallons(Utilities.tryParseDouble(obtainedData.get(key)) / 1000.00));
                        break;

                    case 14:
                        vehicleHasChange = true;
                        // Only a raw value of 2 stores 1; any other number stores 0.
                        vInfo.setIgnitionStatus(Utilities.tryParseInt(obtainedData.get(key)) == 2 ? 1 : 0);
                        break;
                    case 37:
                        vehicleHasChange = true;
                        vInfo.setEngineHours(Utilities.tryParseInt(obtainedData.get(key)));
                        break;
                }
            }

            // A non-negative GPS odometer flags a change even when no known id arrived, so
            // listeners are notified after such replies too.
            if(LocationService.GetInstance().odometerGPS >= 0.00){
                vehicleHasChange = true;
            }


        }catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "getVehicleInfo", false);
        }
        return vInfo;
    }

    /**
     * Tracks the second field of each three-number token whose third field is exactly "19"; other
     * tokens, including the echoed "279,*", are skipped and a failing token is ignored. The map is
     * cleared first, so each 279 reply replaces the tracked set, and the step always moves to
     * SEARCHING_INDEX.
     */
    private void GetInitialParams(String formattedData) {
        try {
            String[] paramResult = formattedData.split(" ");
            initialParams.clear();
            for (int i = 0; i < paramResult.length; i++) {
                String param = paramResult[i];
                String[] paramSplitted = paramResult[i].split(",");

                try {
                    if (param.matches("\\d+,\\d+,\\d+")) {
                        if (paramSplitted[2].equals("19")) {
                            int paramIndex = Utilities.tryParseInt(paramSplitted[1]);
                            initialParams.put(paramIndex, 0);
                        }
                    }
                } catch (Exception ex) {
                }
            }
            currentStep = enumQueryingSteps.SEARCHING_INDEX;
        }catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetInitialParams", false); }
    }

    /**
     * For each three-number token the second field is the index and the third the id, but only
     * already tracked indexes are updated, so "280,5,3" sets 5→3 only if 5 is tracked. The step
     * then moves to QUERYING_DATA, so every later poll sends the 2560 query.
     */
    private void GetECUParams(String formattedData) {
        try {
            String[] paramResult = formattedData.split(" ");
            for (int i = 0; i < paramResult.length; i++) {
                String param = paramResult[i];
                String[] paramSplitted = paramResult[i].split(",");

                try {
                    if (param.matches("\\d+,\\d+,\\d+")) {
                        int paramIndex = Utilities.tryParseInt(paramSplitted[1]);
                        int paramID = Utilities.tryParseInt(paramSplitted[2]);

                        if(initialParams.containsKey(paramIndex)){
                            initialParams.put(paramIndex, paramID);
                        }
                    }
                } catch (Exception ex) {
                }
            }
            currentStep = enumQueryingSteps.QUERYING_DATA;
        }catch (Exception ex) { ExceptionManager.Publish(ex, getClass().getSimpleName(), "GetECUParams", false); }
    }
}
