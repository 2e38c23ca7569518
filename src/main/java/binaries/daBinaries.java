/*
 * Reads and writes rows of the SQLite Binaries table for beBinary objects. Each public method
 * opens its own ConnectionManager connection and closes it in a finally block, so the methods
 * share no state and need no call order. GetBinary maps one row found by GUID onto a beBinary,
 * SaveBinary inserts or updates a whole record by GUID, and UpdateBinaryExported marks a record as
 * exported with its repository details. The other methods count rows with TypeID 2 or reset
 * download attempts on them. GetBinary reports errors with ExceptionManager.PublishThrow, while
 * the others call Publish and return their default result.
 */
package binaries;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

public class daBinaries
{
	/**
	 * Returns null when no row has the given GUID. Nullable columns are copied only when not null,
	 * so their fields keep the defaults of a new beBinary. Entity, TypeID and Uploaded are read
	 * without a null check. Failures go to ExceptionManager.PublishThrow, and the method declares
	 * throws Exception.
	 */
	public beBinary GetBinary(String binaryGUID) throws Exception
	{
		beBinary binary = null;
		Cursor sqliteCursor = null;
		ConnectionManager dbConnectionManager = null;			
		
		try
		{
			//Open the SQLite connection
			dbConnectionManager = new ConnectionManager();
			dbConnectionManager.GetConnection();
			String sqlText = "";
			
			//Get binary
			sqlText = "SELECT "
					+ "GUID, Entity, EntityGUID, Ref1, LocalPath, Exported, TypeID, Uploaded, Latitude, Longitude, Provider, Accuracy, GpsDate "
					+ "FROM Binaries WHERE GUID = ?";
			
			// The GUID is passed as a bound argument, not spliced into the SQL. String.valueOf on
			// a null String gives the text "null", so a null GUID matches only a row whose GUID is
			// literally that text.
			sqliteCursor = dbConnectionManager.sqliteDBInstance.rawQuery(sqlText, new String[] { String.valueOf(binaryGUID) });
			
			//If the query obtained information
			if(sqliteCursor != null)
			{
				//If the query obtained information
				if(sqliteCursor.moveToFirst())
				{
					binary = new beBinary();
					binary.GUID = sqliteCursor.getString(sqliteCursor.getColumnIndex("GUID"));
					binary.Entity = sqliteCursor.getInt(sqliteCursor.getColumnIndex("Entity"));
					binary.EntityGUID = sqliteCursor.getString(sqliteCursor.getColumnIndex("EntityGUID"));
					if(!sqliteCursor.isNull(sqliteCursor.getColumnIndex("Ref1")))
						binary.Ref1 = sqliteCursor.getString(sqliteCursor.getColumnIndex("Ref1"));
					if(!sqliteCursor.isNull(sqliteCursor.getColumnIndex("LocalPath")))
						binary.LocalPath = sqliteCursor.getString(sqliteCursor.getColumnIndex("LocalPath"));
					if(!sqliteCursor.isNull(sqliteCursor.getColumnIndex("Exported")))
						binary.Exported = sqliteCursor.getInt(sqliteCursor.getColumnIndex("Exported"));
					
					// The stored integer is turned back into the enum through fromInteger.
					// SaveBinary writes TypeID.Value, so both methods must use the same numbering.
					binary.TypeID = beBinary.enumBinaryType.fromInteger(sqliteCursor.getInt(sqliteCursor.getColumnIndex("TypeID")));
					binary.Uploaded = sqliteCursor.getInt(sqliteCursor.getColumnIndex("Uploaded"));
					
					if(!sqliteCursor.isNull(sqliteCursor.getColumnIndex("Latitude")))
						binary.Latitude = sqliteCursor.getDouble(sqliteCursor.getColumnIndex("Latitude"));
					if(!sqliteCursor.isNull(sqliteCursor.getColumnIndex("Longitude")))
						binary.Longitude = sqliteCursor.getDouble(sqliteCursor.getColumnIndex("Longitude"));
					if(!sqliteCursor.isNull(sqliteCursor.getColumnIndex("Provider")))
						binary.Provider = sqliteCursor.getString(sqliteCursor.getColumnIndex("Provider"));
					if(!sqliteCursor.isNull(sqliteCursor.getColumnIndex("Accuracy")))
						binary.Accuracy = sqliteCursor.getFloat(sqliteCursor.getColumnIndex("Accuracy"));
					if(!sqliteCursor.isNull(sqliteCursor.getColumnIndex("GpsDate")))
						binary.GpsDate = sqliteCursor.getLong(sqliteCursor.getColumnIndex("GpsDate"));
				}
			}
			
			//Close the cursor
			sqliteCursor.close();
		}
		catch (Exception ex)
		{
			ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetBinary");
		}
		finally
		{
			dbConnectionManager.CloseConnection();
		}
		
		return binary;
	}
	
	/**
	 * Builds the full column set, checks by GUID whether the row exists, then updates or inserts
	 * it. Returns true only when the update changed a row or the insert returned a positive row
	 * ID. Otherwise, including after a published exception, it returns false.
	 */
	public boolean SaveBinary(beBinary binary) 
	{
		Cursor sqliteCursor = null;
		ConnectionManager dbConnectionManager = null;			
		boolean masterSave = false;

		try
		{
			//Open the SQLite connection
			dbConnectionManager = new ConnectionManager();
			dbConnectionManager.GetConnection();
			SQLiteDatabase sqliteDBInstance = dbConnectionManager.sqliteDBInstance;
			ContentValues contentValues = new ContentValues();
			Registry registry = Registry.GetInstance();
			
			//Set the masterinformation fields
			contentValues.put("GUID", binary.GUID);
			contentValues.put("CompanyID", binary.CompanyID);
			contentValues.put("LocalPath", binary.LocalPath);
			contentValues.put("TypeID", binary.TypeID.Value);
			contentValues.put("Entity", binary.Entity);
			contentValues.put("EntityGUID", binary.EntityGUID);
			contentValues.put("Ref1", binary.Ref1);
			contentValues.put("Latitude", binary.Latitude);
			contentValues.put("Longitude", binary.Longitude);
			contentValues.put("Provider", binary.Provider);
			// GpsDate is stored as its decimal text, for example 42 becomes "42". GetBinary reads
			// it back with getLong.
			contentValues.put("GpsDate", String.valueOf(binary.GpsDate));
			contentValues.put("Exported", binary.Exported);
			contentValues.put("RepositoryID", binary.RepositoryID);
			contentValues.put("RepositoryFolder", binary.RepositoryFolder);
			contentValues.put("FileName", binary.FileName);
			contentValues.put("SizeBytes", binary.SizeBytes);
			
			// CreatedBy and CreatedOn are set on every save, so an update replaces them with the
			// current user and time, just like UpdatedBy and UpdatedOn.
			contentValues.put("CreatedBy", registry.GetAttributeAsInt("UserID"));
			contentValues.put("CreatedOn", DateManagement.UTCDateNowDB());
			contentValues.put("UpdatedBy", registry.GetAttributeAsInt("UserID"));
			contentValues.put("UpdatedOn", DateManagement.UTCDateNowDB());
			// Every save, insert or update, sets Uploaded back to 0.
			contentValues.put("Uploaded", 0);
					
			//Define if binary exists on local database
			boolean exists = false;
			String whereClause = "GUID = ?";
			String[] whereArgs = new String[] { String.valueOf(binary.GUID) };
			// COUNT(1) always yields exactly one row, so the value in column 0 decides between
			// update and insert.
			String sQuery = "SELECT COUNT(1) rows FROM Binaries WHERE " + whereClause;
			sqliteCursor = sqliteDBInstance.rawQuery(sQuery, whereArgs);
			
			if(sqliteCursor != null)
				if(sqliteCursor.moveToNext())
					if(sqliteCursor.getInt(0) > 0)
						exists = true;
			
			//Update the binary if it exists, otherwise insert it
			if(exists)
			{
				// update returns the number of rows changed. insert returns the new row ID, or -1
				// on failure, which is why both results are tested with > 0.
				if(sqliteDBInstance.update("Binaries", contentValues,  whereClause, whereArgs) > 0)
					masterSave = true;
			}
			else
			{
				if(sqliteDBInstance.insert("Binaries", null, contentValues) > 0)
					masterSave = true;
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SaveBinary");
		}
		finally
		{
			if (sqliteCursor != null)
				sqliteCursor.close();
			dbConnectionManager.CloseConnection();
		}
		
		return masterSave;
	}
	
	/**
	 * Updates only the listed columns and leaves the rest of the row as it is. Exported and
	 * RepositoryID are always set to 1. Extension is written here but not by SaveBinary. Returns
	 * false when no row has the GUID or when an exception occurs. This method passes an extra
	 * false argument to Publish, unlike the other methods.
	 */
	public boolean UpdateBinaryExported(beBinary binary, String RepositoryFolder, String FileName, String Extension, long SizeBytes)
	{
		ConnectionManager dbConnectionManager = null;			
		boolean masterSave = false;
		
		try
		{
			//Open the SQLite connection
			dbConnectionManager = new ConnectionManager();
			dbConnectionManager.GetConnection();
			SQLiteDatabase sqliteDBInstance = dbConnectionManager.sqliteDBInstance;
			ContentValues contentValues = new ContentValues();
			
			//Set the masterinformation fields
			contentValues.put("GUID", binary.GUID);
			contentValues.put("Exported", 1);
			contentValues.put("RepositoryID", 1);
			contentValues.put("RepositoryFolder", RepositoryFolder);
			contentValues.put("FileName", FileName);
			contentValues.put("Extension", Extension);
			contentValues.put("SizeBytes", SizeBytes);
			
			if(sqliteDBInstance.update("Binaries", contentValues, "GUID = ?", new String[] { String.valueOf(binary.GUID) }) > 0)
				masterSave = true;
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "UpdateBinaryExported", false);
		}
		finally
		{
			dbConnectionManager.CloseConnection();
		}
		
		return masterSave;
	}
	
	/**
	 * Counts the rows whose TypeID is 2. Returns 0 if the cursor is empty or an exception is
	 * published.
	 */
	public int GetTotalImagesBinaries()
	{
		int TotalImagesBinaries = 0;
		Cursor sqliteCursor = null;
		ConnectionManager dbConnectionManager = null;			
		
		try
		{
			//Open the SQLite connection
			dbConnectionManager = new ConnectionManager();
			dbConnectionManager.GetConnection();
			
			//Count the image binaries
			String sqlText = "SELECT COUNT(*) TotalImagesBinaries FROM Binaries WHERE TypeID = 2;";
			
			sqliteCursor = dbConnectionManager.sqliteDBInstance.rawQuery(sqlText, null);
			
			//If the query obtained information
			if(sqliteCursor != null)
				if(sqliteCursor.moveToNext())
					TotalImagesBinaries = sqliteCursor.getInt(sqliteCursor.getColumnIndex("TotalImagesBinaries"));
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetTotalImagesBinaries");
		}
		finally
		{
			dbConnectionManager.CloseConnection();
		}
		
		return TotalImagesBinaries;
	}
	
	public int GetDownloadedImagesBinaries()
	{
		int TotalImagesBinaries = 0;
		Cursor sqliteCursor = null;
		ConnectionManager dbConnectionManager = null;			
		
		try
		{
			//Open the SQLite connection
			dbConnectionManager = new ConnectionManager();
			dbConnectionManager.GetConnection();
			
			//Count the image binaries already downloaded
			String sqlText = "SELECT COUNT(*) DownloadedImagesBinaries FROM Binaries WHERE TypeID = 2 AND ToDownload = 0;";
			
			
			// The query has no parameters, so it is run with a null argument array.
			sqliteCursor = dbConnectionManager.sqliteDBInstance.rawQuery(sqlText, null);
			
			//If the query obtained information
			if(sqliteCursor != null)
				if(sqliteCursor.moveToNext())
					TotalImagesBinaries = sqliteCursor.getInt(sqliteCursor.getColumnIndex("DownloadedImagesBinaries"));
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetDownloadedImagesBinaries");
		}
		finally
		{
			dbConnectionManager.CloseConnection();
		}
		
		return TotalImagesBinaries;
	}
	
	public boolean ReloadAttempsToDownload()
	{
		ConnectionManager dbConnectionManager = null;			
		boolean MasterResult = false;
		
		try
		{
			//Open the SQLite connection
			dbConnectionManager = new ConnectionManager();
			dbConnectionManager.GetConnection();
			SQLiteDatabase sqliteDBInstance = dbConnectionManager.sqliteDBInstance;
			ContentValues contentValues = new ContentValues();
			
			//Reset the attempts of image binaries still pending download
			contentValues.put("Attempts", 0);
			
			// update returns the number of rows changed, so a false result can mean either that no
			// row qualified or that an exception was published.
			if (sqliteDBInstance.update("Binaries", contentValues, "TypeID = 2 AND ToDownload = 1 AND Attempts > 2", null) > 0)
				MasterResult = true;
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ReloadAttempsToDownload");
		}
		finally
		{
			dbConnectionManager.CloseConnection();
		}
		
		return MasterResult;
	}
}
