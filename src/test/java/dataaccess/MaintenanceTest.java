package dataaccess;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import exceptions.ExceptionManager;
import synchronization.brSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SQLiteDatabase db() throws Exception {
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        return cm.sqliteDBInstance;
    }

    private static int count(String sql) throws Exception {
        Cursor c = db().rawQuery(sql, null);
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** A UTC date some hours ago, as the rows hold it. */
    private static String hoursAgo(int hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    private void binary(String guid, int uploaded, File file) throws Exception {
        db().execSQL("INSERT INTO Binaries (GUID, CompanyID, LocalPath, TypeID, Entity, EntityGUID, CreatedOn, CreatedBy, Uploaded, UpdatedOn) "
                + "VALUES (?, 1, ?, 1, 1, 'E', 0, 0, ?, ?)", new Object[]{guid, file.getPath(), uploaded, hoursAgo(8 * 24)});
    }

    @Test
    public void exceptionsAreLoggedAndMaintenancePurgesOldRows() throws Exception {
        TimeZone local = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-06:00")); // a device behind UTC
        try {
            ExceptionManager.Publish(new IllegalStateException("reader lost"), "Tests", "run");
            assertEquals(1, count("SELECT COUNT(*) FROM ExceptionsLog WHERE ClassName = 'Tests' AND Message LIKE '%reader lost%'"));

            db().execSQL("INSERT INTO ExceptionsLog (GUID, Message, UpdatedOn) VALUES ('old', 'x', ?)", new Object[]{hoursAgo(10)});
            db().execSQL("INSERT INTO Commands (CommandTypeID, UpdatedOn) VALUES (1, ?)", new Object[]{hoursAgo(8 * 24)});
            db().execSQL("INSERT INTO Commands (CommandTypeID, UpdatedOn) VALUES (2, ?)", new Object[]{hoursAgo(6 * 24)});
            db().execSQL("INSERT INTO DTCHistory (GUID, Protocol, DTCCode, Occurrences, UpdatedOn) VALUES ('d', 1, 'P0100', 1, ?)", new Object[]{hoursAgo(7 * 24 + 2)});
            File sent = folder.newFile("sent.jpg");
            File waiting = folder.newFile("waiting.jpg");
            binary("sent", 1, sent);
            binary("waiting", 0, waiting);

            assertTrue(new brSync().Maintenance());

            assertEquals(0, count("SELECT COUNT(*) FROM ExceptionsLog WHERE GUID = 'old'"));
            assertEquals(1, count("SELECT COUNT(*) FROM ExceptionsLog WHERE ClassName = 'Tests'"));
            assertEquals(1, count("SELECT COUNT(*) FROM Commands WHERE CommandTypeID = 2"));
            assertEquals(1, count("SELECT COUNT(*) FROM Commands"));
            assertEquals(0, count("SELECT COUNT(*) FROM DTCHistory"));
            assertEquals(1, count("SELECT COUNT(*) FROM Binaries"));
            assertFalse(sent.exists());
            assertTrue(waiting.exists());
        } finally {
            TimeZone.setDefault(local);
        }
    }
}
