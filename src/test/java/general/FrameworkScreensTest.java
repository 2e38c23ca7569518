/*
 * Exercises three shared screens under Robolectric with native graphics, so the pixels drawn on
 * the signature pad can be read back. The selector takes a JSON list through its intent, shows
 * each item with an optional row color, and returns the chosen item as JSON or a cancel. The
 * signature screen turns touch strokes into a PNG, which the helpers decode and count. NFC tag
 * intents go to a configured command class, or to the screen that receives them when no class is
 * set.
 */
package general;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import android_serialport_api.SerialPortsTest;
import customcontrols.CaptureSignature;
import nfc.NfcTag;
import tracking.solutions.framework.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkScreensTest {

    @Test
    public void selectorShowsItsItemsAndReturnsThePick() throws Exception {
        // Each item has an ID and a display Name; only the second has RowColor, so only that row
        // should be drawn red.
        JSONObject params = new JSONObject().put("Title", "Speed").put("Items", new JSONArray()
                .put(new JSONObject().put("ID", "9600").put("Name", "9600 baud"))
                .put(new JSONObject().put("ID", "19200").put("Name", "19200 baud").put("RowColor", "#FF0000")));
        Intent intent = new Intent().putExtra("JSONParams", params.toString());
        ActivitySelector selector = Robolectric.buildActivity(ActivitySelector.class, intent).setup().get();
        ListView rows = selector.findViewById(R.id.lst);
        // The row view is built straight from the adapter at position 1, so its text and color can
        // be read without laying out the list.
        TextView second = rows.getAdapter().getView(1, null, rows).findViewById(R.id.txtTitle);
        assertEquals("19200 baud", second.getText().toString());
        assertEquals(Color.RED, second.getCurrentTextColor());

        shadowOf(rows).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The result holds the whole picked item as JSON text under JSONItem; its ID shows that
        // the second row was returned.
        assertEquals("19200", new JSONObject(shadowOf(selector).getResultIntent().getStringExtra("JSONItem")).getString("ID"));

        // Home leaves without a pick
        ActivitySelector other = Robolectric.buildActivity(ActivitySelector.class, intent).setup().get();
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    /**
     * Decodes the PNG and scans every column and row, counting pixels whose red channel is below
     * 128 as dark. The tests take a count above zero as drawn ink and zero as a blank pad.
     */
    private static int darkPixels(byte[] png) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
        return dark;
    }

    /**
     * Sends one down, move, up sequence across the pad, from (20,20) through (120,80) to
     * (200,150), with event times 10 ms apart, which draws a single stroke.
     */
    private static void stroke(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 150, 0));
    }

    /**
     * Clicks Sign and returns the image bytes under Bytes in the result intent, so the click must
     * already have produced a result.
     */
    private static byte[] sign(CaptureSignature screen) {
        screen.findViewById(R.id.btnSign).performClick();
        return shadowOf(screen).getResultIntent().getByteArrayExtra("Bytes");
    }

    @Test
    public void signaturePadReturnsTheDrawing() throws Exception {
        // Name set to true makes the screen ask for a typed name; GUID comes back unchanged in the
        // result.
        Intent intent = new Intent().putExtra("Name", true).putExtra("GUID", "sig-1");
        CaptureSignature screen = Robolectric.buildActivity(CaptureSignature.class, intent).setup().visible().get();
        View pad = ((LinearLayout) screen.findViewById(R.id.linearRoot)).getChildAt(0);
        // Queued main-thread work runs before the stroke, so the pad is ready to draw on.
        ShadowLooper.idleMainLooper();
        stroke(pad);

        // A name is asked for, and an empty one refused
        screen.findViewById(R.id.btnSign).performClick();
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.yourName)).setText("Ana Ruiz");
        byte[] drawn = sign(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The image starts with the PNG signature bytes 0x89, P, N, G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(drawn, 4));
        assertTrue(darkPixels(drawn) > 50);
        assertEquals("Ana Ruiz", shadowOf(screen).getResultIntent().getStringExtra("PrintName"));
        assertEquals("sig-1", shadowOf(screen).getResultIntent().getStringExtra("GUID"));

        // Clear empties the pad; Cancel returns nothing
        CaptureSignature again = Robolectric.buildActivity(CaptureSignature.class).setup().visible().get();
        View pad2 = ((LinearLayout) again.findViewById(R.id.linearRoot)).getChildAt(0);
        ShadowLooper.idleMainLooper();
        stroke(pad2);
        again.findViewById(R.id.btnClear).performClick();
        // After Clear, the signed image has no dark pixels, so the earlier stroke was wiped. This
        // screen has no Name extra, so Sign succeeds without a name.
        assertEquals(0, darkPixels(sign(again)));
        CaptureSignature cancelled = Robolectric.buildActivity(CaptureSignature.class).setup().get();
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void nfcTagsReachTheCommandProcessorOrTheScreen() throws Exception {
        Registry app = (Registry) RuntimeEnvironment.getApplication();
        SerialPortsTest.TagCommands.tags.clear();
        app.coreAppInfo.APPLICATION_COMMAND_CLASS = SerialPortsTest.TagCommands.class.getName();
        // A mock tag with a three-byte id and no technologies; its id should be read as hex, so 04
        // A1 5C gives 04A15C.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x5C}, new int[0], new android.os.Bundle[0], 0);
        Intent discovered = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);

        // Delivering the discovery intent to an open screen hands the tag to the configured
        // command class, which records it in TagCommands.tags.
        Robolectric.buildActivity(ActivitySelector.class).setup().newIntent(discovered);
        assertEquals(1, SerialPortsTest.TagCommands.tags.size());
        NfcTag read = SerialPortsTest.TagCommands.tags.get(0);
        assertEquals("04A15C", read.UniqueID.toUpperCase());
        assertEquals(NfcTag.enumReader.PhoneReader, read.Reader);

        app.coreAppInfo.APPLICATION_COMMAND_CLASS = "";
        SerialPortsTest.TagScreen screen = Robolectric.buildActivity(SerialPortsTest.TagScreen.class).setup().newIntent(discovered).get();
        assertEquals(1, screen.tags.size());
        // The processor's list still holds one tag, so once the class is cleared the tag reaches
        // only the screen.
        assertEquals(1, SerialPortsTest.TagCommands.tags.size());
    }
}
