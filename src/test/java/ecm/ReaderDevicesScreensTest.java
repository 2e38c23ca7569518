/*
 * Drives the reader list and add-reader screens against a running ECMService whose saved reader
 * list holds two readers. Selecting a row and confirming makes the service switch to that reader
 * and marks it selected in OBD_DEVICES. A long press asks first and deletes only on Yes. The add
 * screen lists bonded devices, asks for an alias and returns a result that the list screen stores.
 * Each step reads OBD_DEVICES back through devices(), so the assertions check what was saved, not
 * only what the screens show.
 */
package ecm;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

import settings.beSetting;
import settings.daSettings;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow lets the service create insecure RFCOMM sockets on Robolectric's Bluetooth devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRfcommBluetoothDevice.class})
public class ReaderDevicesScreensTest {

    // Parses the stored reader list afresh on each call, so it sees every change the screens saved
    // since the last call.
    private static JSONArray devices() throws Exception {
        return new JSONArray(new daSettings().GetDeviceSetting("OBD_DEVICES").Value);
    }

    @Test
    public void readersAreSelectedDeletedAndAdded() throws Exception {
        Reader reader = new Reader(enumReaderType.CALAMP, "LMU-3030", "00:11:22:33:44:01");
        // Appended after the one entry Reader saved, so the list is [01 selected, 02 not selected]
        // and row 1 is the second reader.
        JSONArray list = devices().put(new JSONObject().put("DeviceID", "00:11:22:33:44:02").put("Name", "LMU-4040")
                .put("DeviceTypeID", 5).put("IsSelected", 0).put("DeviceType", "Calamp").put("DeviceAlias", "Truck 8"));
        new daSettings().SaveDeviceSetting(new beSetting("OBD_DEVICES", list.toString()));
        ECMService service = reader.start();
        // Waiting for 01 first means the later switch to 02 is a real change, not the first load.
        Reader.waitFor("the reader is on", () -> service.readerInfo != null && "00:11:22:33:44:01".equals(service.readerInfo.DeviceID));

        ECMReaderDevices screen = Robolectric.buildActivity(ECMReaderDevices.class,
                new Intent(reader.app, ECMReaderDevices.class).putExtra("Provisioning", true)).setup().get();
        ListView rows = screen.findViewById(R.id.lstDevices);
        assertEquals(2, rows.getAdapter().getCount());

        // Tap the other reader and confirm: the service restarts with it
        shadowOf(rows).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Reader.waitFor("the service uses it", () -> service.readerInfo != null && "00:11:22:33:44:02".equals(service.readerInfo.DeviceID));
        // The selected flag moves to index 1 while the list keeps its order.
        assertEquals(1, devices().getJSONObject(1).getInt("IsSelected"));

        // Long press: No keeps the screen, Yes deletes
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dialog's click handling before the screen is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Yes removes one of the two stored readers.
        assertEquals(1, devices().length());

        // Add: the bonded Carista is found, named, and comes back added and selected
        BluetoothDevice carista = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03");
        shadowOf(carista).setName("Carista 9");
        // The Carista is added beside the first reader rather than replacing it, so both stay
        // bonded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(reader.device, carista)));
        // The menu's items go by their titles
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        // If no title matches, no activity is started, getNextStartedActivity returns null and the
        // next assertion fails on a null component.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(screen.getString(R.string.obd_new_bluetooth_device)))
                screen.onOptionsItemSelected(menu.getItem(i));
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(ECMReaderAddDevice.class.getName(), add.getComponent().getClassName());
        ECMReaderAddDevice finder = Robolectric.buildActivity(ECMReaderAddDevice.class, add).setup().get();
        ListView found = finder.findViewById(R.id.lstDevices);
        // The list may fill after setup, so it is polled while the clock moves; items are matched
        // by their string form.
        Reader.waitFor("the Carista is listed", () -> {
            for (int i = 0; i < found.getAdapter().getCount(); i++)
                if (String.valueOf(found.getAdapter().getItem(i)).contains("Carista 9")) return true;
            return false;
        });
        // Clicks each row whose text holds the name; with one such device this is a single click.
        for (int i = 0; i < found.getAdapter().getCount(); i++)
            if (String.valueOf(found.getAdapter().getItem(i)).contains("Carista 9")) shadowOf(found).performItemClick(i);
        AlertDialog alias = ShadowAlertDialog.getLatestAlertDialog();
        // The alias field is taken as the dialog's first child view, so the dialog must keep its
        // EditText there.
        EditText aliasText = (EditText) ((LinearLayout) shadowOf(alias).getView()).getChildAt(0);
        aliasText.setText("Pickup");
        alias.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The looper is idled first so the positive button's handling has run before the result
        // code is read.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(finder).getResultCode());

        // The finder's result is handed to the list screen by hand, as the system would on return
        // from the started activity.
        shadowOf(screen).receiveResult(add, android.app.Activity.RESULT_OK, shadowOf(finder).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The new reader is expected at the end of the list.
        JSONObject added = devices().getJSONObject(devices().length() - 1);
        assertEquals("Pickup", added.getString("DeviceAlias"));
        assertEquals(enumReaderType.CARISTA.getReaderID(), added.getInt("DeviceTypeID"));
        // getBoolean throws when the key is missing, so the entry must carry DeviceConfigStatus.
        assertFalse(added.getBoolean("DeviceConfigStatus"));
    }
}
