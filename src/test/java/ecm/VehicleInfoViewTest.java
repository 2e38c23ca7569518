/*
 * Checks the live vehicle screen against a reader whose traffic is scripted over a shadowed
 * Bluetooth socket, and checks how a module permission is read from the local database. The first
 * test stores a log permission, starts the reader and the screen, and answers the reader's
 * commands. It then waits for the rpm and VIN to show and follows the two menu items. The second
 * test drops the permissions table and expects the lookup to report no permission.
 */
package ecm;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dataaccess.ConnectionManager;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRfcommBluetoothDevice.class})
public class VehicleInfoViewTest {

    @Test
    public void showsTheLiveValuesTheReaderGivesAndOpensTheConsole() throws Exception {
        Reader reader = new Reader(enumReaderType.CALAMP, "LMU-3030", "00:11:22:33:44:F0");
        // The user may see the reader's log (a permission the server gives)
        ContentValues permission = new ContentValues();
        permission.put("ID", 1);
        permission.put("UserID", "7");
        permission.put("ModuleID", 1);
        permission.put("ModuleKey", "ECMLOGS_ENABLE");
        permission.put("PermissionCode", "");
        permission.put("UpdatedOn", "2026-12-18 12:00:00");
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        // The row is written before the reader or screen starts, so it is already in place for any
        // permission lookup they make.
        cm.sqliteDBInstance.insert("ModulePermissions", null, permission);

        ECMService service = reader.start();
        VehicleInfoView screen = Robolectric.buildActivity(VehicleInfoView.class).setup().get();
        Reader.waitFor("the socket is open", () -> service.bluetoothSocket != null && service.bluetoothSocket.isConnected());
        // SerialReader answers each command sent on the socket with the text this lambda returns.
        // Known commands echo themselves, followed by value lines and OK; any other command gets
        // ERROR.
        new SerialReader(service.bluetoothSocket, command -> {
            switch (command) {
                case "AT$APP PARAM? 279,*": return command + "\r\n279,0,19\r\n279,1,19\r\nOK\r\n";
                case "AT$APP PARAM? 280,*": return command + "\r\n280,0,1\r\n280,1,0\r\nOK\r\n";
                case "AT$APP PARAM? 2560,*": return command + "\r\n2560,0,15000\r\n2560,1,2500\r\nOK\r\n";
                case "ativ": return "ativ\r\nVIN:1FTFW1ET5DFC10312\r\nOK\r\n";
            }
            return "ERROR\r\n";
        });

        TextView rpm = screen.findViewById(R.id.txtRPMData);
        Reader.waitFor("the rpm shows", () -> rpm.getText().toString().contains("1500"));
        Reader.waitFor("the VIN shows", () -> ((TextView) screen.findViewById(R.id.txtVINNumber)).getText().toString().contains("1FTFW1ET5DFC10312"));
        // The bus status panel stays hidden for this reader.
        assertEquals(View.GONE, screen.findViewById(R.id.lyBusStatus).getVisibility());

        shadowOf(screen).clickMenuItem(0);
        assertEquals(ECMReaderConsole.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(1);
        assertEquals(DTCViewer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // By the time both menu items have started their screens, the vehicle screen is finishing.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPermissionThatCantBeReadIsNotGiven() throws Exception {
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        // With the table gone, the lookup on the next line must come back false instead of
        // throwing.
        cm.sqliteDBInstance.execSQL("DROP TABLE ModulePermissions");
        assertFalse(general.Registry.GetInstance().HasPermissions("ECMLOGS_ENABLE"));
    }
}
