/*
 * Watches the port keyed "MDVR" for two exact text messages and answers either one by writing the
 * same two CR LF terminated lines to the "CP4" port. Key codes for the D-pad, menu and back keys
 * become fixed CR LF terminated commands on CP4. A driver number is packed into a binary frame
 * (0x7E, type 0x03, length, payload, XOR checksum), escaped, closed with 0x7F and written to the
 * MDVR port. Each port is looked up from SerialPortService on every call. Only ChangeRoute reports
 * its exceptions; the other methods catch and drop them.
 */
package android_serialport_api.processors;

import android.util.Log;
import android.view.KeyEvent;

import android_serialport_api.ICoreSerialPort;
import android_serialport_api.SerialPortCom;
import android_serialport_api.SerialPortService;

import exceptions.ExceptionManager;

import java.util.Arrays;

public class MDVRProcessor implements ICoreSerialPort {
    private static String TAG = "SerialPort_MDVR";

    @Override
    public void onDataReceived(byte[] buffer, int size, String portKey) {
        try {
            // The first size bytes are decoded with the platform default charset. The port key is
            // checked afterwards, so text from any port is decoded and logged.
            String input = new String(buffer, 0, size);
            if (portKey.equals("MDVR")) {
                // Both messages are matched whole, including the CR LF after each of their two
                // lines, so the stop lines go out only when a single read delivers exactly that
                // text.
                if (input.equals("$RMCU5;\r\n" + "$718<\r\n")) {
                    SendStopCommands();
                }else if(input.equals("$RMCU01;<\r\n" + "$718<\r\n")){
                    SendStopCommands();
                }
            }
            Log.e(TAG, "onDataReceived: "+ input);
        } catch (Exception ex) {

        }
    }

    @Override
    public void CheckACK(String msg) {

    }

    /**
     * Writes two fixed lines to CP4, each followed by 0x0D 0x0A.
     */
    private void SendStopCommands() {
        try {
            SerialPortCom port = SerialPortService.GetInstance().GetSerial("CP4");
            port.mOutputStream.write("CP4-M-STM8-MCU-T5081015C".getBytes());
            port.mOutputStream.write(0x0D);
            port.mOutputStream.write(0x0A);

            port.mOutputStream.write("$570A1A73".getBytes());
            port.mOutputStream.write(0x0D);
            port.mOutputStream.write(0x0A);
        } catch (Exception ex) {

        }
    }

    /**
     * The CP4 port is fetched before the switch. Each handled key writes one fixed command
     * followed by CR LF, and a key code with no case writes nothing.
     */
    public void KeyMapping(int keyCode){
        try{
            SerialPortCom port = SerialPortService.GetInstance().GetSerial("CP4");
            switch (keyCode){
                case KeyEvent.KEYCODE_DPAD_UP:
                {
                    port.mOutputStream.write("$3FF1044".getBytes());
                    port.mOutputStream.write(0x0D);
                    port.mOutputStream.write(0x0A);
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    port.mOutputStream.write("$3FF1246".getBytes());
                    port.mOutputStream.write(0x0D);
                    port.mOutputStream.write(0x0A);
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    port.mOutputStream.write("$3FF1F5A".getBytes());
                    port.mOutputStream.write(0x0D);
                    port.mOutputStream.write(0x0A);
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    port.mOutputStream.write("$3FF1347".getBytes());
                    port.mOutputStream.write(0x0D);
                    port.mOutputStream.write(0x0A);
                }
                    break;
                case KeyEvent.KEYCODE_MENU: {
                    port.mOutputStream.write("$3FF1145".getBytes());
                    port.mOutputStream.write(0x0D);
                    port.mOutputStream.write(0x0A);
                }
                    break;
                case KeyEvent.KEYCODE_BACK: {
                    port.mOutputStream.write("$3FF6049".getBytes());
                    port.mOutputStream.write(0x0D);
                    port.mOutputStream.write(0x0A);
                }
                    break;
            }
        }catch (Exception e){

        }
    }

    public void ChangeRoute(String driverNumber){
        try{
            SerialPortCom port = SerialPortService.GetInstance().GetSerial("MDVR");
            // Makes room for 0x7E, the type byte, the length byte, the payload, the checksum and
            // one last slot that EscapeProcedure replaces with 0x7F. For "12" this gives 7 bytes.
            byte[] buff = new byte[driverNumber.length() + 5];
            buff[0] = 0x7E;
            buff[1] = 0x03;
            // The char count is cast to byte, so only its low 8 bits are kept.
            buff[2] = (byte) driverNumber.length();
            int idx = 3;
            byte[] array = driverNumber.getBytes();
            for(byte b:array){
                buff[idx] = b;
                idx++;
            }
            // For "12", 03^02^31^32 = 0x02 lands at index 5, giving 7E 03 02 31 32 02 00 before
            // escaping.
            buff[idx] = CalCheckSumExclusiveOr(buff);
            // For "12" the escaped frame is 7E 03 02 31 32 02 7F, and the CR LF after it is
            // written outside the frame.
            buff = EscapeProcedure(buff);
            port.mOutputStream.write(buff);
            port.mOutputStream.write(0x0D);
            port.mOutputStream.write(0x0A);
        }catch (Exception ex){
            ExceptionManager.Publish(ex, this.getClass().getName(), "ChangeRoute");
        }
    }

    /**
     * XORs indices 1 through length-3, which are the type, length and payload bytes. The start
     * byte and the two trailing slots that ChangeRoute leaves for the checksum and end marker are
     * skipped.
     */
    private byte CalCheckSumExclusiveOr(byte[] array)
    {
        byte checkSum = 0x00;
        try{
            for (int i = 1; i <= array.length - 3; i++)
            {
                checkSum = (byte)(checkSum ^ array[i]);
            }
        }catch (Exception ex){

        }
        return checkSum;
    }

    /**
     * Copies the start byte, then reads the body from index 1 two bytes at a time. The last input
     * slot is never copied but replaced by 0x7F.
     */
    private byte[] EscapeProcedure(byte[] array)
    {
        byte[] result = null;
        try{
            byte[] temp = new byte[1024];
            temp[0] = array[0];
            int idx = 1;
            int i = 1;
            // Only pairs that start at an odd index are tested, so a 0x07 at an even index
            // followed by 0x0E, 0x0F or 0x0D is copied unchanged.
            while (i < array.length - 2)
            {
                // The pairs 07 0E, 07 0F and 07 0D each become four bytes: 07 0D 00, then 01, 02
                // or 00 respectively.
                if (array[i] == 0x07 && array[i + 1] == 0x0E)
                {
                    temp[idx] = 0x07;
                    temp[idx + 1] = 0x0D;
                    temp[idx + 2] = 0;
                    temp[idx + 3] = 0x01;
                    idx = idx + 4;
                }
                else if (array[i] == 0x07 && array[i + 1] == 0x0F)
                {
                    temp[idx] = 0x07;
                    temp[idx + 1] = 0x0D;
                    temp[idx + 2] = 0;
                    temp[idx + 3] = 0x02;
                    idx = idx + 4;
                }
                else if (array[i] == 0x07 && array[i + 1] == 0x0D)
                {
                    temp[idx] = 0x07;
                    temp[idx + 1] = 0x0D;
                    temp[idx + 2] = 0;
                    temp[idx + 3] = 0;
                    idx = idx + 4;
                }
                else
                {
                    temp[idx] = array[i];
                    temp[idx + 1] = array[i + 1];
                    idx = idx + 2;
                }
                i = i + 2;
            }
            // For a frame of odd length, such as 7 for "12", the loop stops at index length-2 with
            // the checksum still uncopied. For an even length, the checksum already went out in
            // the last pair.
            if (i == array.length - 2)
            {
                // An odd byte left before the end slot: the checksum of an even-length frame
                temp[idx] = array[i];
                idx++;
            }
            temp[idx] = 0x7F;
            // Trims the buffer to the bytes written. If the output would pass 1024 bytes, the
            // index error is caught and null is returned.
            result = Arrays.copyOf(temp, idx + 1);
        }catch (Exception ex){

        }
        return result;
    }
}
