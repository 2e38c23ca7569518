package exceptions;

import android.content.ContentValues;

import dataaccess.ConnectionManager;

import general.DateManagement;
import general.Registry;

import log.LogPublisher;

import utilities.Utilities;

public class ExceptionManager {

    public static void PublishThrow(Exception e, String cName, String methodName) throws Exception {

        try {
            // pass all the parameter on the method SaveExceptionLog to save the exception log
            SaveExceptionLog(methodName, cName, e);

            // print to the application log
            LogPublisher.Publish(cName, methodName, "Exception: " + e.getMessage());

            e.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        throw e;
    }

    public static void PublishThrow(Exception e, String cName, String methodName,boolean logException) throws Exception {

        try {
            if(logException) {

                SaveExceptionLog(methodName, cName, e);
            }
            // print to the application log
            LogPublisher.Publish(cName, methodName, "Exception: " + e.getMessage());

            e.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        throw e;
    }

    public static void Publish(Exception e, String cName, String methodName) {
        try {
            // pass all the parameter on the method SaveExceptionLog to save the exception log
            SaveExceptionLog(methodName, cName, e);

            // print to the application log
            LogPublisher.Publish(cName, methodName, "Exception: " + e.getMessage());

            e.printStackTrace();
        }
        catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    public static void Publish(Exception e, String cName, String methodName, boolean logException) {
        try {
            if(!methodName.equals("ExecuteScript")) {
                if (e != null) {
                    if(logException) {

                        SaveExceptionLog(methodName, cName, e);
                    }
                    // print to the application log
                    LogPublisher.Publish(cName, methodName, "Exception: " + e.getMessage());
                }


                e.printStackTrace();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean SaveExceptionLog(String methodName, String cName, Exception e) {
        long result = 0;
        ConnectionManager connectionManager = null;

        try {
            // get the registry instance
            Registry registry = Registry.GetInstance();

            // get the connection manager instance
            connectionManager = new ConnectionManager();
            connectionManager.GetConnection();

            // create the resource value pairs object (ContentValues) to pass as parameter on the insert of the db
            ContentValues contentResource = new ContentValues();

            // put the GUID of the transaction and the device id on the contentResource
            contentResource.put("GUID", Utilities.GetGUID());
            contentResource.put("DeviceID", registry.GetDeviceID());

            // put all the parameter on the contentResource object
            contentResource.put("Method", methodName);
            contentResource.put("ClassName", cName);
            contentResource.put("Message", e.getMessage());
            contentResource.put("Uploaded", 0);

            // put the user id.
            contentResource.put("UpdatedBy", registry.GetAttributeAsInt("UserID"));
            contentResource.put("UpdatedOn", DateManagement.UTCDateNowDB());

            // insert the Exception Log record on the Exceptions Log table.
            result = connectionManager.sqliteDBInstance.insert("ExceptionsLog", null, contentResource);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (connectionManager != null) {
                connectionManager.CloseConnection();
            }
        }

        return result > 0;
    }

}
