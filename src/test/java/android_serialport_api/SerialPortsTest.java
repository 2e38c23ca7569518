package android_serialport_api;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.nfc.NdefMessage;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import general.ActivityBase;
import general.ActivitySelector;
import general.CoreCommandProcessor;
import general.Registry;
import nfc.NfcTag;
import settings.beSetting;
import settings.daSettings;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SerialPortsTest {

    /** The command processor of an app that takes tags. */
    public static class TagCommands extends CoreCommandProcessor {
        public static final List<NfcTag> tags = new ArrayList<>();

        @Override
        public boolean ProcessNFCReading(NfcTag tag, NdefMessage[] messages) {
            tags.add(tag);
            return true;
        }
    }

    /** A screen of an app without a command processor, which reads tags itself. */
    public static class TagScreen extends ActivityBase {
        public final List<NfcTag> tags = new ArrayList<>();

        @Override
        public void readTag(NfcTag tag, NdefMessage[] msgs) {
            tags.add(tag);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<File> fifos = new ArrayList<>();

    /** A serial device played by a named pipe. */
    private File fifo(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        fifos.add(file);
        return file;
    }

    private static void send(File device, byte[] data) throws Exception {
        try (RandomAccessFile line = new RandomAccessFile(device, "rw")) {
            line.write(data);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(what, condition.call());
    }

    /** The ports saved, and the app started with serial ports on, as another app's ApplicationInfo sets them. */
    private Registry start(JSONArray ports, String commandClass) throws Exception {
        Registry app = (Registry) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a4b3c2d1e0f1a2b");
        new daSettings().SaveDeviceSetting(new beSetting("SERIAL_PORTS", ports.toString()));
        app.coreAppInfo.ENABLED_SERIAL_PORT = true;
        app.coreAppInfo.APPLICATION_COMMAND_CLASS = commandClass;
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(app.getResources().getStringArray(tracking.solutions.ptlib.R.array.REQUIRED_PERMISSIONS));
        app.InitializeApp(screen);
        return app;
    }

    private static JSONObject port(File device, String module, String processor) throws Exception {
        return new JSONObject().put("Device", device.getPath()).put("Module", module).put("Alias", module)
                .put("Processor", "android_serialport_api.processors." + processor).put("BaudRate", 9600);
    }

    @After
    public void closePorts() throws Exception {
        SerialPortService.GetInstance().CloseCommunication();
        // A byte ends each read that still waits
        for (File fifo : fifos)
            send(fifo, new byte[]{0});
    }

    @Test
    public void mdvrFramesMakeTheMcuStop() throws Exception {
        File mdvr = fifo("ttyMDVR");
        File mcu = folder.newFile("ttyCP4"); // the MCU's line, recorded
        start(new JSONArray().put(port(mdvr, "MDVR", "MDVRProcessor")).put(port(mcu, "CP4", "MDVRProcessor")), "");
        String stop = "CP4-M-STM8-MCU-T5081015C\r\n$570A1A73\r\n";

        // Another frame is only logged
        send(mdvr, "$RMCU9;\r\n$718<\r\n".getBytes());
        waitFor("the frame is read", () -> ShadowLog.getLogsForTag("SerialPort_MDVR").size() == 1);
        assertEquals(0, mcu.length());
        send(mdvr, "$RMCU01;<\r\n$718<\r\n".getBytes());
        waitFor("the stop commands are written", () -> new String(Files.readAllBytes(mcu.toPath())).equals(stop));
        send(mdvr, "$RMCU5;\r\n$718<\r\n".getBytes());
        waitFor("they are written again", () -> new String(Files.readAllBytes(mcu.toPath())).equals(stop + stop));

        // A new route goes to the MDVR (read back from its line) with its checksum, 0x03
        new android_serialport_api.processors.MDVRProcessor().ChangeRoute("1234");
        waitFor("the route frame is whole", () -> ShadowLog.getLogsForTag("SerialPort_MDVR").stream()
                .anyMatch(log -> log.msg.contains("\u007e\u0003\u00041234\u0003\u007f")));
    }

    @Test
    public void rfidReadersHandTheirTagsOn() throws Exception {
        File rfid = fifo("ttyRFID");
        File ayk = fifo("ttyAYK");
        TagCommands.tags.clear();
        Registry app = start(new JSONArray().put(port(rfid, "RFID", "RFIDReaderProcessor"))
                .put(port(ayk, "RFIDAYK", "RFIDReaderAYKProcessor")), TagCommands.class.getName());

        // A text reader's tag goes to the app's command processor
        send(rfid, "04A1B2C3D4".getBytes());
        waitFor("the tag reaches the command processor", () -> TagCommands.tags.size() == 1);
        assertEquals("04A1B2C3D4", TagCommands.tags.get(0).UniqueID);
        assertEquals(NfcTag.enumReader.SerialReader, TagCommands.tags.get(0).Reader);

        // Without a command processor, the open screen reads it: the AYK frame's bytes 4..11 in hex, as ten digits
        app.coreAppInfo.APPLICATION_COMMAND_CLASS = "";
        TagScreen screen = Robolectric.buildActivity(TagScreen.class).setup().get();
        send(ayk, "\u000200100BC614E\r\n\u0003".getBytes());
        waitFor("the tag reaches the screen", () -> screen.tags.size() == 1);
        assertEquals("0012345678", screen.tags.get(0).UniqueID);
        assertEquals(NfcTag.enumReader.SerialReader, screen.tags.get(0).Reader);
    }

    /** Taps a field of the screen and the named row of the selector it opens. */
    private static void pick(ActivityBase screen, int field, String name) throws Exception {
        screen.findViewById(field).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ActivitySelector selector = Robolectric.buildActivity(ActivitySelector.class, request.intent).setup().get();
        ListView rows = selector.findViewById(R.id.lst);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((JSONObject) rows.getAdapter().getItem(i)).getString("Name").equals(name))
                shadowOf(rows).performItemClick(i);
        shadowOf(screen).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    /** Saves the edit screen and hands its answer back to the list. */
    private static void save(SerialPortSettings list, ShadowActivity.IntentForResult request, SerialPortEdit edit) {
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(list).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    private static JSONArray saved() throws Exception {
        return new JSONArray(new daSettings().GetDeviceSetting("SERIAL_PORTS").Value);
    }

    @Test
    public void settingsScreenAddsEditsAndDeletesAPort() throws Exception {
        File device = fifo("ttyS7");
        start(new JSONArray(), "");
        SerialPortService service = SerialPortService.GetInstance();
        SerialPortSettings list = Robolectric.buildActivity(SerialPortSettings.class).setup().get();
        ListView rows = list.findViewById(R.id.lst);

        // Add: module and speed from their lists; this machine has no serial device, so the device
        // picker's answer is the played one
        shadowOf(list).clickMenuItem(40);
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        SerialPortEdit edit = Robolectric.buildActivity(SerialPortEdit.class, add.intent).setup().get();
        pick(edit, R.id.tvwModule, "RFID reader");
        pick(edit, R.id.tvwBaudRate, "9600");
        edit.findViewById(R.id.tvwDevice).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("JSONItem", new JSONObject().put("ID", device.getPath()).put("Name", "ttyS7 (serial)").toString()));
        save(list, add, edit);
        assertEquals("RFID", saved().getJSONObject(0).getString("Module"));
        waitFor("the port is open", () -> service.GetSerial("RFID") != null);
        waitFor("the list shows it", () -> rows.getAdapter().getCount() == 1);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("RFID reader", ((TextView) row.findViewById(R.id.tbxTitle)).getText().toString());
        assertEquals(device.getPath() + " - 9600", ((TextView) row.findViewById(R.id.tbxContent)).getText().toString());

        // Edit: a tap opens the port, whose speed changes
        shadowOf(rows).performItemClick(0);
        ShadowActivity.IntentForResult change = shadowOf(list).getNextStartedActivityForResult();
        edit = Robolectric.buildActivity(SerialPortEdit.class, change.intent).setup().get();
        pick(edit, R.id.tvwBaudRate, "115200");
        save(list, change, edit);
        assertEquals(1, saved().length());
        assertEquals(115200, saved().getJSONObject(0).getInt("BaudRate"));
        assertEquals(115200, service.GetSerialPort("RFID").BaudRate);

        // Delete: a long press's menu
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(rows.getChildAt(0), 0, 0);
        list.onContextItemSelected(new RoboMenuItem(50) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        assertEquals(0, saved().length());
        waitFor("the list is empty", () -> rows.getAdapter().getCount() == 0);
        assertEquals(null, service.GetSerial("RFID"));
    }
}
