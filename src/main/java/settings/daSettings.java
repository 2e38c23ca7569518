/*
 * Reads and writes rows of the local Settings table. Each call opens its own ConnectionManager
 * connection and closes it in finally. GetDeviceSetting returns the newest live row for an ID, or
 * null. SaveDeviceSetting updates the rows with that ID, or inserts one when there are none. It
 * stamps the row with the device, the current user and the UTC time, and marks it not uploaded.
 */
package settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import java.util.UUID;

// The device's settings, one row of the Settings table a SettingID
public class daSettings {

	public beSetting GetDeviceSetting(String settingID) {

		ConnectionManager cManager = null;
		Cursor cursor = null;
		try {
			cManager = new ConnectionManager();
			cManager.GetConnection();

			// A row whose IsDeleted is null counts as live; when several live rows share the ID,
			// the one with the latest UpdatedOn is taken.
			cursor = cManager.sqliteDBInstance.rawQuery("SELECT GUID, SettingID, UserID, Value, Value1, Value2, UpdatedOn FROM Settings "
					+ "WHERE SettingID = ? AND (IsDeleted IS NULL OR IsDeleted <> 1) ORDER BY UpdatedOn DESC LIMIT 1", new String[]{settingID});

			if (cursor != null && cursor.moveToNext()) {
				beSetting setting = new beSetting();
				setting.GUID = cursor.getString(0);
				setting.SettingID = cursor.getString(1);
				setting.UserID = cursor.getInt(2);
				// A null Value reads as "", the same as beSetting's default, so callers never get
				// a null main value.
				setting.Value = cursor.isNull(3) ? "" : cursor.getString(3);
				setting.Value1 = cursor.getString(4);
				setting.Value2 = cursor.getString(5);
				setting.UpdatedOn = DateManagement.UTCDateLong(cursor.getString(6));
				return setting;
			}
		} catch (Exception e) {
			// An error falls through to the same null return as "no such setting".
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetDeviceSetting");
		} finally {
			if (cursor != null) cursor.close();
			if (cManager != null) cManager.CloseConnection();
		}
		return null;
	}

	// Saved under its SettingID: a second save replaces the first
	public boolean SaveDeviceSetting(beSetting setting) {

		ConnectionManager cManager = null;
		try {
			cManager = new ConnectionManager();
			cManager.GetConnection();
			SQLiteDatabase db = cManager.sqliteDBInstance;
			Registry registry = Registry.GetInstance();

			String updatedOn = DateManagement.UTCDateNowDB();
			ContentValues data = new ContentValues();
			data.put("SettingID", setting.SettingID);
			data.put("DeviceID", registry.GetDeviceID());
			data.put("UserID", registry.GetAttributeAsInt("UserID"));
			data.put("Value", setting.Value);
			data.put("Value1", setting.Value1);
			data.put("Value2", setting.Value2);
			data.put("UpdatedOn", updatedOn);
			data.put("UpdatedBy", registry.GetAttributeAsInt("UserID"));
			data.put("Uploaded", 0);
			data.put("IsDeleted", 0);

			boolean saved;
			// The update covers every row with the ID, deleted ones included, and sets IsDeleted
			// back to 0. It leaves out GUID, so existing rows keep theirs.
			if (db.update("Settings", data, "SettingID = ?", new String[]{setting.SettingID}) > 0) {
				saved = true;
			} else {
				// An insert needs a GUID: the setting's own is used if set, otherwise a random
				// UUID is made and written back into the setting.
				if (setting.GUID == null || setting.GUID.equals(""))
					setting.GUID = UUID.randomUUID().toString();
				data.put("GUID", setting.GUID);
				saved = db.insert("Settings", null, data) != -1;
			}
			// The same string that was stored is converted back, so the object's UpdatedOn matches
			// the row.
			if (saved)
				setting.UpdatedOn = DateManagement.UTCDateLong(updatedOn);
			return saved;
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SaveDeviceSetting");
			return false;
		} finally {
			if (cManager != null) cManager.CloseConnection();
		}
	}
}
