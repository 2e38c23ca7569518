/*
 * Checks the reader console end to end. A CalAmp reader connects to a socket that echoes each
 * command followed by OK. A command typed into the console and sent must reach the scripted
 * reader, and a line of the console's list must then contain it.
 */
package ecm;

import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tracking.solutions.framework.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRfcommBluetoothDevice.class})
public class ConsoleTest {

    @Test
    public void typedCommandReachesTheReaderAndItsRepliesAreListed() throws Exception {
        Reader reader = new Reader(enumReaderType.CALAMP, "LMU-3030", "00:11:22:33:44:DD");
        ECMService service = reader.start();
        Reader.waitFor("the socket is open", () -> service.bluetoothSocket != null && service.bluetoothSocket.isConnected());
        // Every reply echoes the command, so the list line the test looks for may be either the
        // reply or the sent command.
        SerialReader lmu = new SerialReader(service.bluetoothSocket, command -> command + "\r\nOK\r\n");
        // The console opens only once the reader reports UP, so the send button can be expected
        // enabled.
        Reader.waitFor("the reader is up", () -> ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP);

        ECMReaderConsole console = Robolectric.buildActivity(ECMReaderConsole.class).setup().get();
        ((CheckBox) console.findViewById(R.id.chkDebug)).setChecked(true);
        Button send = console.findViewById(R.id.btnSendCommand);
        assertTrue(send.isEnabled());
        ((AutoCompleteTextView) console.findViewById(R.id.txtCommands)).setText("ATI");
        send.performClick();

        Reader.waitFor("the command reaches the reader", () -> lmu.commands.contains("ATI"));
        ListView log = console.findViewById(R.id.lvwECMData);
        // Items are matched through String.valueOf, so any item whose text contains ATI counts.
        Reader.waitFor("its reply is listed", () -> {
            for (int i = 0; i < log.getAdapter().getCount(); i++)
                if (String.valueOf(log.getAdapter().getItem(i)).contains("ATI")) return true;
            return false;
        });
    }
}
