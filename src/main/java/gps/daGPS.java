package gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import java.util.ArrayList;

public class daGPS {
	
	
	public long GetPOIsToCalculate(boolean Init, ArrayList<bePOI> POIs) throws Exception {
		ConnectionManager connectionManager = null;
		long TimeInMillis = -1; 
		try{
			connectionManager = new ConnectionManager();

			connectionManager.GetConnection();
			SQLiteDatabase db = connectionManager.sqliteDBInstance;
			
			long  currentTime = System.currentTimeMillis();
			
			
			String query ="SELECT ID, Entity, EntityID, COALESCE(Heading, -1) as Heading, Latitude, Longitude, Radius, COALESCE(Distance, -1) as Distance, COALESCE(ETAMaxSpeed, -1) as ETAMaxSpeed FROM POIs";
			
			if(!Init){
				query += " WHERE COALESCE(Distance, -1) <= "+ 2000 + " OR COALESCE(ETAMaxSpeed, "+ currentTime +") - " + currentTime+" <= 180000";			
			}
			
			query += " ORDER BY Distance";
			
			//Guardando la consulta en un objeto tipo cursor
			Cursor cursor = db.rawQuery(query, null);
			
			if (cursor == null)
				return -1;	
											
			while (cursor.moveToNext()) {
				
				bePOI poi = new bePOI();										
				poi.ID = cursor.getInt(cursor.getColumnIndex("ID"));
				poi.Entity = cursor.getInt(cursor.getColumnIndex("Entity"));
				poi.EntityID = cursor.getInt(cursor.getColumnIndex("EntityID"));
				poi.Heading = cursor.getInt(cursor.getColumnIndex("Heading"));						
				poi.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));				
				poi.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));				
				poi.RadiusMts = cursor.getDouble(cursor.getColumnIndex("Radius"));				
				poi.Distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
				poi.ETAMaxSpeed = cursor.getLong(cursor.getColumnIndex("ETAMaxSpeed"));
				
				poi.RealDistance = LocationService.currentBestLocation.distanceTo(poi.GetLocation());

				//Dentro del radio del POI la distancia se toma como cero
				double distance = poi.RealDistance;
				if(distance <= poi.RadiusMts)
					distance = 0;

				//Evento in
				if(distance == 0){
					
					//Se valida el ETA del siguiente evento solo si no está dentro del POI, de lo contrario se setea con 1 segundo para que en la siguiente iteracion calcule de nuevo el ETA
					if(poi.Distance != 0){																
						//Verificar si el heading es correcto
						if(poi.Heading == -1)
							poi.Event = bePOI.enumPOIEvent.IN;
						
						else if(LocationService.currentBestLocation.hasBearing()){
							int BearingBase = Math.round(LocationService.currentBestLocation.getBearing());
							int BearingMax = poi.Heading + 30;
							int BearingMin = poi.Heading - 30;
							boolean ok = false;
							
							//Validar si está en los 360 grados
							if(BearingMin >= 0 && BearingMax <= 360){
								
								if(BearingBase >= BearingMin && BearingBase <= BearingMax){
									poi.Event = bePOI.enumPOIEvent.IN;					
									ok = true;
								}
							}
							else{
								//Cuando está crusando el cero
								if(BearingMin < 0){
									if(BearingBase < 330 + poi.Heading && (BearingBase < 0 || BearingBase > poi.Heading + 30)){										
									}
									else{
										poi.Event = bePOI.enumPOIEvent.IN;		
										ok = true;
									}
								}
								//Cuando está crusando los 360 grados
								else{
									if(BearingBase < poi.Heading - 30&& (BearingBase < 0 || BearingBase > poi.Heading + 30 - 360)){
									}
									else{
										poi.Event = bePOI.enumPOIEvent.IN;
										ok = true;
									}
								}
							}
							//Si el heading es incorrecto se conserva la distancia real
							if(!ok)
								distance = poi.RealDistance;								
						}
						//Without a bearing the heading can't be checked: the real distance is kept until a fix has one
						else
							distance = poi.RealDistance;
					}
				
					poi.Distance = distance; 
					
					//Setear el evento para 1 segundo
					poi.ETAMaxSpeed = currentTime + 1000;					
										
					POIs.add(poi);					
				}
				else{
					//Evento out
					if(poi.Distance == 0 && distance > 0){
						poi.Event = bePOI.enumPOIEvent.OUT;						
						POIs.add(poi);
					}
					
					//Velocidad máxima en metros por segundo
					double SpeedMetersSeconds = 53.6448;			                          
													
					long ETA = (long)(distance/SpeedMetersSeconds)*1000;
					
					poi.ETAMaxSpeed = currentTime + ETA;
					poi.Distance = distance; 					
				}	
				if(TimeInMillis == -1 || poi.ETAMaxSpeed < TimeInMillis)
					TimeInMillis = poi.ETAMaxSpeed;
				
				//Actualizar valores en la DB
				ContentValues cv = new ContentValues();
				cv.put("Distance", poi.Distance);
				cv.put("ETAMaxSpeed", poi.ETAMaxSpeed);
					
				
				db.update("POIs", cv, "ID=?", new String[]{String.valueOf(poi.ID)});
					
			}
			
			cursor.close();
			
			//Obtener el próximo tiempo de actualización
			if(TimeInMillis != -1)
				TimeInMillis = TimeInMillis - currentTime;
				
			return TimeInMillis;
		}catch(Exception ex){
			ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "GetPOIsToCalculate");
		}finally {
			// Cerrar objeto de conexión
			connectionManager.CloseConnection();
		}
		return TimeInMillis;	
	}
	
	public boolean DeletePOI(int Entity, int EntityID) throws Exception{
		ConnectionManager connectionManager = null;
		try{
			connectionManager = new ConnectionManager();
			//Obtener la instancia de la db
			connectionManager.GetConnection();
			SQLiteDatabase db = connectionManager.sqliteDBInstance;
			
			String where= "Entity=? AND EntityID=?";
	        String[] wherearg = new String[]{String.valueOf(Entity), String.valueOf(EntityID)};

			db.delete("POIs", where, wherearg);	
			return true;
			
		}catch(Exception ex){
			ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "DeletePOI");
		}finally {
			// Cerrar objeto de conexión
			connectionManager.CloseConnection();
		}
		return false;
	}
	
	public boolean DeleteAllPOIs() throws Exception{
		ConnectionManager connectionManager = null;
		try{
			connectionManager = new ConnectionManager();
			//Obtener la instancia de la db
			connectionManager.GetConnection();
			SQLiteDatabase db = connectionManager.sqliteDBInstance;				
			db.delete("POIs", null, null);	
			return true;
			
		}catch(Exception ex){
			ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "DeleteAllPOIs");
		}finally {
			// Cerrar objeto de conexión
			connectionManager.CloseConnection();
		}
		return false;
	}
	
	public boolean CreatePOIs(ArrayList<bePOI> POIs) throws Exception{
		
		ConnectionManager connectionManager = null;
		try{
			ContentValues cv = new ContentValues();
			
			connectionManager = new ConnectionManager();
			
			//Obtener la instancia de la db
			connectionManager.GetConnection();
			SQLiteDatabase db = connectionManager.sqliteDBInstance;
			
			String select = "SELECT Count(1) rows FROM POIs WHERE " + "Entity=? AND EntityID=?";

			String where= "Entity=? AND EntityID=?";
	        String[] wherearg = null;
	        boolean update;
	        
	        for (bePOI poi : POIs) {
	        	
	        	//Verificar si el POI existe, de ser asi entonces hacer el update, de lo contrario insertar uno nuevo
	        	wherearg = new String[]{String.valueOf(poi.Entity), String.valueOf(poi.EntityID)};
	        	
	        	Cursor cursor = db.rawQuery(select, wherearg);
	        	        
				update = false; 
				
				//Existe
				if (cursor != null && cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("rows")) > 0) {
					update = true; 
				}
				cursor.close();						
								
				cv.clear();
				cv.put("Entity", poi.Entity);
				cv.put("EntityID", poi.EntityID);
				cv.put("Heading", poi.Heading);
				cv.put("Latitude", poi.Latitude);
				cv.put("Longitude", poi.Longitude);
				cv.put("Radius", poi.RadiusMts);
				cv.put("Distance", -1);
		        cv.put("ETAMaxSpeed", -1);
				
		        if(update)
		        	db.update("POIs", cv, where, wherearg);		        	
		        else
		        	db.insert("POIs", null, cv);
			}					
			
			return true;
			
		}catch(Exception ex){
			ExceptionManager.PublishThrow(ex, getClass().getSimpleName(), "CreatePOIs");
		}finally {
			// Cerrar objeto de conexión
			connectionManager.CloseConnection();
		}
		return false;		
	}
	
	
}
