package ecm.sinocastel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.List;

import ecm.CoreECMProcessor;
import ecm.ECMService;
import ecm.enumECMLogType;
import ecm.enumReaderType;
import exceptions.ExceptionManager;

/**
 * Sinocastel IDD reader (BLE, "@@...,*" text commands). It sends the reader's common commands in
 * turn and hands each reply line on as RAW_DATA, which the config screen parses.
 */
public class ECMProcessor extends CoreECMProcessor {

    private final StringBuilder reply = new StringBuilder();
    private int nextCommand = 0;

    // The command as written to the reader: its text and a line end
    public String getCustomCommand(String plainCommand) {
        return plainCommand + "\r\n";
    }

    @Override
    public byte[] GetCommandToSend() {
        List<String> commands = enumReaderType.SINOCASTEL.GetCommonCommands();
        String command = commands.get(nextCommand++ % commands.size());
        return getCustomCommand(command).getBytes();
    }

    // The writable characteristic the base class picks is also the one written to
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        ECMService service = ECMService.GetInstance();
        if (service.preferedUUIDs != null && service.preferedUUIDs.TX_Characteristic == null) {
            service.preferedUUIDs.TX_Characteristic = service.preferedUUIDs.RX_Characteristic;
            service.WriteCommand();
        }
    }

    @Override
    public void onCharacteristicChanged(String type, byte[] data) {
        try {
            reply.append(new String(data));
            int end;
            while ((end = reply.indexOf("\n")) >= 0) {
                String line = reply.substring(0, end).trim();
                reply.delete(0, end + 1);
                if (line.length() > 0)
                    ECMService.GetInstance().WriteLog("Sinocastel", line, enumECMLogType.RAW_DATA);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicChanged", false);
        }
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
            ch.setValue(java.util.Arrays.copyOf(service.bufferCommand, size));
            service.bufferCommand = rest.toByteArray();
            service.bluetoothGatt.writeCharacteristic(ch);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCharacteristicWrite", false);
        }
    }
}
