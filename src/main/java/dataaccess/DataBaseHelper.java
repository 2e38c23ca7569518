package dataaccess;

import android.database.sqlite.SQLiteDatabase;

import exceptions.ExceptionManager;

import general.ICoreDB;

/**
 * Esta clase se encarga de gestionar y proporcionar la persistencia de datos.
 * 
 */
public class DataBaseHelper extends DatabaseFramework implements ICoreDB{
	
	//Constantes
	private static final String dbName = "TSOPTCobranded"; //Nombre de la base de datos 

	private static final int version = 1; //Version de la base de datos
		
	/**
	 * Constructor que inicializa la Clase DatabaseFramework con el nombre y la version de la Base de datos
	 */
	public DataBaseHelper() {
		super(dbName, version);
	}
	

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {	
			super.onCreate(database);
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCreate");			
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int iOldVersion, int iNewerVersion) {
		try {
			super.onUpgrade(database, iOldVersion, iNewerVersion);
            this.onCreate(database);
        } catch (Exception e) {
        	ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onUpgrade");			
		}
	}

    @Override
    public boolean Maintenance() {
        boolean bResult = false;
        try {
            bResult = super.Maintenance();
        } catch (Exception e) {
            // Un fallo en el mantenimiento se reporta como falso
        }
        return bResult;
    }


}
