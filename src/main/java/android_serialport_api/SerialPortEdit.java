/*
 * Edits one entry of the serial-port list that is stored as JSON text under the "SERIAL_PORTS"
 * device setting. Device, module and baud rate are each picked by opening ActivitySelector with a
 * list of ID/Name items, and onActivityResult copies the chosen item back into that field's text
 * and tag. The view tags hold the real state: btnSave_Click requires all three, then updates the
 * stored entry with the same Device or appends a new one. After a successful save it starts a
 * sync, restarts SerialPortService and returns RESULT_OK so the calling list reloads. A
 * "JSONParams" extra, when given, prefills the fields from an existing entry.
 */
package android_serialport_api;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.ActivitySelector;
import general.Registry;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class SerialPortEdit extends ActivityBase
{
	/**
	 * Request codes only need to differ from each other, because onActivityResult uses them to
	 * tell which picker answered.
	 */
	private final int ACTIVITY_BAUDRATE = 1000;
	private final int ACTIVITY_DEVICE = 1001;
	private final int ACTIVITY_MODULE = 1002;
	
	/**
	 * Parsed module definitions. Save reads ID, Name and Processor from the chosen one, so each
	 * entry needs all three keys.
	 */
	private JSONArray jsonModules;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serial_edit);
		
		try
		{
			SetTitle(getString(R.string.settings_serial_edit), R.mipmap.icon_back_option, false, true);
			LoadControls();
		}
		catch (Exception ex) { }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// No items are added, so the only action onOptionsItemSelected handles is the title-bar
		// home button.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	int menuItemId = item.getItemId();
    	
    	switch(menuItemId)
    	{
    	case android.R.id.home:
    		// Closes without calling setResult, so the caller gets the default cancelled result
    		// and does not reload its list.
    		finish();
    		return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Carga de controles
	 */
	private void LoadControls()
	{
		try
		{
			// Must run before the prefill below, because the module lookup searches jsonModules.
			LoadModules();
		
			Button btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					finish();
				}
			});
			
			Button btnSave = (Button) findViewById(R.id.btnSave);
			btnSave.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					btnSave_Click();
				}
			});
			
			TextView tvwModule = (TextView) findViewById(R.id.tvwModule);
			tvwModule.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					btnModule_Click();
				}
			});
			
			TextView tvwDevice = (TextView) findViewById(R.id.tvwDevice);
			tvwDevice.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					btnDevice_Click();
				}
			});
			
			TextView tvwBaudRate = (TextView) findViewById(R.id.tvwBaudRate);
			tvwBaudRate.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					btnBaudRate_Click();
				}
			});
			
			// Stays null when the screen is opened to add a port, so every field keeps an empty
			// tag until the user picks a value.
			JSONObject jsonObject = null;
			
			// Verificamos los argumentos del Activity
			Bundle bundle = getIntent().getExtras();
			if(bundle != null)
			{
				if(bundle.containsKey("JSONParams"))
					jsonObject = new JSONObject(bundle.getString("JSONParams"));
			}
			
			if(jsonObject != null)
			{
				tvwDevice.setText(jsonObject.getString("Device"));
				// The tag, not the text, is what save stores as Device. It is also the key that
				// decides whether save updates an entry or adds one.
				tvwDevice.setTag(jsonObject.getString("Device"));
				
				String strModuleID = jsonObject.getString("Module");
				// An index of -1 means no loaded module has this ID. The module field is then left
				// untagged and save will ask for a module.
				int nIndex = Utilities.JSONExistsObj(jsonModules, "ID", strModuleID);
				if(nIndex != -1)
				{
					JSONObject jsonModule = jsonModules.getJSONObject(nIndex);
					tvwModule.setText(jsonModule.getString("Name"));
					// The whole module object is kept as the tag, so save can read Processor and
					// Name without searching again.
					tvwModule.setTag(jsonModule);	
				}
				
				// BaudRate is stored as a number. getString turns 9600 into "9600", which save
				// later turns back with Integer.valueOf.
				tvwBaudRate.setText(jsonObject.getString("BaudRate"));
				tvwBaudRate.setTag(jsonObject.getString("BaudRate"));
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "InitControls");
		}
	}
	
	/**
	 * Carga los modulos desde los recursos
	 */
	private void LoadModules()
	{
		try
		{
			// A new array on each call, so a second load cannot duplicate modules.
			jsonModules = new JSONArray();
			String[] aModules = getResources().getStringArray(R.array.serial_modules);
			
			for(String moduleNext : aModules)
			{
				// Each resource string must be JSON object text. A malformed one throws and ends
				// the loop, so only the modules before it are available.
				JSONObject jsonModule = new JSONObject(moduleNext);
				jsonModules.put(jsonModule);
			}
		}
		catch (Exception ex) 
		{ 
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "LoadModules");
		}
	}
	
	/**
	 * Muestra el selector de dispositivos seriales
	 */
	private void btnDevice_Click()
	{
		try
		{
			JSONArray jsonItems = new JSONArray();
			
	        SerialPortFinder finder = new SerialPortFinder();
	        // Each device object supplies Path, DeviceName and DriverName, which are used below.
	        JSONArray jsonDevices = finder.getDevicesJSON();
	        
	        for(int i = 0; i < jsonDevices.length(); i++)
	        {
	        	JSONObject jsonObject = jsonDevices.getJSONObject(i);
	        	
	        	JSONObject jsonItem = new JSONObject();
	        	// The path becomes the item ID. It comes back as the device tag and is saved as
	        	// Device.
	        	jsonItem.put("ID", jsonObject.getString("Path"));
	        	// The label joins both names. For example, DeviceName ttyS1 and DriverName serial
	        	// show as "ttyS1 (serial)".
	        	jsonItem.put("Name", String.format("%s (%s)",
									        			jsonObject.getString("DeviceName"),
									        			jsonObject.getString("DriverName")));
	        			
	        	jsonItems.put(jsonItem);
	        }
	        
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("Items", jsonItems);
			jsonParams.put("Title", getString(R.string.serial_device));
			
			Intent activityIntent = new Intent(SerialPortEdit.this, ActivitySelector.class);
			activityIntent.putExtra("JSONParams", jsonParams.toString());
			startActivityForResult(activityIntent, ACTIVITY_DEVICE);
		}
		catch (Exception ex) 
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "btnDevice_Click");
		}
	}

	/**
	 * Muestra la ventana de seleccion de el modulo
	 */
	private void btnModule_Click()
	{
		try
		{
			JSONObject jsonParams = new JSONObject();
			// The full module objects are sent, not a copy with only ID and Name, because the
			// object handed back is used as the module tag and save reads Processor from it.
			jsonParams.put("Items", jsonModules);
			jsonParams.put("Title", getString(R.string.serial_module));
			
			Intent activityIntent = new Intent(SerialPortEdit.this, ActivitySelector.class);
			activityIntent.putExtra("JSONParams", jsonParams.toString());
			startActivityForResult(activityIntent, ACTIVITY_MODULE);
		}
		catch (Exception ex) 
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "btnModule_Click");
		}
	}
	
	/**
	 * Muestra la lista de opciones de velocidad de comunicación
	 */
	private void btnBaudRate_Click()
	{
		try
		{
			String[] aBaudRate = getResources().getStringArray(R.array.serial_baudrate_speeds);
			
			JSONArray jsonItems = new JSONArray();
			for(String item : aBaudRate)
			{
				JSONObject jsonItem = new JSONObject();
				// ID and Name are the same text, so the value shown and the value saved always
				// match.
				jsonItem.put("ID", item);
				jsonItem.put("Name", item);
				
				jsonItems.put(jsonItem);
			}

			JSONObject jsonParams = new JSONObject();
			jsonParams.put("Items", jsonItems);
			jsonParams.put("Title", getString(R.string.serial_baudrate));
			
			Intent activityIntent = new Intent(SerialPortEdit.this, ActivitySelector.class);
			activityIntent.putExtra("JSONParams", jsonParams.toString());
			startActivityForResult(activityIntent, ACTIVITY_BAUDRATE);
		}
		catch (Exception ex) 
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "btnBaudRate_Click");
		}
	}
	
	/**
	 * Guarda los cambios 
	 */
	private void btnSave_Click()
	{
		try
		{
			TextView tvwDevice = (TextView) findViewById(R.id.tvwDevice);
			TextView tvwModule = (TextView) findViewById(R.id.tvwModule);
			TextView tvwBaudRate = (TextView) findViewById(R.id.tvwBaudRate);
	
			Registry registry = Registry.GetInstance();
			
			// The checks run in order (device, module, baud rate). The first missing value shows
			// its toast and stops the save.
			if(tvwDevice.getTag() == null)
			{
				registry.ShowToast(getString(R.string.message_serialport_required), Toast.LENGTH_LONG);
				return;
			}
			
			if(tvwModule.getTag() == null)
			{
				registry.ShowToast(getString(R.string.message_module_required), Toast.LENGTH_LONG);
				return;
			}
			
			if(tvwBaudRate.getTag() == null)
			{
				registry.ShowToast(getString(R.string.message_baudrate_required), Toast.LENGTH_LONG);
				return;
			}
			
			daSettings daSettings = new daSettings();
			boolean blnResult = false;
			
			// Obtenemos los datos actualmente almacenados
			beSetting besSerialPortSettings = daSettings.GetDeviceSetting("SERIAL_PORTS");
			
			JSONObject jsonModule = (JSONObject) tvwModule.getTag();
			
			// A missing or empty setting starts a new array whose only entry is this port.
			if(besSerialPortSettings == null || besSerialPortSettings.Value.equals(""))
			{
				JSONArray jsonArraySaved = new JSONArray();

				JSONObject jsonSerial = new JSONObject();
				jsonSerial.put("Device", tvwDevice.getTag().toString());
				jsonSerial.put("Module", jsonModule.getString("ID"));
				jsonSerial.put("Processor", jsonModule.getString("Processor"));
				jsonSerial.put("Alias", jsonModule.getString("Name"));
				// Integer.valueOf throws on text that is not a number. The catch below then
				// publishes it and nothing is saved.
				jsonSerial.put("BaudRate", Integer.valueOf(tvwBaudRate.getTag().toString()));
				
				jsonArraySaved.put(jsonSerial);
				
				// Guardamos los datos
				blnResult = daSettings.SaveDeviceSetting(new beSetting("SERIAL_PORTS", jsonArraySaved.toString()));
			}
			else
			{
				JSONArray jsonArraySaved = new JSONArray(besSerialPortSettings.Value);
				
				// Si ya existe el modulo en configuración lo actualizamos, si no lo agregamos.
				String strDeviceTag  = tvwDevice.getTag().toString();
				
				boolean blnAddNew = true;
				// Device is the key. If the screen was opened for one device and another is
				// chosen, a new entry is appended and the original one stays stored.
				for(int i = 0; i < jsonArraySaved.length(); i++)
				{
					JSONObject jsonObject = jsonArraySaved.getJSONObject(i);
					if(jsonObject.getString("Device").equals(strDeviceTag))
					{
						blnAddNew = false;
						jsonObject.put("Module", jsonModule.getString("ID"));
						jsonObject.put("Processor", jsonModule.getString("Processor"));
						jsonObject.put("Alias", jsonModule.getString("Name"));
						jsonObject.put("BaudRate", Integer.valueOf(tvwBaudRate.getTag().toString()));
						// Only the first entry with this Device is updated.
						break;
					}
				}
				
				if(blnAddNew)
				{
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Device", tvwDevice.getTag().toString());
					jsonObject.put("Module", jsonModule.getString("ID"));
					jsonObject.put("Processor", jsonModule.getString("Processor"));
					jsonObject.put("Alias", jsonModule.getString("Name"));
					jsonObject.put("BaudRate", Integer.valueOf(tvwBaudRate.getTag().toString()));
					
					jsonArraySaved.put(jsonObject);
				}

				// Guardamos los datos
				blnResult = daSettings.SaveDeviceSetting(new beSetting("SERIAL_PORTS", jsonArraySaved.toString()));
			}
			
			
			// A failed save leaves the screen open with the user's choices, so Save can be pressed
			// again.
			if(blnResult)
			{
				SyncAgent syncAgent = SyncAgent.GetInstance();
				if(syncAgent != null) syncAgent.SyncNowInThread();
				
				// Reiniciamos la comunicación
				SerialPortService service = SerialPortService.GetInstance(); 
				// Restart closes every open port and reopens them from the saved setting, which is
				// how the new values take effect.
				if(service != null) service.Restart();
				
				// Notificamos a la ventana anterior
				Intent intentResult = new Intent();
				
				// The intent carries no data; the caller only checks the result code.
				setResult(RESULT_OK, intentResult);
				finish();
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "btnSave_Click");
		}
	}
	
	/**
	 * Processa la respuesta de otros Activities
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Each branch reads the "JSONItem" extra, the JSON text of the chosen item. Any result
		// other than RESULT_OK leaves the field unchanged.
		if(requestCode == ACTIVITY_BAUDRATE)
		{
			if(resultCode == RESULT_OK)
			{
				if( data != null)
				{
					try
					{
						Bundle intentBundle = data.getExtras();
						if(intentBundle != null)
						{
							JSONObject jsonObject = new JSONObject(intentBundle.getString("JSONItem"));
							
							TextView tvwBaudRate = (TextView) findViewById(R.id.tvwBaudRate);
							tvwBaudRate.setText(jsonObject.getString("Name"));
							// The baud tag is the item ID as text, which save converts to an
							// integer.
							tvwBaudRate.setTag(jsonObject.getString("ID"));
						}
					}
					catch (Exception ex)
					{
						ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onActivityResult");
					}
				}
			}
		}
		else if (requestCode == ACTIVITY_MODULE)
		{
			if(resultCode == RESULT_OK)
			{
				if( data != null)
				{
					try
					{
						Bundle intentBundle = data.getExtras();
						if(intentBundle != null)
						{
							JSONObject jsonObject = new JSONObject(intentBundle.getString("JSONItem"));
							
							TextView tvwModule = (TextView) findViewById(R.id.tvwModule);
							tvwModule.setText(jsonObject.getString("Name"));
							// The whole returned object becomes the tag, so it must still hold
							// Processor for save to succeed.
							tvwModule.setTag(jsonObject);
						}
					}
					catch (Exception ex)
					{
						ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onActivityResult");
					}
				}
			}
		}
		else if (requestCode == ACTIVITY_DEVICE)
		{
			if(resultCode == RESULT_OK)
			{
				if( data != null)
				{
					try
					{
						Bundle intentBundle = data.getExtras();
						if(intentBundle != null)
						{
							JSONObject jsonObject = new JSONObject(intentBundle.getString("JSONItem"));
							
							TextView tvwDevice = (TextView) findViewById(R.id.tvwDevice);
							tvwDevice.setText(jsonObject.getString("Name"));
							// The device tag is the ID, which is the device path set in
							// btnDevice_Click.
							tvwDevice.setTag(jsonObject.getString("ID"));
						}
					}
					catch (Exception ex)
					{
						ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onActivityResult");
					}
				}
			}
		}
	}
}
