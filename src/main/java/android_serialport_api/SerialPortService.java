/*
 * Keeps the open serial connections for the process, built from the "SERIAL_PORTS" setting.
 * StartCommunication gets the entries from GetDevices and looks up each entry's processor in
 * Registry as an ICoreSerialPort. It then opens a SerialPortCom for the entry and stores the entry
 * in session under its Key. GetSerial, GetSerialPort and CheckACK look ports up by that key.
 * Restart runs CloseCommunication and then StartCommunication, so changed settings take effect.
 */
package android_serialport_api;

import exceptions.ExceptionManager;

import general.Registry;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

public class SerialPortService 
{
	/**
	 * UpdatedOn of the setting last read. It stays null until GetDevices finds a non-empty
	 * setting.
	 */
	public Long SettingUpdatedOn;
	
	private static SerialPortService serialService;
	private Hashtable<String, Object> session;
	
	/**
	 * Created on first use and shared afterwards. The public constructor can still make separate
	 * instances that do not share session.
	 */
	public static SerialPortService GetInstance()
	{
		if(serialService == null)
		{
			serialService = new SerialPortService();
		}		
		return serialService;
	}
	
	public SerialPortService()
	{
		SettingUpdatedOn = null;
		// With capacity 10 and load factor 0.3 the table grows once it holds more than 3 entries.
		session = new Hashtable<String, Object>(10, 0.3f);
	}
	
	/**
	 * Inicia la comunicación con los dispositivos configurados
	 */
	public void StartCommunication()
	{
		try
		{
			ArrayList<beSerialPort> lstSerialPorts = GetDevices();
			if(lstSerialPorts != null)
			{
				Registry registry = Registry.GetInstance();
				
				for(beSerialPort serialPort : lstSerialPorts)
				{
					// Each port has its own try, so one failing port is skipped and never put in
					// session, and the other ports still start.
					try
					{
						ICoreSerialPort module = registry.GetModule(serialPort.ProcessorClassName);
						
						serialPort.Instance = new SerialPortCom(module, serialPort.SerialDevice, serialPort.BaudRate, serialPort.Key);
						serialPort.Instance.StartSerialPort();
						
						// A later port with the same Key replaces the earlier one in session.
						session.put(serialPort.Key, serialPort);		
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "StartCommunication");
		}
	}
	
	/**
	 * Obtiene los dispositivos en configuración
	 */
	public ArrayList<beSerialPort> GetDevices()
	{
		// Never null. If the setting is empty the list is empty, and if an entry fails to parse,
		// the entries read before it are still returned.
		ArrayList<beSerialPort> lstSerialPorts = new ArrayList<beSerialPort>();
		
		try
		{
			daSettings dataSettings = new daSettings();
			beSetting besSerialPortSettings = dataSettings.GetDeviceSetting("SERIAL_PORTS");

			if(besSerialPortSettings != null && ! besSerialPortSettings.Value.equals(""))
			{
				SettingUpdatedOn = besSerialPortSettings.UpdatedOn;
				
				JSONArray jsonArraySaved = new JSONArray(besSerialPortSettings.Value);
				for(int i = 0; i < jsonArraySaved.length(); i++)
				{
					JSONObject jsonSerialPort = jsonArraySaved.getJSONObject(i);
					
					// BaudRate is read with getInt, which matches the number SerialPortEdit
					// stores.
					beSerialPort serialPortNext = new beSerialPort(jsonSerialPort.getString("Device"),
																   jsonSerialPort.getInt("BaudRate"),
																   jsonSerialPort.getString("Module"),
																   jsonSerialPort.getString("Processor"));
					
					lstSerialPorts.add(serialPortNext);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "GetDevices");
		}

		return lstSerialPorts;
	}
	
	public SerialPortCom GetSerial(String strKey)
	{
		// Returns null for a key that was never opened or has already been closed.
		if(session != null && session.containsKey(strKey))
			return ((beSerialPort) session.get(strKey)).Instance;
		
		return null;
	}
	
	public beSerialPort GetSerialPort(String strKey)
	{
		if(session != null && session.containsKey(strKey))
			return ((beSerialPort) session.get(strKey));
		
		return null;
	}
	
	/**
	 * Cierra los puertos seriales
	 */
	public void CloseCommunication()
	{
		try
		{
			if(session != null)
			{
				// Se recorre una copia de las llaves porque se eliminan durante el recorrido
				for (String strKey : new ArrayList<String>(session.keySet())) 
				{
					beSerialPort serialNext = (beSerialPort) session.get(strKey);
					// Entries whose connection is already null are still removed from session.
					if(serialNext.Instance != null)
					{
						serialNext.Instance.CloseSerialPort();
						serialNext.Instance = null;
					}
							
					session.remove(strKey);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "CloseCommunication");
		}
	}
	
	/**
	 * Reinicia la comunicación con los dispositivos
	 */
	public void Restart()
	{
		// Closing first releases every port before StartCommunication reopens them from the
		// current setting.
		CloseCommunication();
		StartCommunication();
	}
	
	public void CheckACK(String strKey)
	{
		try
		{
			beSerialPort serialNext = (beSerialPort) session.get(strKey);
			// Does nothing for a key that has no open connection.
			if(serialNext != null && serialNext.Instance != null)
				serialNext.Instance.CheckACK(strKey);
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "CheckACK");
		}
	}
}
