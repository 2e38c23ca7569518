/*
 * An abstract SQLiteOpenHelper base that defines the app's local SQLite schema and the
 * housekeeping run against it. On first open, onCreate creates twelve tables one statement at a
 * time through executeAlter, and a version increase sends onUpgrade to rebuildDatabase, which
 * drops those tables and clears the default shared preferences. DeleteDatabase runs the same drop
 * and then calls onCreate again, so the schema comes back empty. ExportDatabase copies the live
 * database file into the logs folder. Maintenance prunes old or excess rows and files, with each
 * step isolated so that one failure does not stop the others.
 */
package dataaccess;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.Registry;

import gps.LocationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply only the database name and version. Every table definition, the drop list and
 * the maintenance rules live in this base class.
 */
public abstract class DatabaseFramework extends SQLiteOpenHelper {

    public DatabaseFramework(String databaseName, int databaseVersion) {
        // The context comes from the Registry singleton, so that singleton must be initialised
        // before any subclass is built. The null argument makes SQLite use its default cursor
        // factory.
        super(Registry.GetInstance().getApplicationContext(), databaseName, null,databaseVersion);
    }

    /**
     * A thin wrapper over getWritableDatabase. The first call on a new or older file is what makes
     * SQLiteOpenHelper run onCreate or onUpgrade, so every method below that calls this can
     * trigger schema creation.
     */
    public SQLiteDatabase GetWritableDatabase() {
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each CREATE goes through executeAlter, which catches its own errors. A failing table
        // therefore does not stop the tables after it, and this outer catch only sees errors
        // raised outside those calls.
        try {
            // The Uploaded column has a different default per table. It is 1 here and in
            // Companies, Users, ExceptionsLog and ModulePermissions, and 0 in Tracker,
            // MobileActions, Binaries, Settings and DTCHistory.
            String createQuery = "CREATE TABLE [SyncObjects] (" +
                                 "[ID] INTEGER PRIMARY KEY NOT NULL, " +
                                 "[TableName] TEXT NOT NULL, " +
                                 "[MappedColumns] TEXT NOT NULL DEFAULT '', " +
                                 "[FilterToApply] TEXT NOT NULL DEFAULT '', " +
                                 "[ExecOrder] INTEGER NOT NULL DEFAULT 0, " +
                                 "[ExecuteOn] TEXT NOT NULL DEFAULT '', " +
                                 "[AfterDownload_ClassName] TEXT NULL, " +
                                 "[IsDeleted] INTEGER DEFAULT 0, " +
                                 "[Uploaded] INTEGER NOT NULL DEFAULT 1," +
                                 "[UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, createQuery);

            createQuery = "CREATE TABLE [Companies] (" +
                          "[ID] INTEGER PRIMARY KEY NOT NULL, " +
                          "[Name] TEXT NOT NULL, " +
                          "[IsDeleted] INTEGER DEFAULT 0, " +
                          "[Uploaded] INTEGER NOT NULL DEFAULT 1, " +
                          "[UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, createQuery);

            createQuery = "CREATE TABLE [Users] (" +
                          "[ID] INTEGER PRIMARY KEY NOT NULL, " +
                          "[CompanyID] INTEGER NOT NULL, " +
                          "[DriverID] INTEGER NOT NULL DEFAULT -1, " +
                          "[FirstName] TEXT NOT NULL, " +
                          "[LastName] TEXT NOT NULL DEFAULT '', " +
                          "[Email] TEXT NOT NULL DEFAULT '', " +
                          "[Login] TEXT NOT NULL DEFAULT '', " +
                          "[Password] TEXT NOT NULL DEFAULT '', " +
                          "[Token] TEXT NOT NULL DEFAULT '', " +
                          "[TimeZone] TEXT NOT NULL, " +
                          "[DSTEnabled] INTEGER NOT NULL DEFAULT 0, " +
                          "[DistanceUnit] TEXT NULL, " +
                          "[TagUID] TEXT NULL, " +
                          "[Active] INTEGER DEFAULT 1, " +
                          "[ForceOnlineLogin] INTEGER NULL DEFAULT 0, " +
                          "[IsDeleted] INTEGER DEFAULT 0, " +
                          "[Uploaded] INTEGER DEFAULT 1," +
                          "[UpdatedBy] INTEGER NULL, " +
                          "[UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, createQuery);

            // Exceptions
            createQuery = "CREATE TABLE [ExceptionsLog](" +
                          "[GUID] TEXT PRIMARY KEY NOT NULL, " +
                          "[DeviceID] TEXT NULL, " +
                          "[Method] TEXT NULL, " +
                          "[ClassName] TEXT NULL, " +
                          "[Message] TEXT NULL, " +
                          "[Uploaded] INTEGER DEFAULT 1," +
                          "[UpdatedBy] INTEGER NULL, " +
                          "[UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, createQuery);

            // Tracker
            createQuery = "CREATE TABLE [Tracker] " +
                          "([ID] INTEGER PRIMARY KEY AUTOINCREMENT NULL, " +
                          "[EventID] INTEGER NOT NULL, " +
                          "[Speed] NUMERIC(10, 2) NULL, " +
                          "[Heading] NUMERIC(10, 2) NULL, " +
                          "[Latitude] NUMERIC(10, 8) NOT NULL, " +
                          "[Longitude] NUMERIC(10, 8) NOT NULL, " +
                          "[Accuracy] NUMERIC(10, 2) NULL, " +
                          "[Provider] INTEGER NOT NULL, " +
                          "[EventDate] NUMERIC(10, 0) NULL, " +
                          "[Message] TEXT NOT NULL, " +
                          "[Uploaded] INTEGER DEFAULT 0," +
                          "[UpdatedBy] INTEGER NULL, " +
                          "[CreatedOn] TEXT NOT NULL) ";
            // Tracker's ID is AUTOINCREMENT, so IDs keep rising and are never reused. Maintenance
            // relies on this when it trims the table with "ID < ?" relative to the newest message
            // ID.
            executeAlter(db, createQuery);

            // POIs
            createQuery = "CREATE TABLE [POIs] " +
                          "([ID] INTEGER PRIMARY KEY AUTOINCREMENT NULL, " +
                          "[Entity] INTEGER NOT NULL, " +
                          "[EntityID] INTEGER NOT NULL, " +
                          "[Heading] NUMERIC(10, 2) NULL, " +
                          "[Latitude] NUMERIC(10, 8) NOT NULL, " +
                          "[Longitude] NUMERIC(10, 8) NOT NULL, " +
                          "[Radius] NUMERIC(18, 6) NOT NULL DEFAULT 0.025000, " +
                          "[Distance] NUMERIC(18, 8) NULL, " +
                          "[ETAMaxSpeed] NUMERIC(10, 0) NULL) ";
            executeAlter(db, createQuery);

            // Mobile Actions
            createQuery = "CREATE TABLE [MobileActions] " +
                          "([GUID] TEXT PRIMARY KEY NOT NULL, " +
                          "[AppID] INTEGER NOT NULL, " +
                          "[CompanyID] INTEGER NULL, " +
                          "[UserID] INTEGER NULL, " +
                          "[DeviceID] TEXT NOT NULL, " +
                          "[ActionID] INTEGER NOT NULL, " +
                          "[JSONAction] TEXT NULL, " +
                          "[Uploaded] INTEGER DEFAULT 0," +
                          "[UpdatedBy] INTEGER NULL, " +
                          "[UpdatedOn] TEXT NOT NULL)";
            // GUID is the key here, not an integer, so these rows must be given their identifier
            // by whoever inserts them.
            executeAlter(db, createQuery);

            // Binaries
            createQuery = "CREATE TABLE [Binaries] " +
                          "([GUID] TEXT PRIMARY KEY NOT NULL, " +
                          "[CompanyID] INTEGER NOT NULL, " +
                          "[LocalPath] TEXT NULL, " +
                          "[TypeID] INTEGER NOT NULL, " +
                          "[Entity] INTEGER NOT NULL, " +
                          "[EntityGUID] TEXT NOT NULL, " +
                          "[Ref1] TEXT NULL, " +
                          "[Latitude] NUMERIC(10,8) NULL, " +
                          "[Longitude] NUMERIC(10,8) NULL, " +
                          "[Accuracy] NUMERIC(10,2) NULL, " +
                          "[Provider] TEXT NULL, " +
                          "[GpsDate] TEXT NULL, " +
                          "[Exported] INTEGER DEFAULT 0, " +
                          "[RepositoryID] INTEGER NULL, " +
                          "[RepositoryFolder] TEXT NULL, " +
                          "[FileName] TEXT NULL, " +
                          "[SizeBytes] NUMERIC(10, 0) NULL, " +
                          "[ToDownload] INTEGER DEFAULT 0, " +
                          "[Attempts] INTEGER DEFAULT 0, " +
                          "[TransferID] INTEGER NULL, " +
                          "[TransferState] TEXT NULL, " +
                          "[BytesTransferred] NUMERIC(10, 0) NULL, " +
                          "[BytesTotal] NUMERIC(10, 0) NULL, " +
                          "[CreatedOn] INTEGER NOT NULL, " +
                          "[CreatedBy] INTEGER NOT NULL, " +
                          "[IsDeleted] INTEGER DEFAULT 0, " +
                          "[Uploaded] INTEGER DEFAULT 0," +
                          "[UpdatedBy] INTEGER NULL, " +
                          "[UpdatedOn] TEXT NOT NULL)";
            // CreatedOn is declared INTEGER while UpdatedOn is TEXT. Maintenance ages Binaries
            // rows by UpdatedOn through SQLite datetime().
            executeAlter(db, createQuery);

            // Commands
            createQuery = "CREATE TABLE [Commands] " +
                          "([CommandGUID] TEXT NULL, " +
                          "[CommandTypeID] INTEGER NOT NULL, " +
                          "[AppCommand] TEXT NULL, " +
                          "[Command] TEXT NULL, " +
                          "[Source] INTEGER NULL, " +
                          "[UserID] INTEGER NULL, " +
                          "[Processed] INTEGER DEFAULT 0, " +
                          "[UpdatedOn] TEXT NOT NULL)";
            // Commands has no primary key and CommandGUID may be null, so duplicate rows are not
            // rejected by the schema.
            executeAlter(db, createQuery);

            // Settings
            createQuery = "CREATE TABLE [Settings] " +
                          "([GUID] TEXT PRIMARY KEY NOT NULL, " +
                          "[UserID] INTEGER NULL, " +
                          "[DeviceID] TEXT NULL, " +
                          "[SettingID] TEXT NOT NULL, " +
                          "[Value] TEXT NULL, " +
                          "[Value1] TEXT NULL, " +
                          "[Value2] TEXT NULL, " +
                          "[Value3] TEXT NULL, " +
                          "[UpdatedOn] TEXT NOT NULL, " +
                          "[UpdatedBy] INTEGER NULL, " +
                          "[Uploaded] INTEGER DEFAULT 0," +
                          "[IsDeleted] INTEGER DEFAULT 0)";
            executeAlter(db, createQuery);

            // Module Permissions
            createQuery = "CREATE TABLE [ModulePermissions] " +
                          "([ID] INTEGER NOT NULL, " +
                          "[UserID] TEXT NULL, " +
                          "[ModuleID] INTEGER NOT NULL, " +
                          "[ModuleKey] TEXT NOT NULL, " +
                          "[PermissionCode] TEXT NOT NULL, " +
                          "[IsDeleted] INTEGER DEFAULT 0, " +
                          "[Uploaded] INTEGER DEFAULT 1, " +
                          "[UpdatedOn] TEXT NOT NULL, " +
                          "PRIMARY KEY (ID, UserID))";
            // The key is the pair (ID, UserID), so the same permission ID can appear once per
            // user. UserID is TEXT here, unlike the INTEGER UserID columns in other tables.
            executeAlter(db, createQuery);

            // DTCHistory
            createQuery = "CREATE TABLE [DTCHistory] " +
                    "([GUID] TEXT PRIMARY KEY NOT NULL, " +
                    "[UnitID] INTEGER NULL, " +
                    "[ECMAddress] TEXT NULL, " +
                    "[Protocol] INTEGER NOT NULL, " +
                    "[DTCCode] TEXT NOT NULL, " +
                    "[Occurrences] INTEGER NOT NULL, " +
                    "[SPN] INTEGER NULL, " +
                    "[FMI] INTEGER NULL, " +
                    "[MID] INTEGER NULL, " +
                    "[PID] INTEGER NULL, " +
                    "[PIDData] TEXT NULL, " +
                    "[UpdatedBy] INTEGER NULL, " +
                    "[Uploaded] INTEGER DEFAULT 0, " +
                    "[UpdatedOn] TEXT NOT NULL, " +
                    "[IsDeleted] INTEGER DEFAULT 0)";
            executeAlter(db, createQuery);
        } catch(Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCreate", false);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Every version increase takes the same path whatever oldVersion and newVersion are,
            // so no table data is carried across a version change. Shared preferences are wiped as
            // well.
            rebuildDatabase(db);
        } catch(Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onUpgrade");
        }
    }

    // Drop all tables and clear the default shared preferences
    private void rebuildDatabase(SQLiteDatabase db) throws Exception {
        // IF EXISTS lets each drop succeed on a database where a table was never created. The list
        // covers the same twelve tables that onCreate builds, so any table added there needs a
        // matching line here.
        try {
            executeAlter(db, "DROP TABLE IF EXISTS [SyncObjects]");
            executeAlter(db, "DROP TABLE IF EXISTS [Companies]");
            executeAlter(db, "DROP TABLE IF EXISTS [Users]");
            executeAlter(db, "DROP TABLE IF EXISTS [Settings]");
            executeAlter(db, "DROP TABLE IF EXISTS [ExceptionsLog]");
            executeAlter(db, "DROP TABLE IF EXISTS [Tracker]");
            executeAlter(db, "DROP TABLE IF EXISTS [POIs]");
            executeAlter(db, "DROP TABLE IF EXISTS [MobileActions]");
            executeAlter(db, "DROP TABLE IF EXISTS [Binaries]");
            executeAlter(db, "DROP TABLE IF EXISTS [Commands]");
            executeAlter(db, "DROP TABLE IF EXISTS [ModulePermissions]");
            executeAlter(db, "DROP TABLE IF EXISTS [DTCHistory]");

            // Clear SharedPreferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            // commit writes the cleared preferences synchronously before returning, so they are
            // already empty when the caller continues to onCreate.
            editor.commit();
        } catch(Exception e) {
            // PublishThrow is used here instead of Publish, and the method declares throws
            // Exception. Its callers, onUpgrade and DeleteDatabase, each wrap the call in their
            // own catch.
            ExceptionManager.PublishThrow(e, this.getClass().getSimpleName(), "rebuildDatabase");
        }
    }

    /**
     * Runs any non-query SQL statement. Errors are reported and swallowed, so the caller cannot
     * tell whether the statement took effect.
     */
    public void executeAlter(SQLiteDatabase db, String query) {
        try {
            db.execSQL(query);
        } catch(Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "executeAlter");
        }
    }

    public boolean ExportDatabase() {
        boolean result = false;
        try {
            String backupDBPath;
            String deviceID;
            File currentDB;
            File backupDB;
            File data;
            FileChannel source;
            FileChannel destination;
            Registry registry;
            SQLiteDatabase database;

            // Opening the writable database can itself trigger onCreate or onUpgrade before the
            // copy starts.
            database = this.GetWritableDatabase();
            data = Environment.getDataDirectory();
            registry = Registry.GetInstance();
            deviceID = registry.GetDeviceID();
            // getName keeps only the last path segment, so the data-directory prefix has no effect
            // on the result. For a path ending in databases/main.db this yields main.db.
            backupDBPath = new File(data, database.getPath()).getName();

            // From
            currentDB = new File(database.getPath());
            // To
            backupDBPath = Registry.LOGS_FOLDER + backupDBPath + "_" + deviceID + "_" + String.valueOf(System.currentTimeMillis()) + ".sqlite";
            // Continuing that example, the copy is written to LOGS_FOLDER + "main.db_" + deviceID
            // + "_" + the current milliseconds + ".sqlite". Each export therefore gets a new file
            // rather than overwriting an earlier one.
            backupDB = new File(backupDBPath);

            try {
                source = new FileInputStream(currentDB).getChannel();
                destination = new FileOutputStream(backupDB).getChannel();
                // Copies source.size() bytes from position 0 of the source into the destination
                // channel. The file is copied as it sits on disk while this helper still holds it
                // open.
                destination.transferFrom(source, 0, source.size());
                source.close();
                destination.close();

                // result only becomes true once both channels have been closed after the copy.
                result = true;
            } catch (IOException e) {
                // An IOException while opening or copying is printed rather than published, and
                // the method returns false.
                e.printStackTrace();
            }
        } catch(Exception e) {
            // Any other failure is reported under the name ExportDB, which differs from the method
            // name.
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ExportDB");
        }

        return result;
    }

    public boolean Maintenance() {
        boolean result = false;
        try {
            // result is set true up front and only the outer catch resets it. A failure inside any
            // single cleanup step is caught locally and still leaves true.
            result = true;
            SQLiteDatabase db = GetWritableDatabase();

            // Exceptions log older than 8 hours
            try {
                // 28800000 ms is 8 × 60 × 60 × 1000, i.e. 8 hours. The cutoff is turned into a UTC
                // string so that it compares against UpdatedOn through SQLite Datetime().
                long time = System.currentTimeMillis() - 28800000L;
                db.delete("ExceptionsLog", "Datetime(UpdatedOn) <= Datetime(?)", new String[] { DateTimeFunctions.LocalDateToUTCString(new Date(time)) });
            } catch(Exception e) { e.printStackTrace(); }

            // Remove commands older than 7 days
            try {
                // 604800000 ms is 7 × 24 × 60 × 60 × 1000, i.e. 7 days. Commands are deleted
                // whatever their Processed value.
                long time = System.currentTimeMillis() - 604800000L;
                db.delete("Commands", "Datetime(UpdatedOn) <= Datetime(?)", new String[] { DateTimeFunctions.LocalDateToUTCString(new Date(time)) });
            } catch(Exception e) { e.printStackTrace(); }

            // Tracker circle buffer
            try {
                LocationService service = LocationService.GetInstance();
                if (service != null) {
                    // Trimming only happens when a LocationService instance exists and has
                    // recorded a positive message ID. Otherwise Tracker is left untouched.
                    if (service.lastMessageID > 0) {
                        // Keeps roughly the last MaxCircularBuffer rows. For example,
                        // lastMessageID 1500 with a buffer of 1000 gives 500, so IDs below 500 are
                        // deleted. With lastMessageID 800 the result is -200 and nothing is
                        // deleted.
                        long idToDelete = service.lastMessageID - LocationService.Settings.MaxCircularBuffer;
                        if (idToDelete > 0) {
                            db.delete("Tracker", "ID < ?", new String[] { String.valueOf(idToDelete) });
                        }
                    }
                }
            } catch(Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "Maintenance.Tracker", false); }

            // DTC History older than 7 days
            try {
                // Same 7-day cutoff as Commands, measured on UpdatedOn.
                long time = System.currentTimeMillis() - 604800000L;
                db.delete("DTCHistory", "Datetime(UpdatedOn) <= Datetime(?)", new String[] { DateTimeFunctions.LocalDateToUTCString(new Date(time)) });
            } catch(Exception e) { e.printStackTrace(); }

            // Binaries
            try {
                // Only rows already marked Uploaded = 1 whose UpdatedOn is more than 7 days before
                // SQLite's 'now' are selected. COALESCE turns a null LocalPath into an empty
                // string, which the equals check below depends on.
                String query = "SELECT GUID, COALESCE(LocalPath, '') as LocalPath FROM Binaries WHERE Uploaded = 1 AND datetime(UpdatedOn, '7 days') < datetime('now')";
                Cursor cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    // GUIDs and paths are gathered into a JSONArray and the cursor is closed
                    // before any delete runs, so no row is removed while the cursor is still
                    // reading the table.
                    JSONArray IDs = new JSONArray();
                    JSONObject obj;
                    while (cursor.moveToNext()) {
                        obj = new JSONObject();
                        obj.put("GUID", cursor.getString(cursor.getColumnIndex("GUID")));
                        obj.put("LocalPath", cursor.getString(cursor.getColumnIndex("LocalPath")));
                        IDs.put(obj);
                    }
                    cursor.close();
                    if (IDs.length() > 0) {
                        for(int i = 0; i < IDs.length(); i++) {
                            obj = IDs.getJSONObject(i);
                            // The row is deleted before its file. If the file removal then fails,
                            // the row is already gone, and the result of file.delete is not
                            // checked.
                            db.delete("Binaries", "GUID = ?", new String[] { obj.getString("GUID") });
                            // Delete file
                            if (!obj.getString("LocalPath").equals("")) {
                                File file = new File(obj.getString("LocalPath"));
                                if (file.exists())
                                    file.delete();
                            }
                        }
                    }
                }
            } catch(Exception e) { ExceptionManager.Publish(e, this.getClass().getSimpleName(), "Maintenance.Binaries", false); }
        } catch(Exception e) {
            // Reached only if something outside the per-step catches fails, such as opening the
            // writable database.
            result = false;
        }

        return result;
    }

    /**
     * Unlike onUpgrade, this drops every table, clears shared preferences and then runs onCreate
     * on the same connection, leaving an empty database with the full schema. Any failure is
     * published rather than rethrown, so callers get no signal that the reset did not complete.
     */
    public void DeleteDatabase() {
        try {
            SQLiteDatabase db = GetWritableDatabase();
            rebuildDatabase(db);
            onCreate(db);
        } catch(Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "DeleteDatabase", false);
        }
    }
}
