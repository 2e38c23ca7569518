/*
 * Data-access helpers for synchronisation against the local SQLite database. Every method creates
 * its own ConnectionManager, works through its sqliteDBInstance and closes it in a finally block,
 * so calls share no state and need no particular order. The methods read the SyncObjects
 * configuration table, apply incoming rows as an insert or update, run raw SQL, and update single
 * Binaries rows by GUID. Most methods report errors through ExceptionManager and return a false or
 * error result, while the three SyncObjects readers declare throws Exception.
 */
package synchronization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import binaries.beBinary;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.Registry;

import java.util.ArrayList;

public class daSync
{
	/**
	 * Applies one incoming row to tableName and returns a code whose letter tells the path taken:
	 * "U" for update, "I" for insert, "E" for error, followed by whether it worked. whereClause is
	 * pasted into the SQL text, so it must already be valid SQL, and an empty string means the
	 * whole table.
	 */
	public String ExecuteStatements(String tableName, ContentValues statements, String whereClause)
	{
		String result = "U:false";
		ConnectionManager cm = null;

		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			SQLiteDatabase db = cm.sqliteDBInstance;
			// An empty whereClause counts every row in the table, so any non-empty table takes the
			// update path.
			Cursor cursor = db.rawQuery("SELECT Count(1) rows FROM " + tableName + (whereClause.equals("") ? "" : " WHERE " + whereClause), null);
			boolean rowExists = false;

			if (cursor != null && cursor.moveToNext())
			{
				int cntRows = cursor.getInt(cursor.getColumnIndex("rows"));
				if (cntRows > 0)
					rowExists = true;
			}
			cursor.close();
			// The update is narrowed to rows with Uploaded = 1. If whereClause "ID = 5" matches
			// one row whose Uploaded is 0, the count is 1, the filter becomes "ID = 5 and Uploaded
			// = 1", nothing is updated, and the initial "U:false" is returned. A pending local row
			// is therefore neither overwritten nor duplicated.
			if (rowExists)
			{
				if (whereClause.equals(""))
					whereClause += " Uploaded = 1";
				else
					whereClause += " and Uploaded = 1";
				if (db.update(tableName, statements, whereClause, null) > 0)
					result = "U:true";
			}
			else
			{
				// SQLiteDatabase.insert returns the new row id, or -1 on failure, so any value of
				// 0 or more counts as success.
				if (db.insert(tableName, null, statements) >= 0)
					result = "I:true";
				else
					result = "E:false";
			}
		}
		catch (Exception ex)
		{
			result = "E:false";
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "ExecuteStatements");
		}
		finally
		{
			cm.CloseConnection();
		}

		return result;
	}

	/**
	 * Runs the script text as a single execSQL call and returns true when it does not throw.
	 * fileName is only a parameter here and does not affect what runs.
	 */
	public boolean ExecuteScript(String fileName, String script)
	{
		ConnectionManager cm = null;
		
		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			// execSQL runs one statement that returns no data, so a script with several statements
			// or a SELECT must not be passed here as-is.
			cm.sqliteDBInstance.execSQL(script);
			return true;
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "ExecuteScript");
			return false;
		}
		finally
		{
			cm.CloseConnection();
		}
	}

	/**
	 * Same as ExecuteScript, but the failure is published with an extra false argument to
	 * ExceptionManager.Publish.
	 */
	public boolean ExecuteQuery(String query)
	{
		ConnectionManager cm = null;

		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			cm.sqliteDBInstance.execSQL(query);
			return true;
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "ExecuteQuery", false);
		}
		finally
		{
			cm.CloseConnection();
		}

		return false;
	}

	/**
	 * The result reflects only whether GetConnection succeeds, since nothing is read or written in
	 * between.
	 */
	public boolean SaveACK(int tableID, String rowID)
	{
		ConnectionManager cm = null;
		
		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			return true;
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "SaveACK");		
		}
		finally
		{
			cm.CloseConnection();
		}		
		
		return false;
	}
	
	/**
	 * With an empty tableName, this lists all configured sync objects ordered by ExecOrder. With a
	 * non-empty tableName, it fetches the row for that table, bound as a parameter. It returns
	 * null only when the cursor is null.
	 */
	public ArrayList<beSyncObject> GetSyncObjects(String tableName) throws Exception
	{
		ConnectionManager cm = null;
		ArrayList<beSyncObject> list = null;

		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			//it could be used for single table sync
			SQLiteDatabase db = cm.sqliteDBInstance;
			// Boolean.valueOf yields true only for the text "true" in any letter case, so a
			// missing or different registry value means false.
			boolean wifiEnabled = Boolean.valueOf(Registry.GetInstance().GetAttributeAsString("WiFiEnabled"));

			// Tracker is always left out of the full list. ExceptionsLog is also left out unless
			// WiFiEnabled is true. The single-table query applies neither exclusion and has no
			// ORDER BY.
			String sql = tableName.equals("") ?
					wifiEnabled ? 
						"SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder FROM SyncObjects WHERE NOT TableName IN('Tracker') ORDER BY ExecOrder" :
						"SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder FROM SyncObjects WHERE NOT TableName IN('Tracker', 'ExceptionsLog') ORDER BY ExecOrder" :
					"SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder FROM SyncObjects WHERE TableName = ?";
			String[] sqlArgs = tableName.equals("") ? null : new String[] { tableName };

			Cursor cursor = db.rawQuery(sql, sqlArgs);

			if (cursor != null)
			{
				list = new ArrayList<beSyncObject>();

				while (cursor.moveToNext())
				{
					beSyncObject syncObject = new beSyncObject();

					syncObject.ID = cursor.getInt( cursor.getColumnIndex("ID") );
					syncObject.TableName = cursor.getString( cursor.getColumnIndex("TableName") );
					syncObject.MappedColumns = cursor.getString( cursor.getColumnIndex("MappedColumns") );
					syncObject.FilterToApply = cursor.getString( cursor.getColumnIndex("FilterToApply") );
					syncObject.ExecOrder = cursor.getInt( cursor.getColumnIndex("ExecOrder") );

					list.add(syncObject);
				}
				cursor.close();
			}
		}
		catch (Exception ex)
			{ ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "GetSyncObjects"); }
		finally
		{
			cm.CloseConnection();
		}

		return list;
	}
	
	/**
	 * Lists only sync objects marked ExecuteOn = 'UPLOAD', in ExecOrder, applying the same
	 * WiFiEnabled rule for ExceptionsLog as GetSyncObjects.
	 */
	public ArrayList<beSyncObject> GetSyncObjectsUpload() throws Exception
	{
		ConnectionManager cm = null;
		ArrayList<beSyncObject> list = null;

		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			SQLiteDatabase db = cm.sqliteDBInstance;
			boolean wifiEnabled = Boolean.valueOf(Registry.GetInstance().GetAttributeAsString("WiFiEnabled"));
			// COALESCE turns a NULL AfterDownload_ClassName into '', so callers get an empty
			// string rather than null for that field.
			String sql = wifiEnabled ?
					"SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder, COALESCE(AfterDownload_ClassName, '') as AfterDownload_ClassName FROM SyncObjects WHERE ExecuteOn = 'UPLOAD' AND NOT TableName IN('Tracker') ORDER BY ExecOrder" :
					"SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder, COALESCE(AfterDownload_ClassName, '') as AfterDownload_ClassName FROM SyncObjects WHERE ExecuteOn = 'UPLOAD' AND NOT TableName IN('Tracker', 'ExceptionsLog') ORDER BY ExecOrder";

			Cursor cursor = db.rawQuery(sql, null);

			if (cursor != null)
			{
				list = new ArrayList<beSyncObject>();

				while (cursor.moveToNext())
				{
					beSyncObject syncObject = new beSyncObject();

					syncObject.ID = cursor.getInt( cursor.getColumnIndex("ID") );
					syncObject.TableName = cursor.getString( cursor.getColumnIndex("TableName") );
					syncObject.MappedColumns = cursor.getString( cursor.getColumnIndex("MappedColumns") );
					syncObject.FilterToApply = cursor.getString( cursor.getColumnIndex("FilterToApply") );
					syncObject.ExecOrder = cursor.getInt( cursor.getColumnIndex("ExecOrder") );
					syncObject.AfterDownload_ClassName = cursor.getString( cursor.getColumnIndex("AfterDownload_ClassName") );

					list.add(syncObject);
				}
				cursor.close();
			}
		}
		catch (Exception ex)
			{ ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "GetSyncObjects"); }
		finally
		{
			cm.CloseConnection();
		}

		return list;
	}	
	
	/**
	 * Lists DOWNLOAD sync objects that name an after-download class. Rows whose class name is NULL
	 * or empty are filtered out by the same COALESCE test. Without ORDER BY, the order is whatever
	 * SQLite returns, not ExecOrder.
	 */
	public ArrayList<beSyncObject> GetSyncObjectsWithAfterDownload() throws Exception
	{
		ArrayList<beSyncObject> list = null;
		ConnectionManager cm = null;

		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			SQLiteDatabase db = cm.sqliteDBInstance;
			String sql = 
					"SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder, COALESCE(AfterDownload_ClassName, '') as AfterDownload_ClassName " + 
					"FROM SyncObjects WHERE ExecuteOn = 'DOWNLOAD' AND COALESCE(AfterDownload_ClassName, '') <> ''";

			Cursor cursor = db.rawQuery(sql, null);

			if (cursor != null)
			{
				list = new ArrayList<beSyncObject>();

				while (cursor.moveToNext())
				{
					beSyncObject syncObject = new beSyncObject();

					syncObject.ID = cursor.getInt( cursor.getColumnIndex("ID") );
					syncObject.TableName = cursor.getString( cursor.getColumnIndex("TableName") );
					syncObject.MappedColumns = cursor.getString( cursor.getColumnIndex("MappedColumns") );
					syncObject.FilterToApply = cursor.getString( cursor.getColumnIndex("FilterToApply") );
					syncObject.ExecOrder = cursor.getInt( cursor.getColumnIndex("ExecOrder") );
					syncObject.AfterDownload_ClassName = cursor.getString( cursor.getColumnIndex("AfterDownload_ClassName") );

					list.add(syncObject);
				}
				cursor.close();
			}
		}
		catch (Exception ex)
			{ ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "GetSyncObjectsWithAfterDownload"); }
		finally
		{
			cm.CloseConnection();
		}

		return list;
	}
	
	/**
	 * Delegates to ConnectionManager.Maintenance without calling GetConnection first. It returns
	 * false only when an exception is caught.
	 */
	public boolean Maintenance()
	{
		ConnectionManager cm = null;
		
		try
		{
			cm = new ConnectionManager();
			return cm.Maintenance();
		}
		catch (Exception ex)
			{ ExceptionManager.Publish(ex, getClass().getSimpleName(), "Maintenance");}
		finally
		{
			cm.CloseConnection();
		}	

		return false;
	}
	
	/**
	 * Marks a binary as exported and records where it was stored, matching the row by binary.GUID.
	 * It returns true when at least one row was updated. RepositoryID is always written as 1,
	 * whatever the repository argument is.
	 */
	public boolean UpdateBinaryExported(beBinary binary, String repository, String fileName, String localPath, long sizeBytes)
	{
		ConnectionManager cm = null;
		boolean success = false;
		
		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			ContentValues contentValues = new ContentValues();	
			SQLiteDatabase db = cm.sqliteDBInstance;
			
			// GUID is written back with the same value it is matched on, so the key does not
			// change.
			contentValues.put("GUID", binary.GUID);
			contentValues.put("Exported", 1);
			contentValues.put("RepositoryID", 1);
			contentValues.put("RepositoryFolder", repository);
			contentValues.put("FileName", fileName);
			contentValues.put("SizeBytes", sizeBytes);
			
			if (db.update("Binaries", contentValues, "GUID = ?", new String[] { String.valueOf(binary.GUID) }) > 0)
				success = true;			
			
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UpdateBinaryExported", false);
		}
		finally
		{
			cm.CloseConnection();
		}
		
		return success;
	}

	/**
	 * Marks a binary as deleted without removing the row. It stamps UpdatedOn with the current UTC
	 * time from DateTimeFunctions.
	 */
	public boolean UpdateBinaryDeleted(beBinary binary)
	{
		ConnectionManager cm = null;		
		boolean success = false;
		
		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			SQLiteDatabase db = cm.sqliteDBInstance;
			String timeStamp = DateTimeFunctions.GetUTCDateTimeAsString();
			ContentValues itemValues = new ContentValues();
			
			itemValues.put("IsDeleted", 1);
			// Setting Uploaded to 0 matters because ExecuteStatements only overwrites rows whose
			// Uploaded is 1. A later incoming row for this binary therefore cannot replace the
			// local deletion.
			itemValues.put("Uploaded", 0);
			itemValues.put("UpdatedOn", timeStamp);
			
			if (db.update("Binaries", itemValues, "GUID = ?", new String[] { String.valueOf(binary.GUID) }) > 0)
				success = true;			
			
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UpdateBinaryDeleted");
		}
		finally
		{
			cm.CloseConnection();
		}
		
		return success;
	}
	
	/**
	 * Records the progress of one transfer on the Binaries row keyed by binaryGUID. It returns
	 * false when no row has that GUID or the update throws.
	 */
	public boolean UpdateBinaryTransfer(String binaryGUID, int transferID, String transferState, long bytesTransferred, long bytesTotal)
	{
		ConnectionManager cm = null;		
		boolean success = false;
		
		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			SQLiteDatabase db = cm.sqliteDBInstance;
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("TransferID", transferID);
			contentValues.put("TransferState", transferState);
			contentValues.put("BytesTransferred", bytesTransferred);
			contentValues.put("BytesTotal", bytesTotal);
			
			if (db.update("Binaries", contentValues, "GUID = ?", new String[] { String.valueOf(binaryGUID) }) > 0)
				success = true;			
			
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UpdateBinaryTransfer");
		}
		finally
		{
			cm.CloseConnection();
		}
		
		return success;
	}
	
	/**
	 * Writes binary.Attempts exactly as given. Any increment must be done by the caller before
	 * this call.
	 */
	public boolean UpdateBinaryAttempts(beBinary binary)
	{
		boolean success = false;
		ConnectionManager cm = null;
		
		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			SQLiteDatabase db = cm.sqliteDBInstance;
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("Attempts", binary.Attempts);
			
			if (db.update("Binaries", contentValues, "GUID = ?", new String[] { String.valueOf(binary.GUID) }) > 0)
				success = true;			
			
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UpdateBinaryAttempts");
		}
		finally
		{
			cm.CloseConnection();
		}
		
		return success;
	}

	
	public boolean UpdateBinaryDownloaded(beBinary binary)
	{
		boolean success = false;
		ConnectionManager cm = null;
		
		try
		{
			cm = new ConnectionManager();
			cm.GetConnection();

			SQLiteDatabase db = cm.sqliteDBInstance;
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("ToDownload", 0);
			contentValues.put("LocalPath", binary.LocalPath);
			contentValues.put("SizeBytes", binary.SizeBytes);
			
			if (db.update("Binaries", contentValues, "GUID = ?", new String[] { String.valueOf(binary.GUID) }) > 0)
				success = true;			
			
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UpdateBinaryDownloaded");
		}
		finally
		{
			cm.CloseConnection();
		}
		
		return success;
	}

}
