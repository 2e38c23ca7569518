/*
 * Robolectric tests of the data layer. One writes a PNG through beBinary and reads it back as a
 * bitmap, then checks that a file name without an extension is refused. The other publishes an
 * exception into ExceptionsLog, inserts aged rows into several tables with plain SQL and checks
 * which ones brSync.Maintenance purges, files included. Row ages come from hoursAgo, so they are
 * relative to the current time.
 */
package dataaccess;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import binaries.beBinary;
import exceptions.ExceptionManager;
import general.Registry;
import synchronization.brSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static synchronization.SyncStandIn.scalar;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SQLiteDatabase db() throws Exception {
        // A new ConnectionManager per call; GetConnection has to run before sqliteDBInstance can
        // be read.
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        return cm.sqliteDBInstance;
    }

    /** A UTC date some hours ago, as the rows hold it. */
    private static String hoursAgo(int hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The 3600000L keeps the product a long: 8 * 24 hours gives 691200000 ms back from now,
        // formatted in UTC.
        return format.format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    private void binary(String guid, int uploaded, File file) throws Exception {
        db().execSQL("INSERT INTO Binaries (GUID, CompanyID, LocalPath, TypeID, Entity, EntityGUID, CreatedOn, CreatedBy, Uploaded, UpdatedOn) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{guid, 1, file.getPath(), 1, 1, "E", 0, 0, uploaded, hoursAgo(8 * 24)});
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBinaryIsWrittenToItsFileAndReadBack() throws Exception {
        // The trailing slash is needed because LocalPath joins the folder and the file name
        // directly.
        Registry.BINARIES_FOLDER = folder.getRoot().getPath() + "/";
        Bitmap drawn = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
        beBinary signature = new beBinary();
        signature.GUID = "sig-1";
        signature.TypeID = beBinary.enumBinaryType.SIGNATURE;
        signature.FileName = "driver.signature.png";
        signature.Bytes = png.toByteArray();

        assertTrue(signature.WriteBinaryFile());
        // The file is named after the GUID plus the file name's last extension:
        // "driver.signature.png" becomes "sig-1.png".
        assertEquals(Registry.BINARIES_FOLDER + "sig-1.png", signature.LocalPath);
        assertEquals(png.size(), signature.SizeBytes, 0);
        Bitmap read = signature.GetImage();
        assertEquals(40, read.getWidth());
        assertEquals(Color.BLUE, read.getPixel(5, 5));
        // The sized overload gives a 10-pixel-wide image from the 40 by 20 original.
        assertEquals(10, signature.GetImage(10, 10).getWidth());

        // A file name without an extension can't be written
        beBinary nameless = new beBinary();
        nameless.TypeID = beBinary.enumBinaryType.PICTURE;
        nameless.FileName = "photo";
        nameless.Bytes = new byte[]{1};
        try {
            nameless.WriteBinaryFile();
            fail();
        } catch (Exception expected) {
            assertEquals("Binary Extension is required", expected.getMessage());
        }
    }

    @Test
    public void exceptionsAreLoggedAndMaintenancePurgesOldRows() throws Exception {
        TimeZone local = TimeZone.getDefault();
        // The cutoffs below must hold with a local clock six hours behind the UTC the rows store.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-06:00")); // a device behind UTC
        try {
            ExceptionManager.Publish(new IllegalStateException("reader lost"), "Tests", "run");
            // scalar returns text, so counts are compared as strings.
            assertEquals("1", scalar("SELECT COUNT(*) FROM ExceptionsLog WHERE ClassName = ? AND Message LIKE ?", "Tests", "%reader lost%"));

            // A 10-hour-old exception row goes, while the one just published stays.
            db().execSQL("INSERT INTO ExceptionsLog (GUID, Message, UpdatedOn) VALUES (?, ?, ?)", new Object[]{"old", "x", hoursAgo(10)});
            db().execSQL("INSERT INTO Commands (CommandTypeID, UpdatedOn) VALUES (?, ?)", new Object[]{1, hoursAgo(8 * 24)});
            db().execSQL("INSERT INTO Commands (CommandTypeID, UpdatedOn) VALUES (?, ?)", new Object[]{2, hoursAgo(6 * 24)});
            // After Maintenance the 8-day command and the DTC row aged 7 days and 2 hours are gone
            // and the 6-day command remains.
            db().execSQL("INSERT INTO DTCHistory (GUID, Protocol, DTCCode, Occurrences, UpdatedOn) VALUES (?, ?, ?, ?, ?)", new Object[]{"d", 1, "P0100", 1, hoursAgo(7 * 24 + 2)});
            File sent = folder.newFile("sent.jpg");
            File waiting = folder.newFile("waiting.jpg");
            binary("sent", 1, sent);
            // Both binaries are eight days old: the uploaded one loses its row and file, and the
            // one still waiting keeps both.
            binary("waiting", 0, waiting);

            assertTrue(new brSync().Maintenance());

            assertEquals("0", scalar("SELECT COUNT(*) FROM ExceptionsLog WHERE GUID = ?", "old"));
            assertEquals("1", scalar("SELECT COUNT(*) FROM ExceptionsLog WHERE ClassName = ?", "Tests"));
            assertEquals("1", scalar("SELECT COUNT(*) FROM Commands WHERE CommandTypeID = ?", "2"));
            assertEquals("1", scalar("SELECT COUNT(*) FROM Commands"));
            assertEquals("0", scalar("SELECT COUNT(*) FROM DTCHistory"));
            assertEquals("1", scalar("SELECT COUNT(*) FROM Binaries"));
            assertFalse(sent.exists());
            assertTrue(waiting.exists());
        } finally {
            // Restores the default time zone so later tests run in the usual zone.
            TimeZone.setDefault(local);
        }
    }
}
