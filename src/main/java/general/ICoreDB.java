/*
 * A SQLite database module contract covers onCreate and onUpgrade callbacks, an alter helper
 * taking the database and SQL, a writable handle, maintenance, export and deletion.
 */
package general;

import android.database.sqlite.SQLiteDatabase;

public interface ICoreDB extends ICoreModule {

    void DeleteDatabase();

    boolean Maintenance();

    SQLiteDatabase GetWritableDatabase();

    boolean ExportDatabase();

    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void executeAlter(SQLiteDatabase db, String sql);
}
