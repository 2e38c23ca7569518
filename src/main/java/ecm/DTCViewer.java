/*
 * Shows the vehicle's diagnostic trouble codes for a chosen date range, fetched from the server
 * and shown as one card per code. onCreate closes the screen at once when ECMService has no
 * instance. Otherwise loadControls wires the period spinner and list, and checkConnection either
 * shows the no-internet panel or calls getDTCData. getDTCData turns the spinner position, or dates
 * passed in the launching intent, into yyyyMMdd bounds and starts a DTCTask, which runs the
 * "DTC_MobileReport" query through MobileSync off the main thread. The result comes back on the
 * main thread in loadData, which fills the shared JSONAdapter and switches between the list, empty
 * and progress views; a new spinner choice reruns the same path.
 */
package ecm;

import adapters.JSONAdapter;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import synchronization.MobileSync;
import synchronization.SyncAgent;
import synchronization.beSyncResult;

import tracking.solutions.framework.R;

@SuppressLint("SimpleDateFormat")
public class DTCViewer extends ActivityBase {
	private Spinner spnLastDays;
	private ListView listDTC;
	private TextView lblDTCCount;
	private LinearLayout lyContent;
	private LinearLayout lyEmpty;
	private LinearLayout lyNoInternet;
	private ProgressBar prbQuerying;
	private ArrayAdapter<CharSequence> adapterLastDays;
	private JSONAdapter adapter;
	/**
	 * A fresh DTCTask is created for every query, because an AsyncTask instance can be executed
	 * only once.
	 */
	private DTCTask task = new DTCTask();
	
	//region Initialization
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Without a running ECM service the screen closes before any layout is set, so none of
			// the view fields are ever assigned.
			if(ECMService.GetInstance() == null) {
				finish();
				
				ShowToast(getString(R.string.bt_ecm_services_stopped), ToastType.Warning);
				
				return;
			}
			
			setContentView(R.layout.ecm_dtc_viewer);
			
			SetTitle(getString(R.string.ecm_dtc_report_title), R.mipmap.icon_back_option, true, true);
			
			loadControls();
			
			// Runs the first query, or shows the offline panel, as soon as the views exist.
			checkConnection();
		}catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
		}		
	}
	
	public void checkConnection() {
		// Reads the SyncAgent's cached connectivity flag; no network check is made here.
		boolean online = SyncAgent.GetInstance().isConnected;
		
		if(online) {
			listDTC.setVisibility(View.VISIBLE);
			lyContent.setVisibility(View.VISIBLE);
			lyEmpty.setVisibility(View.GONE);
			lyNoInternet.setVisibility(View.GONE);
			
			getDTCData();
		}else {
			// When offline, every content view is hidden and no request is sent, so earlier
			// results stay in the adapter but are not seen.
			listDTC.setVisibility(View.GONE);
			lyContent.setVisibility(View.GONE);
			lyEmpty.setVisibility(View.GONE);
			lyNoInternet.setVisibility(View.VISIBLE);
		}
	}
	
	public void loadControls() {
		try {
			spnLastDays = (Spinner) findViewById(R.id.spnLastDays);
			adapterLastDays = ArrayAdapter.createFromResource(this, R.array.ecm_dtc_filter, android.R.layout.simple_spinner_item);
			adapterLastDays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnLastDays.setAdapter(adapterLastDays);
			// Each new period choice goes back through checkConnection, so the offline check is
			// repeated before every query.
			spnLastDays.setOnItemSelectedListener(
					new android.widget.AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
							
							checkConnection();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}						
					}					
				);
			
			listDTC = (ListView) findViewById(R.id.lstDTC);
			lyEmpty = (LinearLayout) findViewById(R.id.lyEmpty);
			lyContent = (LinearLayout) findViewById(R.id.lyContent);
			lyNoInternet = (LinearLayout) findViewById(R.id.lyNoInternet);
			lblDTCCount = (TextView) findViewById(R.id.lblDTCCount);
			prbQuerying = (ProgressBar) findViewById(R.id.prbQuerying);
			// Starts with an empty array; loadData later hands it the server's array through
			// SetData.
			adapter = new JSONAdapter(this, R.layout.ecm_dtc_item, new JSONArray()) {				
				@Override
				protected void LoadItemView(View convertView, JSONObject item, int index) {
					try {
						// The base class fills the common fields first; the code below only adds
						// what depends on the protocol.
						super.LoadItemView(convertView, item, index);
						
						LinearLayout lySPN = (LinearLayout) convertView.findViewById(R.id.lySPN);
						LinearLayout lyFMI = (LinearLayout) convertView.findViewById(R.id.lyFMI);
						LinearLayout lyMID = (LinearLayout) convertView.findViewById(R.id.lyMID);
						LinearLayout lyPID = (LinearLayout) convertView.findViewById(R.id.lyPID);
						LinearLayout lyFCD = (LinearLayout) convertView.findViewById(R.id.lyFCD);
						
						TextView lblProtocol = (TextView) convertView.findViewById(R.id.lblProtocol);
						TextView lblSPNCodeValue = (TextView) convertView.findViewById(R.id.lblSPNCodeValue);
						TextView lblFMICodeValue = (TextView) convertView.findViewById(R.id.lblFMICodeValue);
						TextView lblMIDCodeValue = (TextView) convertView.findViewById(R.id.lblMIDCodeValue);
						TextView lblPIDCodeValue = (TextView) convertView.findViewById(R.id.lblPIDCodeValue);
						TextView lblFaultCodeValue = (TextView) convertView.findViewById(R.id.lblFaultCodeValue);
						TextView lblDTCDescription = (TextView) convertView.findViewById(R.id.lblDTCDescription);
						TextView lblDTCExtraName = (TextView) convertView.findViewById(R.id.lblDTCExtraName);
						TextView lblDTCExtra = (TextView) convertView.findViewById(R.id.lblDTCExtra);
						TextView lblDTCDate = (TextView) convertView.findViewById(R.id.lblDTCDate);
						
						// ProtocolID picks which code rows are shown: SPN/FMI for J1939, MID/PID
						// for J1708, the fault code for OBDII. Any other ID leaves only the shared
						// fields and the date.
						int prtID = item.getInt("ProtocolID");
						
						String date = "";
						
						if(prtID == enumProtocol.J1939.getID()) {
							lySPN.setVisibility(View.VISIBLE);
							lyFMI.setVisibility(View.VISIBLE);
							
							lblProtocol.setText("J1939");
							
							// getInt and getString throw if a key is missing; the outer catch then
							// publishes the error and the rest of this row is not filled.
							int spn = item.getInt("SPN");
							int fmi = item.getInt("FMI");
							int occurrences = item.getInt("Occurrences");
							String txtDesc = item.getString("Description");
							
							lblDTCExtraName.setVisibility(View.VISIBLE);
							lblDTCExtra.setVisibility(View.VISIBLE);
							
							lblSPNCodeValue.setText(spn + "");
							lblFMICodeValue.setText(fmi + "");
							lblDTCDescription.setText(txtDesc);	
							lblDTCExtraName.setText(DTCViewer.this.getString(R.string.ecm_dtc_occurrences) + ": ");
							lblDTCExtra.setText(occurrences + "");
						}else if(prtID == enumProtocol.J1708.getID()) {
							lyMID.setVisibility(View.VISIBLE);
							lyPID.setVisibility(View.VISIBLE);
							
							lblProtocol.setText("J1708");
							
							int mid = item.getInt("MID");
							int pid = item.getInt("PID");
							String pidData = item.getString("PIDData");
							String txtDesc = item.getString("Description");
							
							lblDTCExtraName.setVisibility(View.VISIBLE);
							lblDTCExtra.setVisibility(View.VISIBLE);
							
							lblMIDCodeValue.setText(mid + "");
							lblPIDCodeValue.setText(pid + "");
							lblDTCDescription.setText(txtDesc);
							lblDTCExtraName.setText(DTCViewer.this.getString(R.string.ecm_dtc_pid_data) + ": ");
							lblDTCExtra.setText(pidData + "");
						}else if(prtID == enumProtocol.OBDII.getID()) {
							lyFCD.setVisibility(View.VISIBLE);
							
							lblProtocol.setText("OBDII");
							
							String txtDesc = item.getString("Description");
							
							// A JSON null comes back from getString as the text "null", so it is
							// replaced by the no-further-info message.
							if(txtDesc.equals("null"))
								txtDesc = DTCViewer.this.getString(R.string.ecm_dtc_no_further_info);								
							
							// The fault code is shown in upper case, whatever case the server
							// sent.
							lblFaultCodeValue.setText(item.getString("DTCCode").toUpperCase());
							lblDTCDescription.setText(txtDesc);
						}
							
						// Date parsing has its own catch, so a missing or malformed UpdatedOn
						// leaves only the date label unset and keeps the fields filled above.
						try {							
							date = item.getString("UpdatedOn");
							// Strips the wrapper from a value such as "/Date(1000)/", leaving
							// "1000", which is read as milliseconds since the epoch; any other
							// text left behind makes Long.parseLong throw.
							date = date.replace("/Date(", "").replace(")/", "");
							
							final Calendar cal = Calendar.getInstance();
							// Formats on a 12-hour clock with an AM/PM marker, in the device's
							// default time zone.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
							
							cal.setTimeInMillis(Long.parseLong(date));
							
							lblDTCDate.setText(formatter.format(cal.getTime()));
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}catch(Exception ex) {
						ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadItemView", false);
					}
				}
			};
			
			listDTC.setAdapter(adapter);			
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadControls", false);
		}
	}
	
	public void getDTCData() {
		try {
			final DateTime localDateTime = DateManagement.LocalDateNow();
			DateTime dateTimeToFilter = localDateTime;
			
			// Spinner positions 0 to 3 map to 30, 60, 90 and 180 days back from the current local
			// date, and any other position falls back to 30. For example, position 3 gives a start
			// 180 days before today.
			switch(spnLastDays.getSelectedItemPosition()) {
			case 0: // Last 30 days
				dateTimeToFilter = localDateTime.minusDays(30);
				break;
			
			case 1: // Last 60 days
				dateTimeToFilter = localDateTime.minusDays(60);
				break;
				
			case 2: // Last 90 days
				dateTimeToFilter = localDateTime.minusDays(90);
				break;
				
			case 3: // Last 180 days
				dateTimeToFilter = localDateTime.minusDays(180);
				break;

			default: // Last 30 days
				dateTimeToFilter = localDateTime.minusDays(30);
				
				break;
			}			
			
			// Both bounds are sent as day strings only, so the time of day is dropped; by default
			// the end bound is today.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			final JSONObject params = new JSONObject();
			
			// The dates DTCDateSelector picked, when it opened this screen
			String fromDate = dateFormat.format(getIntent().hasExtra("fromDate") ? new Date(getIntent().getLongExtra("fromDate", 0)) : dateTimeToFilter.toDate());
			// When the launching intent carries an extra, it is read as epoch milliseconds and
			// overrides the bound from the spinner. The 0 fallback never applies, because hasExtra
			// is checked first.
			String toDate = dateFormat.format(getIntent().hasExtra("toDate") ? new Date(getIntent().getLongExtra("toDate", 0)) : localDateTime.toDate());
			
			params.put("fromDate", fromDate);
			params.put("toDate", toDate);
			
			// The progress bar stays up until loadData hides it.
			prbQuerying.setVisibility(View.VISIBLE);
			listDTC.setVisibility(View.GONE);
			
			task = new DTCTask();
			task.execute(params);
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "getDTCData", false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Every menu item is reported as handled by returning true, but only the home arrow
			// does anything.
			if(item.getItemId() == android.R.id.home) {				
				finish();
			}
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onOptionsItemSelected");
		}		
		
		return true;
	}	
	
	/**
	 * Called on the main thread from DTCTask.onPostExecute. A null array, which the task returns
	 * on any failure, and an empty array both show the empty panel with a count of 0. Otherwise
	 * the adapter takes the array and the label reads, for 3 codes, "3 " followed by the count
	 * string.
	 */
	public void loadData(JSONArray jData) {
		try {
			int cnt = 0;
			
			if(jData != null) {
				if(jData.length() > 0) {
					adapter.SetData(jData);
					adapter.notifyDataSetChanged();
					
					cnt =jData.length();
					
					listDTC.setVisibility(View.VISIBLE);
					lyEmpty.setVisibility(View.GONE);
					lyNoInternet.setVisibility(View.GONE);
				}else {
					listDTC.setVisibility(View.GONE);
					lyEmpty.setVisibility(View.VISIBLE);
					lyNoInternet.setVisibility(View.GONE);
				}				
			}else {
				listDTC.setVisibility(View.GONE);
				lyEmpty.setVisibility(View.VISIBLE);
				lyNoInternet.setVisibility(View.GONE);
			}
			
			lblDTCCount.setText(cnt + " " + getString(R.string.ecm_dtc_count));
			
			prbQuerying.setVisibility(View.GONE);
			// Sets the list visibility again from cnt, so it matches whichever branch ran above.
			listDTC.setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);
		}catch(Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadData", false);
			
			listDTC.setVisibility(View.GONE);
			lyEmpty.setVisibility(View.VISIBLE);
			lyNoInternet.setVisibility(View.GONE);
		}		
	}
	
	private class DTCTask extends AsyncTask<JSONObject, Integer, JSONArray> {
		@Override
		protected JSONArray doInBackground(JSONObject... params) {
			// Stays null on any failure, so loadData shows the empty panel instead of replacing
			// the adapter's rows.
			JSONArray jData = null;
			try {
				JSONObject jParams = params[0];
				Registry registry = Registry.GetInstance();
				MobileSync mobile = new MobileSync();				
				// Sends the app ID, device ID and stored token from Registry, together with the
				// report name and the two yyyyMMdd bounds. The response's Data must be JSON array
				// text, or the constructor below throws.
				beSyncResult syncResult = mobile.GetModuleInfo(registry.GetApplicationID(), registry.GetDeviceID(), registry.GetAttributeAsString("Token"), "DTC_MobileReport", -1, jParams.getString("fromDate"), jParams.getString("toDate"), "", "en");					
				
				jData = new JSONArray(syncResult.Data);
			}catch(Exception ex) {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground", false);
				
				jData = null;
			}
			
			return jData;
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			DTCViewer.this.loadData(result);
		}
	}
}
