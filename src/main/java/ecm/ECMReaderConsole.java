/*
 * A diagnostic console for the ECM reader: it shows incoming reader traffic as a scrolling list
 * and lets the user send typed commands. While the activity is in the foreground,
 * receiverECMEvents listens for connectivity and vehicle-data broadcasts. Connectivity events
 * rerun checkConnection, which highlights the reader name and enables the send button only while
 * the vehicle link is UP. Data lines are stamped with the local time and added according to their
 * log type and the three check boxes. loadECMReaderData runs after loadControls and fills in the
 * reader name, an icon for its connection type and command suggestions from the reader type.
 */
package ecm;

import adapters.GenericAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateTimeFunctions;

import java.util.ArrayList;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class ECMReaderConsole extends ActivityBase {
	private TextView lblECMReaderName;
	private ImageView imgECMIcon;
	private CheckBox chkTrace;
	private CheckBox chkDebug;
	private CheckBox chkFinal;
	private GenericAdapter adapterData;
	private ListView lvwData;
	private AutoCompleteTextView txtCommands;
	private ArrayAdapter<String> autoCompleteAdapter;
	private Button btnSendCommand;
	private Menu menu;

	//region "General"
	public BroadcastReceiver receiverECMEvents = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				
				//region "tso.ecm.connectivityevent"
				if(action.equals("tso.ecm.connectivityevent")) {
					checkConnection();
				}else if(action.equals("tso.ecm.vehicledata")) {					
					// A missing type extra reads as 0 and is mapped through
					// enumECMLogType.fromInteger; types other than the three handled here are
					// dropped.
					final int logType = intent.getIntExtra("type", 0);					
					final String timeColumn = DateTimeFunctions.GetLocalDateAsString(DateTimeFunctions.DateFormat.TimeSecs);
					final String consoleData = timeColumn + " " + intent.getStringExtra("data");
					
					switch(enumECMLogType.fromInteger(logType)) {
					case RAW_DATA:
						// Raw lines appear only while chkDebug is checked. With chkTrace unchecked
						// the list is cleared first, so it shows just the newest line; with
						// chkTrace checked, lines pile up.
						if(chkDebug.isChecked()) {
							if(!chkTrace.isChecked())
								adapterData.clear();
							
							adapterData.add(consoleData);
							// Scrolls to the end after each new line so the latest entry stays in
							// view.
							lvwData.smoothScrollToPosition(adapterData.getCount());
						}						
						break;
					
					case FORMATTED_DATA:
						if(chkFinal.isChecked()) {
							if(!chkTrace.isChecked())
								adapterData.clear();
							
							adapterData.add(consoleData);
							lvwData.smoothScrollToPosition(adapterData.getCount());
						}
						break;
						
					// Connection lines are shown whatever the debug and final boxes say; only
					// chkTrace decides whether they replace or add to the list.
					case CONNECTION_DATA:
						if(!chkTrace.isChecked())
							adapterData.clear();
						
						adapterData.add(consoleData);
						lvwData.smoothScrollToPosition(adapterData.getCount());
						break;
						
					default:
						
						break;
					}
				}
				//endregion
			}catch(Exception ex) {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "onReceive");
			}
		}
	};
	//endregion
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SetTitle(getString(R.string.ecm_console), R.mipmap.icon_back_option, true, true);
		
		try {
			setContentView(R.layout.activity_ecm_reader_console);
			
			loadControls();
			loadECMReaderData();
		}catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
		}
	}
	
	//region Menu	
	@Override
	public boolean onCreateOptionsMenu(Menu mnu) {
		// Keeps the menu so setMenu can rebuild it after each selection.
		menu = mnu;
		
		setMenu();
		
		return super.onCreateOptionsMenu(mnu);
	}

	private void setMenu() {
		// Clears the menu and adds back a single clear-screen item with ID 0, so repeated calls
		// never duplicate it.
		menu.clear();		
		
		MenuItem menuItem;
		menuItem = menu.add(0, 0, 0, getString(R.string.ecm_console_clear_screen));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matched by title rather than ID, against the same string resource that setMenu used.
		if(item.getTitle().equals(getString(R.string.ecm_console_clear_screen)))
			adapterData.clear();
		
		// The back arrow finishes with RESULT_CANCELED and an empty Intent.
		if(item.getItemId() == android.R.id.home) {
			Intent data = new Intent();
			setResult(RESULT_CANCELED, data);
			finish();
		}
	
		setMenu();
		
		return super.onOptionsItemSelected(item);
	}
	
	//endregion
	
	//region Activity Events
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// Keeps the screen on only while the console is in front; onPause clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			registerReceiver(receiverECMEvents, getIntentFilters());
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onResume");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			unregisterReceiver(receiverECMEvents);
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPause");
		}
	}
	
	//endregion
	
	//region "Initialization"
	public void loadControls() {
		try {
			lblECMReaderName = (TextView) findViewById(R.id.lblECMReaderName);
			imgECMIcon = (ImageView) findViewById(R.id.imgECMIcon);
			
			chkTrace = (CheckBox)findViewById(R.id.chkTrace);
			chkDebug = (CheckBox)findViewById(R.id.chkDebug);
			chkFinal = (CheckBox)findViewById(R.id.chkFinal);
			
			// Each row is shown with the item's toString in the lblTitle view of a reused layout;
			// if lblTitle is missing, the row stays blank.
			adapterData = new GenericAdapter(this, R.layout.bluetooth_item_paired, new ArrayList<Object>(), 0) {
				@Override
				protected void LoadItemView(View convertView, Object item, int index) {
					TextView lblTitle;
					
					try {
						String data = item.toString();
						
						lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
						
						if(lblTitle != null)
							lblTitle.setText(data);
					}catch(Exception ex) {
						ExceptionManager.Publish(ex, getClass().getSimpleName(), "adapterData.LoadItemView", false);
					}
				}								
			};
			
			adapterData.clear();
			adapterData.notifyDataSetChanged();
			
			lvwData = (ListView)findViewById(R.id.lvwECMData);
			lvwData.setAdapter(adapterData);
			
			txtCommands = (AutoCompleteTextView) findViewById(R.id.txtCommands);			
			btnSendCommand = (Button) findViewById(R.id.btnSendCommand);
			// Disabled until checkConnection finds the link UP.
			btnSendCommand.setEnabled(false);
			btnSendCommand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCommand();
				}
			});
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadControls");
			
			// Besides publishing the failure, shows its message in a long toast.
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void loadECMReaderData() {
		try {
			ECMService mECMService = ECMService.GetInstance();
			
			if(mECMService != null && mECMService.readerInfo != null) {
				lblECMReaderName.setText(mECMService.readerInfo.Name);
				
				// Bluetooth sockets and Bluetooth LE share one icon, Wi-Fi Direct has its own, and
				// any other connection type gets the unplugged icon.
				switch(mECMService.readerInfo.ReaderType.GetConnectionType()) {
				case BLUETOOTH_SOCKETS:
				case BLUETOOTH_LE:
					imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_bluetooth));
					
					break;
					
				case WIFI_DIRECT:
					imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_wifi));
					
					break;

				default:
					imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_unplugged));
					
					break;
				}
				// Suggestions come from the reader type's common commands and drop down as the
				// user types.
				autoCompleteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mECMService.readerInfo.ReaderType.GetCommonCommands());
				txtCommands.setAdapter(autoCompleteAdapter);
			}else {
				lblECMReaderName.setText(getString(R.string.ecm_console_not_selected));
				imgECMIcon.setImageDrawable(Utilities.GetDrawable(this, R.mipmap.icon_circle_unplugged));				
			}
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadECMReaderData");
		}
		
		// Runs even if the block above failed, so the label style and button still reflect the
		// current link state.
		checkConnection();
	}
	
	private void checkConnection() {
		try {
			ECMService mECMService = ECMService.GetInstance();
			
			// With no service or no selected reader the button is left as it was, which after
			// loadControls means disabled.
			if(mECMService != null && mECMService.readerInfo != null) {
				// Commands can go to the reader while it is connected
				btnSendCommand.setEnabled(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP);
				if(ECMService.currentVehicleInfo.getConnectivityStatus() == VehicleInfo.enumConnectivityStatus.UP) {
					lblECMReaderName.setTypeface(null, Typeface.BOLD);
					lblECMReaderName.setTextColor(Color.GREEN);
				}else {
					lblECMReaderName.setTypeface(null, Typeface.NORMAL);
					lblECMReaderName.setTextColor(Color.BLACK);				}
			}else {
				lblECMReaderName.setTypeface(null, Typeface.NORMAL);
				lblECMReaderName.setTextColor(Color.BLACK);
			}
		}catch(Exception ex) {
			// Failures here are only printed, not published.
			ex.printStackTrace();
		}		
	}
	//endregion
	
	//region "Utility"
	private IntentFilter getIntentFilters() {
		IntentFilter iF = new IntentFilter();
		iF.addAction("tso.ecm.connectivityevent");
		iF.addAction("tso.ecm.vehicledata");
		
		return iF;
	}

	// The typed command, with a line end, to the reader
	private void sendCommand() {
		try {
			ECMService mECMService = ECMService.GetInstance();
			String command = txtCommands.getText().toString().trim();
			// Blank or whitespace-only input sends nothing. The field is cleared only after
			// WriteCommand returns without throwing, so a failed command stays in the box.
			if(mECMService != null && mECMService.readerInfo != null && !command.equals("")) {
				mECMService.WriteCommand(command + "\r\n");
				txtCommands.setText("");
			}
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "sendCommand");
		}
	}	
	//endregion
}
