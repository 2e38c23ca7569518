/*
 * Runs an OBD-II polling dialogue with an adapter that speaks AT commands, and feeds the decoded
 * readings into the shared ECMService vehicle record. Notification fragments pile up in
 * ECMService.buffer until the adapter's '>' prompt arrives. ProcessBuffer then classifies the
 * finished reply by its echoed command (GetCommand) and hands it to one parser. The parsers
 * advance currentStep through reset, VIN, protocol and data polling, and GetCommandToSend turns
 * that step and commandSequence into the next command. Any parser that sets vehicleHasChange
 * causes one onVehicleInfoChanged notification per reply.
 */
package ecm.carista;

import ecm.CoreECMProcessor;
import ecm.DTCCode;
import ecm.DTCSnapshot;
import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;
import ecm.enumProtocol;

import exceptions.ExceptionManager;

import general.DateManagement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import utilities.Utilities;

public class ECMProcessor extends CoreECMProcessor {
    /**
     * Stays null until onSocketConnectionChange runs; before that the switch in GetCommandToSend
     * throws, the error is published, and an empty command is returned.
     */
    private enumQueryingSteps currentStep;
    /**
     * Minimum gap between two "03" trouble-code requests, compared against differences of
     * DateManagement.UTCDateNowLong values.
     */
    private final long DTC_TIME_LAPSE = 7200000;
    /**
     * Number of VIN attempts that are parsed before GetVINNumber gives up and moves on to the
     * protocol query.
     */
    private final int MAX_VIN_WAITING_COUNT = 3;
    /**
     * Set by the parsers when they write to the shared VehicleInfo, and cleared again in
     * ProcessBuffer's finally block after the notification.
     */
    private boolean vehicleHasChange = false;
    /**
     * In the code shown this map is only ever cleared, on each connection change.
     */
    public HashMap<Integer, Integer> initialParams = new HashMap<>();
    /**
     * False while setup replies (reset, VIN, protocol) are handled and true once data or
     * trouble-code replies arrive; ProcessorReady exposes it.
     */
    private boolean processorReady = false;
    /**
     * Position 0..9 in the PID polling cycle. GetCommand sets it to one past the PID whose echo it
     * just saw, and GetCommandToSend reads it to choose the next PID.
     */
    private int commandSequence = 0;
    /**
     * Starts at 0, so the first data-step call always finds the gap exceeded and sends "03" first.
     */
    private long lastDTCCheck = 0;
    /**
     * Counts parsed VIN attempts; it is reset only when the attempt limit is hit.
     */
    private int vinNumberWaitingCount = 0;

    public ECMProcessor() { }
    /**
     * Joins notification fragments into the singleton's shared buffer and only acts once a
     * fragment holding '>' completes a reply. The buffer is cloned and nulled before ProcessBuffer
     * runs, so the next reply starts empty even if processing throws.
     */
    @Override
    public void onCharacteristicChanged(String uuid, byte[] value) {
        try {
            ECMService service = ECMService.GetInstance();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // With no pending fragment the buffer is set to empty and only the new value is
            // written.
            if (service.buffer == null)
                service.buffer = new byte[0];
            else
                outputStream.write(service.buffer);
            outputStream.write(value);
            service.buffer = outputStream.toByteArray();
            // The adapter ends each reply with '>', so a reply that is only partly received keeps
            // accumulating.
            if (new String(service.buffer).contains(">")) {
                byte[] output = service.buffer.clone();
                service.buffer = null;
                service.WriteLog("onCharacteristicChanged", new String(output), enumECMLogType.RAW_DATA);
                ProcessBuffer(output);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
    }
    /**
     * A connection change restarts the whole dialogue from the protocol-reset command, whatever
     * step was active.
     */
    @Override
    public void onSocketConnectionChange(int status) {
        try {
            currentStep = enumQueryingSteps.SETTING_READING;
            initialParams.clear();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onSocketConnectionChange", false);
        }
    }
    /**
     * Builds the next command from currentStep, each ending in CR LF. In the data step it cycles
     * through nine mode 01 PIDs by commandSequence. When commandSequence is 9 (after 012F) nothing
     * matches, so an empty byte array is returned.
     */
    @Override
    public byte[] GetCommandToSend() {
        String response = "";
        try {
            switch (currentStep) {
                case SETTING_READING:
                    response = "ATSP0\r\n";
                    break;
                case QUERYING_VIN_NUMBER:
                    response = "0902\r\n";
                    break;
                case QUERYING_PROTOCOL:
                    response = "AT DP\r\n";
                    break;
                case QUERYING_DATA: {
                    // Once DTC_TIME_LAPSE has passed, this call sends "03" in place of the next
                    // PID and restarts the timer; the PID cycle position is left unchanged.
                    if (DateManagement.UTCDateNowLong() - lastDTCCheck > DTC_TIME_LAPSE) {
                        response = "03\r\n";
                        lastDTCCheck = DateManagement.UTCDateNowLong();
                    } else {
                        // PID order and the value key GetPIDData stores for each: 04 engineload,
                        // 05 coolant, 0C rpm, 0D speed, 0B map, 0F intake, 11 throttle, 42 volts,
                        // then 2F.
                        if (commandSequence == 0) {
                            response = "0104\r\n";
                        } else if (commandSequence == 1) {
                            response = "0105\r\n";
                        } else if (commandSequence == 2) {
                            response = "010C\r\n";
                        } else if (commandSequence == 3) {
                            response = "010D\r\n";
                        } else if (commandSequence == 4) {
                            response = "010B\r\n";
                        } else if (commandSequence == 5) {
                            response = "010F\r\n";
                        } else if (commandSequence == 6) {
                            response = "0111\r\n";
                        } else if (commandSequence == 7) {
                            response = "0142\r\n";
                        }else if (commandSequence == 8) {
                            response = "012F\r\n";
                        }
                    }
                }
                break;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetCommandToSend", false);
        }
        // Also reached after a published exception, in which case the reply is whatever was set
        // before the failure, often empty.
        return response.getBytes();
    }

    /**
     * Routes one complete adapter reply to its parser and always returns false. The status,
     * protocol and DTC parsers get a copy with CR/LF removed and runs of spaces collapsed. The VIN
     * and PID parsers get the raw text, because they split it on line breaks.
     */
    @Override
    public boolean ProcessBuffer(byte[] bytesText) {
        try {
            ECMService service = ECMService.GetInstance();
            String text = new String(bytesText).replace("\n", "").replace("\r", "");
            text = text.replaceAll(" +", " ");
            // GetCommand has side effects (commandSequence, processorReady, a 200 ms sleep) that
            // run before any parser.
            int comando = GetCommand(new String(bytesText));
            String bufferTxt = new String(bytesText);
            switch (comando) {
                case 1:
                    GetReadingStatus(text);
                    break;
                case 2:
                    GetVINNumber(bufferTxt);
                    break;
                case 3:
                    GetProtocol(text);
                    break;
                case 4:
                    GetPIDData(bufferTxt);
                    // Within a cycle, each PID reply directly triggers the next request. After the
                    // 012F reply, commandSequence becomes 9, the counter is reset to 0 and nothing
                    // is written here.
                    if (commandSequence < 9)
                        service.outputs.write(GetCommandToSend());
                    else
                        commandSequence = 0;
                    break;
                case 5:
                    GetDTCCodes(text);
                    break;
            }
            return false;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ProcessBuffer", false);
        } finally {
            if (vehicleHasChange)
                ECMService.GetInstance().onVehicleInfoChanged();
            vehicleHasChange = false;
        }
        return false;
    }

    //Get the command sent to the scanner
    public int GetCommand(String buffer) {
        // Classifies a reply by the command echoed in it, returning 1 for reset/OK, 2 for VIN, 3
        // for protocol, 5 for trouble codes, 4 for a PID reply, and -1 otherwise. The checks run
        // in this order and use substring matching, so a reply holding "ok" anywhere counts as a
        // reset acknowledgement.
        int response = -1;
        try {
            if (buffer.toLowerCase().contains("atsp0") || buffer.toLowerCase().contains("ok")) {
                processorReady = false;
                return 1;
            } else if (buffer.toLowerCase().contains("0902")) {
                processorReady = false;
                return 2;
            }else if (buffer.toLowerCase().contains("at dp")) {
                processorReady = false;
                return 3;
            }else if (buffer.toLowerCase().substring(0, 2).equals("03")) {
                processorReady = true;
                return 5;
            }else if (buffer.toLowerCase().contains("0104")) {
                processorReady = true;
                commandSequence = 1;
                response = 4;
            } else if (buffer.toLowerCase().contains("0105")) {
                processorReady = true;
                commandSequence = 2;
                response = 4;
            } else if (buffer.toLowerCase().contains("010c")) {
                processorReady = true;
                commandSequence = 3;
                response = 4;
            } else if (buffer.toLowerCase().contains("010d")) {
                processorReady = true;
                commandSequence = 4;
                response = 4;
            } else if (buffer.toLowerCase().contains("010b")) {
                processorReady = true;
                commandSequence = 5;
                response = 4;
            } else if (buffer.toLowerCase().contains("010f")) {
                processorReady = true;
                commandSequence = 6;
                response = 4;
            } else if (buffer.toLowerCase().contains("0111")) {
                processorReady = true;
                commandSequence = 7;
                response = 4;
            }else if (buffer.toLowerCase().contains("0142")) {
                processorReady = true;
                commandSequence = 8;
                response = 4;
            }else if (buffer.toLowerCase().contains("012f")) {
                processorReady = true;
                commandSequence = 9;
                response = 4;
            } else {
                response = -1;
            }
            // Sleeps the calling thread for 200 ms on every classification that does not throw,
            // which paces the command/reply loop.
            Thread.sleep(200);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetCommand", false);
        }
        return response;
    }

    /**
     * Writes each present key into the shared ECMService.currentVehicleInfo in place and returns
     * that same object. Keys that are absent leave their previous values untouched.
     */
    private VehicleInfo getVehicleInfo(HashMap<String, String> values) {
        VehicleInfo info = ECMService.currentVehicleInfo;
        try {
            if (values.containsKey("coolant")) {
                vehicleHasChange = true;
                double val = Utilities.tryParseDouble(values.get("coolant"));
                // Coolant and intake temperatures arrive in Celsius from GetPIDData and are stored
                // in Fahrenheit.
                val = Utilities.convertCelsiusToFahrenheit(val);
                info.setEngineCoolantTemp(val);
            }
            if (values.containsKey("rpm")) {
                vehicleHasChange = true;
                double valRPM = Utilities.tryParseDouble(values.get("rpm"));
                info.setRpm(valRPM);
                // Ignition status comes from engine speed alone; for example, 850 rpm gives 1 and
                // 400 rpm gives 0.
                if (valRPM > 400)
                    info.setIgnitionStatus(1);
                else
                    info.setIgnitionStatus(0);
            }
            if (values.containsKey("speed")) {
                vehicleHasChange = true;
                // Speed arrives in km/h, is multiplied by 1000 to get meters, and is then
                // converted to miles; for example, 50 becomes 50000 before conversion.
                info.setSpeed(Utilities.convertMetersToMiles(Utilities.tryParseDouble(values.get("speed")) * 1000));
            }
            if (values.containsKey("engineload")) {
                vehicleHasChange = true;
                info.setCalculatedEngineLoad(Utilities.tryParseDouble(values.get("engineload")));
            }
            if (values.containsKey("map")) {
                vehicleHasChange = true;
                info.setIntakeMAP(Utilities.tryParseDouble(values.get("map")));
            }
            if (values.containsKey("intake")) {
                vehicleHasChange = true;
                info.setIntakeAirTemp(Utilities.convertCelsiusToFahrenheit(Utilities.tryParseDouble(values.get("intake"))));
            }
            if (values.containsKey("throttle")) {
                vehicleHasChange = true;
                info.setThrottlePosition(Utilities.tryParseDouble(values.get("throttle")));
            }
            if (values.containsKey("volts")) {
                vehicleHasChange = true;
                info.setBatteryVolts(Utilities.tryParseDouble(values.get("volts")));
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "getVehicleInfo", false);
        }
        return info;
    }

    /**
     * Any reply classed as a reset/OK acknowledgement moves the dialogue on to the VIN request;
     * the reply text itself is not inspected.
     */
    private void GetReadingStatus(String buffer) {
        try {
            currentStep = enumQueryingSteps.QUERYING_VIN_NUMBER;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetReadingStatus", false);
        }
    }

    /**
     * Builds the VIN from the hex bytes of a mode 09 reply. Each of the first three calls parses
     * the reply and counts one attempt. A call that finds the count already at three skips parsing
     * and goes straight to the protocol query.
     */
    private void GetVINNumber(String buffer) {
        try {
            VehicleInfo info = ECMService.currentVehicleInfo;
            if (vinNumberWaitingCount >= MAX_VIN_WAITING_COUNT) {
                currentStep = enumQueryingSteps.QUERYING_PROTOCOL;
                vinNumberWaitingCount = 0;
            } else {
                vinNumberWaitingCount++;
                String[] splitText = null;
                if (buffer.contains("\r"))
                    splitText = buffer.split("\r");
                else if (buffer.contains("\n"))
                    splitText = buffer.split("\n");
                StringBuilder sbVin = new StringBuilder();
                String vin;
                for (int i = 1; i < splitText.length; i++) {
                    // Drops the "0:", "1:", "2:" prefixes of a multi-line reply, so only hex byte
                    // tokens are left.
                    String line = splitText[i].replace("0:", "").replace("1:", "").replace("2:", "");
                    line = line.replaceAll(" +", " ");
                    line = line.trim();
                    if (!line.toLowerCase().contains("searching")) {
                        String[] hexValues = line.split(" ");
                        for (int j = 0; j < hexValues.length; j++) {
                            try {
                                byte b = Utilities.hexStringToByteArray(hexValues[j].toLowerCase())[0];
                                // Keeps only tokens whose byte is an ASCII digit or falls between
                                // '=' and 'z'; length and index bytes such as "02" or "01" fall
                                // outside and are dropped.
                                if ((b >= 48 && b <= 57) || (b >= 61 && b <= 122)) {
                                    // A line's first token is dropped when it is "49" (73, the
                                    // mode 09 reply code); tokens that are not valid hex throw and
                                    // are skipped.
                                    if (j == 0 && b != 73)
                                        sbVin.append(hexValues[j]);
                                    else if (j > 0)
                                        sbVin.append(hexValues[j]);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
                // The kept hex tokens are joined and decoded back into characters; for example,
                // "31 46 54" becomes "1FT".
                vin = new String(Utilities.hexStringToByteArray(sbVin.toString()));
                // If nothing usable was found, the step stays at VIN so the same request is sent
                // again on the next cycle.
                if (!vin.equals("")) {
                    info.setECMVINNumber(vin.toUpperCase());
                    currentStep = enumQueryingSteps.QUERYING_PROTOCOL;
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetVINNumber", false);
        }
    }

    /**
     * Waits while the adapter reports "searching"; otherwise it moves on to data polling. The
     * protocol text is stored only when the reply splits into exactly two comma-separated parts;
     * for example, "AUTO, X" stores " X", leading space kept.
     */
    private void GetProtocol(String buffer) {
        try {
            VehicleInfo info = ECMService.currentVehicleInfo;
            if (!buffer.toLowerCase().contains("searching")) {
                buffer = buffer.replace(">", "");
                String[] parts = buffer.split(",");
                if (parts.length == 2) {
                    info.setDiagnosisProtocol(parts[1]);
                }
                currentStep = enumQueryingSteps.QUERYING_DATA;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetReadingStatus", false);
        }
    }

    /**
     * Decodes one mode 01 reply into named values and applies them through getVehicleInfo. The
     * echoed command on the first line says which PIDs to expect and how many data bytes each
     * carries. The remaining lines are then scanned as one token stream.
     */
    private void GetPIDData(String buffer) {
        try {
            HashMap<String, String> values = new HashMap<>();
            String[] splitText = null;
            if (buffer.contains("\r"))
                splitText = buffer.replace(">", "").split("\r");
            else if (buffer.contains("\n"))
                splitText = buffer.replace(">", "").split("\n");
            //Map each requested PID to the length of its reply data
            HashMap<String, Integer> pidSequence = new HashMap<>();
            // The echo is read two characters at a time, so "010C" gives "01", which is ignored,
            // and "0C", which is mapped to 2 data bytes.
            if (splitText != null && splitText.length > 0) {
                String line = splitText[0];
                for (int i = 0; i < line.length(); i = i + 2) {
                    String waitingPid = line.substring(i, i + 2);
                    switch (waitingPid) {
                        case "0F":
                        case "04":
                        case "05":
                        case "0D":
                            //Data length: 1
                        case "0B":
                            //Data length: 1
                        case "11":
                        case "2F":
                            pidSequence.put(waitingPid, 1);
                            break;
                        case "0C":
                            //Data length: 2
                        case "42":
                            //Data length: 2
                            pidSequence.put(waitingPid, 2);
                            break;
                    }
                }
            }
            // A reply with no line breaks is not decoded; getVehicleInfo then gets an empty map
            // and changes nothing.
            if (splitText == null || splitText.length == 0) {
                getVehicleInfo(values);
                return;
            }
            StringBuilder message = new StringBuilder();
            for (int i = 1; i < splitText.length; i++) {
                // A line of exactly three hex characters is skipped, so it never enters the token
                // stream.
                if (!splitText[i].trim().matches("[A-F0-9]{3}")) {
                    String line = splitText[i].replace("0:", "").replace("1:", "").replace("2:", "").replaceAll(" +", " ").trim();
                    if (!line.equals("")) {
                        message.append(line);
                        message.append(" ");
                    }
                }
            }
            // Tokens are scanned in order, and a token equal to an expected PID is taken as that
            // PID, with its data bytes following it. For example, "41 0D 32" skips "41", finds
            // "0D", reads "32" (0x32 = 50), and stores speed 50.
            String[] hexValues = message.toString().split(" ");
            int index = 0;
            boolean end = false;
            while (!end) {
                String waitingPid = hexValues[index];
                index++;
                if (pidSequence.get(waitingPid) != null) {
                    int dataLength = pidSequence.get(waitingPid);
                    String appended1 = "";
                    String appended2 = "";
                    if (dataLength == 1) {
                        appended1 = hexValues[index];
                    } else if (dataLength == 2) {
                        appended1 = "" + hexValues[index];
                        index++;
                        appended2 = "" + hexValues[index];
                    }
                    index += dataLength; //Salto al siguiente
                    // Turns the two-character PID text into a byte value so the switch below can
                    // compare it with hex literals.
                    byte first = (byte) ((Character.digit(waitingPid.charAt(0), 16) << 4) + Character.digit(waitingPid.charAt(1), 16));
                    switch (first) {
                        case 0x04:
                            // Load is A/2.55, a percentage; for example, "FF" (255) gives 100.0.
                            values.put("engineload", "" + ((double) Utilities.tryParseInt(appended1, 16) / 2.55));
                            break;
                        case 0x05: //Coolant temperature, offset by 40
                            // Example: "7B" is 123, which gives 83 degrees Celsius.
                            values.put("coolant", "" + (Utilities.tryParseInt(appended1, 16) - 40));
                            break;
                        case 0x0B: // Intake manifold absolute pressure (kPa)
                            values.put("map", "" + (Utilities.tryParseInt(appended1, 16)));
                            break;
                        case 0x0C:
                            // RPM is (A*256+B)/4 in integer arithmetic; for example, "1A F8" gives
                            // 26*256+248 = 6904, then 1726.
                            int rpm = Utilities.tryParseInt(appended1, 16) * 256 + Utilities.tryParseInt(appended2, 16);
                            rpm = rpm / 4;
                            values.put("rpm", "" + rpm);
                            index++;
                            break;
                        case 0x0D:
                            values.put("speed", "" + Utilities.tryParseInt(appended1, 16));
                            break;
                        case 0x0F: // Intake air temperature
                            values.put("intake", "" + (Utilities.tryParseInt(appended1, 16) - 40));
                            break;
                        case 0x11:
                            values.put("throttle", "" + ((double) Utilities.tryParseInt(appended1, 16) / 2.55));
                            break;
                        case 0x42:
                            // Voltage is (A*256+B)/1000; for example, "36 B0" gives 54*256+176 =
                            // 14000, then 14.0 volts.
                            values.put("volts", "" + ((Utilities.tryParseInt(appended1, 16) * 256 + Utilities.tryParseInt(appended2, 16)) / 1000.0));
                            break;
                    }
                }
                if (index >= hexValues.length)
                    end = true;
            }
            getVehicleInfo(values);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetPIDData", false);
        }
    }

    /**
     * Reads stored trouble codes from a "03" reply and stores them as a new snapshot on the shared
     * vehicle record. Nothing is stored when the reply says "no data" or "searching", or when no
     * non-zero code is found, so an earlier snapshot stays in place.
     */
    private void GetDTCCodes(String buffer) {
        try {
            VehicleInfo info = ECMService.currentVehicleInfo;
            List<DTCCode> dtcList = new ArrayList<>();
            if (!buffer.toLowerCase().contains("no data") && !buffer.toLowerCase().contains("searching")) {
                String cleaned = buffer.replace(">", "").replace("0:", "").replace("1:", "").replace("2:", "").replace("3:", "");
                cleaned = cleaned.replaceAll(" +", " ");
                String[] hexArr = null;
                // The two patterns accept the echo "03" followed by a three-hex-digit token,
                // either after a space or directly joined to it. That token and the echo are
                // removed before the code bytes are split.
                if (buffer.matches("03 [0-9a-fA-F]{3} (.*)")) {
                    String cleanBuffer = cleaned.substring(3, cleaned.length()).trim();
                    hexArr = cleanBuffer.split(" ");
                    if (hexArr[0].length() == 3) {
                        hexArr = cleanBuffer.replace(hexArr[0], "").trim().split(" ");
                    }
                } else if (buffer.matches("03[0-9a-fA-F]{3} (.*)")) {
                    hexArr = cleaned.substring(5, cleaned.length()).trim().split(" ");
                }
                if (hexArr != null) {
                    if (hexArr.length > 2) {
                        // Starting from the third token, each pair of tokens forms one four-digit
                        // code, and "0000" pairs are skipped as empty.
                        for (int i = 2; i < hexArr.length; i += 2) {
                            String hexString = hexArr[i] + hexArr[i + 1];
                            if (!hexString.equals("0000")) {
                                // The first hex digit becomes a letter and a leading digit through
                                // GetHeaderCode, and the other three digits are kept; for example,
                                // "0133" becomes "P0133" and "C123" becomes "U0123".
                                String header1st = hexString.substring(0, 1).toUpperCase();
                                String var2nd = hexString.substring(1, 4);
                                header1st = GetHeaderCode(header1st);
                                DTCCode dtc = new DTCCode();
                                dtc.faultCode = header1st + var2nd;
                                dtc.protocol = enumProtocol.OBDII;
                                dtc.oc = 0;
                                dtcList.add(dtc);
                            }
                        }
                    }
                }
                DTCSnapshot snapshot = new DTCSnapshot();
                if (dtcList.size() > 0) {
                    snapshot.setDtcCodes(dtcList);
                    info.setDtcSnapshot(snapshot);
                    vehicleHasChange = true;
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetDTCCodes", false);
        }
    }

    /**
     * Maps the first hex digit of a trouble code to its letter and leading digit: 0-3 give P0-P3,
     * 4-7 give C0-C3, 8-B give B0-B3, and C-F give U0-U3. Any other input falls back to "P0".
     */
    private String GetHeaderCode(String header1st) {
        String response = "P0";
        switch (header1st) {
            case "0":
                response = "P0";
                break;
            case "1":
                response = "P1";
                break;
            case "2":
                response = "P2";
                break;
            case "3":
                response = "P3";
                break;
            case "4":
                response = "C0";
                break;
            case "5":
                response = "C1";
                break;
            case "6":
                response = "C2";
                break;
            case "7":
                response = "C3";
                break;
            case "8":
                response = "B0";
                break;
            case "9":
                response = "B1";
                break;
            case "A":
                response = "B2";
                break;
            case "B":
                response = "B3";
                break;
            case "C":
                response = "U0";
                break;
            case "D":
                response = "U1";
                break;
            case "E":
                response = "U2";
                break;
            case "F":
                response = "U3";
                break;
        }
        return response;
    }

    /**
     * Reports whether the last classified reply belonged to data polling (true) or to setup
     * (false).
     */
    @Override
    public boolean ProcessorReady() {
        return processorReady;
    }

    /**
     * Dialogue phases in the order the parsers advance them. A connection change returns to
     * SETTING_READING, and QUERYING_DATA is kept once reached.
     */
    public enum enumQueryingSteps {
        SETTING_READING,
        QUERYING_VIN_NUMBER,
        QUERYING_PROTOCOL,
        QUERYING_DATA
    }
}
