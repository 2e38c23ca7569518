/*
 * Lists the configured serial ports stored under "SERIAL_PORTS" and lets the user add, edit or
 * delete them. AsyncTask_Items reads the setting off the main thread and puts the array into the
 * JSONAdapter that LoadControls attaches to the list. It runs at startup, on Refresh, after a
 * delete, and when SerialPortEdit returns RESULT_OK. Tapping a row opens SerialPortEdit with that
 * row's JSON, and Add opens it with no data. Deleting removes the stored entry with the same
 * Device, saves, reloads, then restarts SerialPortService and starts a sync.
 */
package android_serialport_api;

import adapters.JSONAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

public class SerialPortSettings extends ActivityBase
{
	/**
	 * Only one child screen is started for a result, so this single code is enough to match its
	 * answer.
	 */
	private final int ACTIVITY_SERIALPORT_EDIT = 1000; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_serial);
		
		try
		{
			SetTitle(getString(R.string.settings_serial), R.mipmap.icon_back_option, false, true);
			LoadControls();
		}
		catch (Exception ex) { }
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		try
		{
			// Item ids 30 and 40 must match the cases in onOptionsItemSelected.
			menu.add(Menu.NONE, 30, Menu.FIRST, getString(R.string.refresh));
			menu.add(Menu.NONE, 40, Menu.FIRST, getString(R.string.add_serial));
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreateOptionsMenu");
		}
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	int menuItemId = item.getItemId();
    	
    	switch(menuItemId)
    	{
    	case 30: // Refresh
    		
    		new AsyncTask_Items().execute();
    		break;
    		
    	case 40: // Add Serial
    		btnAddSerial_Click();
    		break;
    		
    	case android.R.id.home:
    		finish();
    		break;
        default:
            return super.onOptionsItemSelected(item);
    	}
        // Every handled item returns true; items that are not handled go to the base class.
        return true;
    }
	
	private void LoadControls()
	{
		try
		{
			// The adapter starts empty and the background task fills it later, so the list appears
			// before the setting has been read.
			JSONAdapter jsonAdapter = new JSONAdapter(this, R.layout.preference_listviewitem, new JSONArray())
			{
			    protected void LoadItemView(View view, JSONObject jsonData, int position)
			    {
			    	try 
			    	{
				    	TextView tbxTitle = (TextView) view.findViewById(R.id.tbxTitle);
				        if(tbxTitle != null)
				        	tbxTitle.setText(jsonData.getString("Alias"));
				        
				        TextView tbxContent = (TextView) view.findViewById(R.id.tbxContent);
				        if(tbxContent != null) 
				        	tbxContent.setText(jsonData.getString("Device") + " - " + String.valueOf(jsonData.getInt("BaudRate")));
					}
					catch (Exception e) 
					{
						
					}
			    }
			};
			
			ListView lst = (ListView) findViewById(R.id.lst);
			lst.setAdapter(jsonAdapter);
			
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) 
				{
					try
					{
	   		   		 	// The row object is the stored entry itself, which SerialPortEdit uses to
	   		   		 	// prefill its fields.
	   		   		 	JSONObject jsonData = (JSONObject) pParent.getAdapter().getItem(pPosition);
	   		   		 	
	   		   		 	Intent activitySerialEditIntent = new Intent(SerialPortSettings.this, SerialPortEdit.class);
	   		   		 	activitySerialEditIntent.putExtra("JSONParams", jsonData.toString());
						startActivityForResult(activitySerialEditIntent, ACTIVITY_SERIALPORT_EDIT);
					}
					catch (Exception ex) 
					{
						ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onListItemClick");
					}
				}
			});
			
			// Long-pressing a row opens the context menu built in onCreateContextMenu.
			registerForContextMenu(lst);
			
			new AsyncTask_Items().execute();
			
			DismissKeyboard();
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "InitControls");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
  		   	// The Delete item is only added when the press landed on a row.
  		   	if(info.position != -1)
  		   	{
		  		menu.setHeaderTitle(getString(R.string.contextmenu_title));
		  		// Item id 50 must match the case in onContextItemSelected.
		  		menu.add(Menu.NONE, 50, Menu.NONE, getString(R.string.mnu_item_delete)).setIcon(android.R.drawable.ic_menu_delete);
  		   	}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreateContextMenu");
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
  		   	if(info.position != -1)
  		   	{
	  		   	// The row's parent is used to reach the adapter, so only rows inside a ListView
	  		   	// can be deleted.
	  		   	View viewParent = (View) info.targetView.getParent();
	  		   	
	  		   	if(viewParent != null)
	  		   	{
	  		   		if(viewParent instanceof ListView)
	  		   		{
		  		   		ListView listView = (ListView) viewParent;
		  		   		
					    JSONObject jsonItem = (JSONObject) listView.getAdapter().getItem(info.position);	 				
					    
					    switch(item.getItemId())
					    {
					    case 50:
					    	btnDelete_Click(jsonItem);
					    	break;
					    }			
	  		   		}
	  		   	}
  		   	}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onContextItemSelected");
		}
		
		// Returns true even for an item id that is not handled, so the system stops looking for
		// another handler.
		return true;
	}
	
	/**
	 * Elimina un elemento
	 */
	private void btnDelete_Click(JSONObject jsonObject)
	{
		try
		{
			daSettings dataSettings = new daSettings();
			beSetting besSerialPortSettings = dataSettings.GetDeviceSetting("SERIAL_PORTS");
			
			// The setting is read again instead of using the rows on screen, so changes saved
			// since the last refresh are kept.
			JSONArray jsonArraySaved = new JSONArray(besSerialPortSettings.Value);
			
			String strDevice = jsonObject.getString("Device");
			
			for(int i = 0; i < jsonArraySaved.length(); i++)
			{
				JSONObject jsonSerial = jsonArraySaved.getJSONObject(i);
				String strDeviceNext = jsonSerial.getString("Device");
				
				// Entries are matched by Device, and only the first match is removed. With no
				// match, the unchanged list is saved and the steps below still run.
				if(strDeviceNext.equals(strDevice))
				{
					jsonArraySaved.remove(i);
					break;
				}
			}
			
			boolean blnResult = dataSettings.SaveDeviceSetting(new beSetting("SERIAL_PORTS", jsonArraySaved.toString()));
			if(blnResult)
			{
				// The list reloads from the saved setting, then the ports are restarted so the
				// removed device is no longer open.
				new AsyncTask_Items().execute();
				
				// Reiniciamos la comunicación
				SerialPortService service = SerialPortService.GetInstance(); 
				if(service != null) service.Restart();
				
				SyncAgent syncAgent = SyncAgent.GetInstance();
				if(syncAgent != null) syncAgent.SyncNowInThread();
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "btnDelete_Click");
		}
	}
	
	/**
	 * Agrega un serial
	 */
	private void btnAddSerial_Click()
	{
		try
		{
			Intent activitySerialEditIntent = new Intent(SerialPortSettings.this, SerialPortEdit.class);
			startActivityForResult(activitySerialEditIntent, ACTIVITY_SERIALPORT_EDIT);
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "btnAddSerial_Click");
		}
	}
	
	/**
	 * Procesa los resultados de Activities
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try
		{
			if(requestCode == ACTIVITY_SERIALPORT_EDIT)
			{
				if(resultCode == RESULT_OK)
				{
					// Only a confirmed save reloads the list; a cancelled edit leaves it as it
					// was.
					new AsyncTask_Items().execute();
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onActivityResult");
		}
	}
	
	/**
	 * Carga los puertos seriales configurados en segundo plano
	 */
	private class AsyncTask_Items extends AsyncTask<String, String, JSONArray> 
	{
	    protected void onPreExecute()
	    {
	    	
	    }
	    
	    protected JSONArray doInBackground(String... params)
	    {
	    	// Defaults to an empty array, so an empty setting or a read error shows an empty list.
	    	JSONArray jsonItems = new JSONArray();
  		 	
	       	try 
	       	{
	       		daSettings dataSettings = new daSettings();
				beSetting besSerialPortSettings = dataSettings.GetDeviceSetting("SERIAL_PORTS");
				
				if(besSerialPortSettings != null && ! besSerialPortSettings.Value.equals(""))
				{
					jsonItems = new JSONArray(besSerialPortSettings.Value);
				}
			}
	       	catch (Exception ex) 
	       	{
	       		ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "doInBackground_5");
			}
	       	
	        return jsonItems;
	    }
	        
	    protected void onPostExecute(JSONArray jsonData) 
	    {
	    	try
    		{
    		   super.onPostExecute(jsonData);
    		   if(jsonData != null)
    		   {
	    		   ListView lst = (ListView) findViewById(R.id.lst);
	    		   
	    		   JSONAdapter jsonAdapter = (JSONAdapter) lst.getAdapter();
	    		   // SetData replaces every row with the new array, so a reload never adds
	    		   // duplicates.
	    		   jsonAdapter.SetData(jsonData);
    		   }
    		}
    		catch(Exception ex)
    		{
    			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onPostExecute");
    		}
	    }
	}
}
