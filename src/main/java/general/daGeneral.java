/*
 * Checks the local SQLite ModulePermissions table for at least one non-deleted row that matches
 * the given filters. A ConnectionManager connection is opened around the query and closed in
 * finally.
 */
package general;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class daGeneral {

	public boolean HasPermissions(String ModuleKey, String PermissionCode, int UserID) {

		boolean rs = false;
		ConnectionManager cManager = null;
		Cursor cursor = null;
		try {
			cManager = new ConnectionManager();
			cManager.GetConnection();
			SQLiteDatabase db = cManager.sqliteDBInstance;
			boolean hasRows = false;
			StringBuilder query = new StringBuilder();
			List<String> args = new ArrayList<>();

			query.append("SELECT 1 as hasPermissions, ID FROM ModulePermissions WHERE 1=1");

			// An empty ModuleKey or PermissionCode, or a UserID of -1, drops that filter. For
			// example, ("", "EDIT", -1) matches any module and any user with that permission code.
			if (!ModuleKey.equals("")) {
				query.append(" AND ModuleKey = ?");
				args.add(ModuleKey);
			}

			if (!PermissionCode.equals("")) {
				query.append(" AND PermissionCode = ?");
				args.add(PermissionCode);
			}

			// UserID is an int, so it is appended to the query text directly instead of being
			// bound as an argument.
			if (UserID != -1)
				query.append(" AND UserID = " + UserID);

			query.append(" AND IsDeleted <> 1");
			query.append(" LIMIT 1");


			cursor =
					db.rawQuery(query.toString(), args.toArray(new String[0]));

			// The result is true only if a row exists; query failures are published and leave it
			// false.
			hasRows = (cursor != null && cursor.moveToFirst());
			cursor.close();
			rs = hasRows;


		} catch (SQLiteException e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "HasPermissions", false);
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "HasPermissions", false);
		} finally {

			cManager.CloseConnection();
		}
		return rs;
	}

}
