/*
 * Saves a beMobileAction to the local MobileActions table as an upsert keyed by GUID. It first
 * counts the rows with that GUID, then updates or inserts, and closes the connection in finally.
 */
package general;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

public class daMobileActions {

	public boolean CreateMobileAction(beMobileAction Item) {

		ConnectionManager cManager = null;
		try {

			cManager = new ConnectionManager();
			cManager.GetConnection();
			SQLiteDatabase db = cManager.sqliteDBInstance;

			ContentValues data = new ContentValues();
			data.put("GUID", Item.GUID);
			data.put("AppID", Item.AppID);
			data.put("CompanyID", Item.CompanyID);
			data.put("UserID", Item.UserID);
			data.put("DeviceID", Item.DeviceID);
			data.put("ActionID", Item.ActionID);
			data.put("JSONAction", Item.JSONAction);
			// UpdatedBy takes the action's own UserID, and Uploaded resets to 0 on every save, so
			// an updated action is marked as not yet uploaded again.
			data.put("UpdatedBy", Item.UserID);
			data.put("UpdatedOn", DateManagement.UTCDateNowDB());
			data.put("Uploaded", 0);

			String whereClause = "GUID = ?";
			String[] whereArgs = new String[]{String.valueOf(Item.GUID)};

			Cursor cursor = db.rawQuery("SELECT COUNT(1) rows FROM MobileActions WHERE " + whereClause, whereArgs);

			boolean hasRecord = false;
			if (cursor != null && cursor.moveToNext())
				if (cursor.getInt(0) > 0)
					hasRecord = true;

			if (hasRecord) {
				// Success on this side means at least one row changed.
				int result = db.update("MobileActions", data, whereClause, whereArgs);
				if (result>0)
					return true;
				else
					return false;
			}
			else {
				// insert returns -1 on failure, so only a real row ID counts as success.
				long countRow = db.insert("MobileActions", null, data);

				if (countRow > 0)
					return true;
				else
					return false;
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "CreateMobileAction");
			return false;
		} finally {
			cManager.CloseConnection();
		}
	}
}
