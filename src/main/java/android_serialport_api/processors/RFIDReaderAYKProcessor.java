/*
 * Turns a serial RFID read into an NfcTag whose ID is eight hex characters at offset 4, rewritten
 * as a ten-digit zero-padded decimal. The tag goes to the module registered as the application
 * command class or, if there is none, to the current ActivityBase. Any failure is dropped.
 */
package android_serialport_api.processors;

import android.util.Log;

import android_serialport_api.ICoreSerialPort;

import general.ActivityBase;
import general.ICoreCommandProcessor;
import general.ICoreModule;
import general.Registry;

import nfc.Message;
import nfc.NfcTag;

public class RFIDReaderAYKProcessor implements ICoreSerialPort {

    private static String TAG = "SerialPort_RFIDReader";
    @Override
    public void onDataReceived(byte[] buffer, int size, String portKey) {
        try {
            // Reads bytes 4 to 11 regardless of size. For example, "00A1B2C3" parses to 10597059.
            // Non-hex text throws, and the read is ignored.
            String uniqueId = String.valueOf(Long.parseLong(new String(buffer, 4, 8), 16));

            int lenx = uniqueId.length();
            // Left-pads to ten digits, so "10597059" becomes "0010597059". Eight hex digits top
            // out at 4294967295, so the result is always ten characters.
            for (int x = lenx; x < 10; x++) {
                uniqueId = "0" + uniqueId;
            }

            Log.e(TAG, "onDataReceived: "+ uniqueId );

            NfcTag tag = new NfcTag();
            tag.UniqueID = uniqueId;
            tag.Msg = new Message();
            tag.Reader = NfcTag.enumReader.SerialReader;

            Registry regis = Registry.GetInstance();
            ICoreModule module = regis.GetModule(regis.coreAppInfo.GetApplicationCommandClass());
            if (module != null) {
                ((ICoreCommandProcessor) module).ProcessNFCReading(tag, null);
            } else {
                Object obj = Registry.GetInstance().GetAttribute("CurrentContext");
                if (obj != null && obj instanceof ActivityBase) {
                    ((ActivityBase) obj).readTag(tag, null);
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void CheckACK(String msg) {

    }
}
