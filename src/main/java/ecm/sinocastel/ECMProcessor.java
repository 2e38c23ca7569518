package ecm.sinocastel;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.VehicleInfo;
import ecm.enumECMLogType;
import ecm.enumReaderType;
import exceptions.ExceptionManager;
import general.Registry;
import tracking.solutions.framework.R;
import utilities.Utilities;

/**
 * Sinocastel IDD reader (BLE, "@@...,*" text commands). It sends the reader's common commands in
 * turn and hands each reply line on as RAW_DATA, which the config screen parses. A QI reply also
 * fills the vehicle info.
 */
public class ECMProcessor extends CoreECMProcessor {

    private final StringBuilder reply = new StringBuilder();
    private int nextCommand = 0;

    // The command as written to the reader: its text and a line end
    public String getCustomCommand(String plainCommand) {
        return plainCommand + "\r\n";
    }

    // The writable characteristic the base class picks is also the one written to. It is set here,
    // before the write that asks for this command looks it up, so the first command goes out once
    @Override
    public byte[] GetCommandToSend() {
        ECMService service = ECMService.GetInstance();
        if (service.preferedUUIDs != null && service.preferedUUIDs.TX_Characteristic == null)
            service.preferedUUIDs.TX_Characteristic = service.preferedUUIDs.RX_Characteristic;
        List<String> commands = enumReaderType.SINOCASTEL.GetCommonCommands();
        String command = commands.get(nextCommand++ % commands.size());
        return getCustomCommand(command).getBytes();
    }

    @Override
    public void onCharacteristicChanged(String type, byte[] data) {
        try {
            reply.append(new String(data));
            int end;
            while ((end = reply.indexOf("\n")) >= 0) {
                String line = reply.substring(0, end).trim();
                reply.delete(0, end + 1);
                if (line.length() > 0) {
                    ECMService.GetInstance().WriteLog("Sinocastel", line, enumECMLogType.RAW_DATA);
                    readQueryReply(line);
                }
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
    }

    // A QI reply ("$$0,QI,<count>,<field>,<value>,...,*") as the config screen reads it: A09 odometer
    // in metres, A05 fuel type code (10 to 50, the fuel type list in order), A06 engine capacity and
    // A10 fuel consumption. A field whose value doesn't parse stays as it was
    private void readQueryReply(String line) {
        if (!line.matches("^\\$\\$[\\w-]*,QI,\\d*,.*,\\*\\w*$"))
            return;
        VehicleInfo info = ECMService.currentVehicleInfo;
        String[] fuelTypes = Registry.GetInstance().getApplicationContext().getResources().getStringArray(R.array.fuel_type_array);
        String[] fields = line.replace(" ", "").split(",");
        for (int i = 3; i + 1 < fields.length; i += 2) {
            double value = Utilities.tryParseDouble(fields[i + 1]);
            if (value < 0)
                continue;
            if ("A09".equals(fields[i]))
                info.setOdometer(Utilities.convertMetersToMiles(value));
            else if ("A05".equals(fields[i]) && value % 10 == 0 && value >= 10 && value / 10 <= fuelTypes.length)
                info.setFuelType(fuelTypes[(int) value / 10 - 1]);
            else if ("A06".equals(fields[i]))
                info.setEngineCapacity(value);
            else if ("A10".equals(fields[i]))
                info.setFuelUsed(value);
        }
        ECMService.GetInstance().onVehicleInfoChanged();
    }

    // A command longer than one BLE packet goes on in 20-byte pieces
    @Override
    public void onCharacteristicWrite(String type, byte[] data) {
        try {
            ECMService service = ECMService.GetInstance();
            if (service.bufferCommand == null || service.bufferCommand.length == 0) {
                service.COMMANDSTATUS = ECMService.enumCommandStatus.COMMAND_SENT;
                return;
            }
            service.COMMANDSTATUS = ECMService.enumCommandStatus.COMMAND_SENT_PARTIALLY;
            int size = Math.min(20, service.bufferCommand.length);
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            rest.write(service.bufferCommand, size, service.bufferCommand.length - size);
            BluetoothGattCharacteristic ch = service.bluetoothGatt.getService(service.preferedUUIDs.RX_Service)
                    .getCharacteristic(service.preferedUUIDs.TX_Characteristic);
            ch.setValue(Arrays.copyOf(service.bufferCommand, size));
            service.bufferCommand = rest.toByteArray();
            service.bluetoothGatt.writeCharacteristic(ch);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicWrite", false);
        }
    }
}
