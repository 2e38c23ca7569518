/*
 * Reads and writes rows of the Commands table through a ConnectionManager, opening a new
 * connection on each call and closing it in finally. ExistCommand checks for a processed row with
 * the same GUID and type, and SaveCommand inserts a command row.
 */
package utilities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.beCommand;

public class daUtilities
{
	
	public boolean ExistCommand(beCommand command)
	{
		boolean result = false;
		ConnectionManager manager = null;
		Cursor cursor;
		try
		{
			manager = new ConnectionManager();
			manager.GetConnection();
			SQLiteDatabase sqliteDBInstance = manager.sqliteDBInstance;
			// Only rows with Processed = 1 match, so a stored but unprocessed command with the
			// same GUID and type gives false.
			cursor = sqliteDBInstance.rawQuery("SELECT * FROM Commands WHERE CommandGUID = ? AND CommandTypeID = ? AND Processed = 1",
					new String[] { command.CommandGUID, String.valueOf(command.CommandTypeID) });
			if (cursor != null && (cursor.moveToNext()))
				result = true;
			cursor.close();
		}
		catch (Exception e)
		{
			// Every failure, including a failed connection, is published and returned as false, so
			// the caller cannot tell an error from a missing command.
			ExceptionManager.Publish(e, getClass().getSimpleName(), "ValidateCommand");
			result = false;
		}
		finally
		{
			manager.CloseConnection();
		}
		return result;
	}
	public boolean SaveCommand(beCommand command)
	{
		boolean result = false;
		ConnectionManager manager = null;
		try
		{
			manager = new ConnectionManager();
			manager.GetConnection();
			SQLiteDatabase sqliteDBInstance = manager.sqliteDBInstance;
			ContentValues values = new ContentValues();
			values.put("CommandGUID", command.CommandGUID);
			values.put("CommandTypeID", command.CommandTypeID);
			values.put("Command", command.Command);
			values.put("Source", command.Source);
			values.put("Processed", command.Processed);
			// The timestamp comes from DateManagement's UTC database format, not from the command.
			values.put("UpdatedOn", DateManagement.UTCDateNowDB() );
			// insert returns the new row id, or -1 on error, so only a positive id counts as
			// success.
			result = sqliteDBInstance.insert("Commands", null, values) > 0;
		}
		catch (Exception e)
		{
			ExceptionManager.Publish(e, getClass().getSimpleName(), "SaveCommand");
			result = false;
		}
		finally
		{
			manager.CloseConnection();
		}
		return result;
	}
}
