package dataaccess;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import exceptions.ExceptionManager;

import general.ICoreDB;
import general.Registry;

import java.util.Hashtable;

/** Esta clase proporciona la persistencia de datos.
 */
public class ConnectionManager {
	
	public SQLiteDatabase sqliteDBInstance = null;  
	
	/**
	 * Este metodo establece una conexion con la base de datos.
	 * @throws Exception
	 */
	public void GetConnection() throws Exception{
		try{
			
			if(sqliteDBInstance == null || !sqliteDBInstance.isOpen())
			{
				Registry registry = Registry.GetInstance();
				String sDBConstructorName = registry.GetAttributeAsString("DBConstructor");    

				if(!sDBConstructorName.equals("")) {
					ICoreDB dbHelper = registry.GetModule(sDBConstructorName);
					sqliteDBInstance = dbHelper.GetWritableDatabase();

				} else throw new Exception("Please initialize DBClass (Registry.SetAttribute) as first instruction into the Main Application");
			}
			 
		}catch(Exception ex){
			ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetConnection", false);
		}
	}
	
	
	/**
	 * La conexion se mantiene abierta para reutilizarla; este metodo no realiza ninguna accion.
	 */
	public void CloseConnection(){
	}
	
	
	/**
	 * Este metodo obtiene la estructura de campos de una tabla determinada de la base de datos y la convierte a un arreglo dinamico.
	 * @param sTableName
	 * @return
	 */
	public Hashtable<String, String> GetFieldsSchema(String sTableName) {		
		Hashtable<String,String> lFields = new Hashtable<String, String>(); 
		String sSQL = "";
		Cursor oCursor = null;
		try {
			GetConnection();
			// El nombre de la tabla se entrecomilla como identificador
			sSQL = "PRAGMA table_info(\""+String.valueOf(sTableName).replace("\"", "\"\"")+"\")";
			oCursor = sqliteDBInstance.rawQuery(sSQL, null);  
			
			if(oCursor != null)
			{
				if (oCursor.getCount()>0){						 	                	 			 
					while(oCursor.moveToNext()){
						if (oCursor.getInt(oCursor.getColumnIndex("pk")) < 1 ){
							lFields.put(oCursor.getString(oCursor.getColumnIndex("name")),oCursor.getString(oCursor.getColumnIndex("type")));
						} 
					}
				}
			}
				
			
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetFieldsSchema");      	
		} finally {	
			if (oCursor != null && !oCursor.isClosed())
				oCursor.close();
			CloseConnection();
		}
		return lFields;
	} 
	
	/**
	 * Este metodo obtiene la estructura de campos que sean llaves de una tabla en especifico.
	 * @param sTableName
	 * @return
	 */
	public Hashtable<String, String> GetKeyFieldsSchema(String sTableName) {		
		Hashtable<String,String> lFields = new Hashtable<String, String>(); 
		String sSQL = "";
		Cursor oCursor = null;
		try {
			GetConnection();
			// El nombre de la tabla se entrecomilla como identificador
			sSQL = "PRAGMA table_info(\""+String.valueOf(sTableName).replace("\"", "\"\"")+"\")";
			oCursor = sqliteDBInstance.rawQuery(sSQL, null);  
			
			if(oCursor != null)
			{	
				if (oCursor.getCount()>0){						 	                	 			 
					while(oCursor.moveToNext()){
						if (oCursor.getInt(oCursor.getColumnIndex("pk")) > 0 ){
							lFields.put(oCursor.getString(oCursor.getColumnIndex("name")),oCursor.getString(oCursor.getColumnIndex("type")));
						} 
					}
				}  
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GetKeyFieldsSchema");      	
		} finally {	
			if (oCursor != null && !oCursor.isClosed())
				oCursor.close();
			CloseConnection();
		}
		return lFields;
	}
		

    /**
     * M&eacute;todos de Base de Datos
     */

    /**
     * M&eacute;todo que realiza el mantenimiento de la Base de Datos
     * @return regresa verdadero si la acci&oacute;n se completo de manera correcta o falso si ocurrio un error.
     * @throws Exception si alguna acci&oacute;n falla lanzamos una excepcion.
     */
    public boolean Maintenance() throws Exception, SQLException{
        boolean bResult = false;
        try{
            Registry registry = Registry.GetInstance();
            String sDBConstructorName = registry.GetAttributeAsString("DBConstructor");
            if(!sDBConstructorName.equals("")){
                ICoreDB dbHelper = registry.GetModule(sDBConstructorName);
                bResult = dbHelper.Maintenance();
            }else throw new Exception("DBConstructor was not configured in the registry");
        }catch(Exception ex) {
            CloseConnection();
        }
        return bResult;
    }

    /**
     * Exporta la informaci&oacute;n de la Base de Datos
     * @return regresa verdadero si la acci&oacute;n se completo de manera correcta o falso si ocurrio un error.
     * @throws Exception si alguna acci&oacute;n falla lanzamos una excepcion.
     */
    public boolean ExportDatabase() throws Exception, SQLException{
        boolean bResult = false;
        try{
            Registry registry = Registry.GetInstance();
            String sDBConstructorName = registry.GetAttributeAsString("DBConstructor");
            if(!sDBConstructorName.equals("")){
                ICoreDB dbHelper = registry.GetModule(sDBConstructorName);
                bResult = dbHelper.ExportDatabase();
            }else throw new Exception("DBConstructor was not configured in the registry");
        }catch(Exception ex) {
            CloseConnection();
        }
        return bResult;
    }





}
