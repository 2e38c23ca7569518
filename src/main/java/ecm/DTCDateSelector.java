/*
 * Screen that lets the user pick a date range and opens DTCViewer with it. The range starts as the
 * current month: the from date is the first of the month at midnight, and the to date is the last
 * day of the month. Each date field opens a SlideDateTimePicker, on focus or on click. The
 * matching listener stores the picked date and rewrites the field as yyyy-MM-dd. The button passes
 * both dates to DTCViewer as epoch milliseconds.
 */
package ecm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import customcontrols.slidedatetimepicker.SlideDateTimeListener;
import customcontrols.slidedatetimepicker.SlideDateTimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;

import org.joda.time.DateTime;

import tracking.solutions.framework.R;

public class DTCDateSelector extends ActivityBase {

	private EditText et_export_from;
	private EditText et_export_to;
	private Button btnShowDTC;
	
	/**
	 * Range sent to DTCViewer; set first in loadControls and then replaced by the picker
	 * listeners.
	 */
	private DateTime fromDate;
	private DateTime toDate;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.ecm_dtc_date_selector);
			
			SetTitle(getString(R.string.ecm_dtc_report_title),
	                R.mipmap.icon_back_option, true, true);			
			loadControls();						
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate", false);
		}
		
	}	
	
	public void loadControls() {
		try {			
			btnShowDTC = (Button)findViewById(R.id.btnShowDTC);
			btnShowDTC.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View view) {
					// Both dates are set in loadControls before the button can be pressed, and
					// they travel as epoch milliseconds under the keys fromDate and toDate.
					final Intent authIntent = new Intent(DTCDateSelector.this, DTCViewer.class);
					Bundle b = new Bundle();
					b.putLong("fromDate", fromDate.getMillis());
					b.putLong("toDate", toDate.getMillis());
					authIntent.putExtras(b);
					startActivity(authIntent);
				}
			});	
			et_export_from = (EditText)this.findViewById(R.id.et_export_from);
			et_export_to = (EditText)this.findViewById(R.id.et_export_to);			
			fromDate = DateManagement.LocalDateNow();
			// The hour, minute and second are subtracted one by one, so day 17 at 14:35:20.500
			// becomes day 1 at 00:00:00.500; milliseconds are not cleared.
			fromDate = fromDate.withDate(fromDate.getYear(), fromDate.getMonthOfYear(), 1);
			fromDate = fromDate.minusHours(fromDate.getHourOfDay());
			fromDate = fromDate.minusMinutes(fromDate.getMinuteOfHour());
			fromDate = fromDate.minusSeconds(fromDate.getSecondOfMinute());
			toDate = DateManagement.LocalDateNow();
			// The month's length comes from the current date, so this gives day 28 to 31; the time
			// of day stays the current one.
			toDate = toDate.withDate(toDate.getYear(), toDate.getMonthOfYear(), toDate.dayOfMonth().getMaximumValue());
			et_export_from.setText(DateManagement.ConverToString(fromDate, "yyyy-MM-dd"));
			et_export_to.setText(DateManagement.ConverToString(toDate, "yyyy-MM-dd"));

		    // A first tap on an unfocused EditText only gives it focus, so the focus listener
		    // opens the picker then, and the click listeners below cover taps while the field
		    // already has focus.
		    et_export_from.setOnFocusChangeListener(
			new View.OnFocusChangeListener() {
			    public void onFocusChange(View v, boolean hasFocus) {
			        if (hasFocus) {
					new SlideDateTimePicker.Builder(getSupportFragmentManager())
					.setListener(listenerFrom)
					.setInitialDate(fromDate)
					.build()
					.show();
			        }
		            }
			});
	                et_export_to.setOnFocusChangeListener(
		            new View.OnFocusChangeListener() {
		                public void onFocusChange(View v, boolean hasFocus) {
		                    if (hasFocus) {
					new SlideDateTimePicker.Builder(getSupportFragmentManager())
					.setListener(listenerTo)
					.setInitialDate(toDate)
					.build()
					.show();
		                    }
		                }
		            });		            					

			et_export_from.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				new SlideDateTimePicker.Builder(getSupportFragmentManager())
			        .setListener(listenerFrom)
				.setInitialDate(fromDate)
			        .build()
				.show();
			    }
			});

			et_export_to.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(listenerTo)
				.setInitialDate(toDate)
				.build()
				.show();
			    }
			});	 
			
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate", false);
		}
	}
	/**
	 * Field initializers run when the activity is constructed, so both listeners exist before
	 * loadControls passes them to the pickers; cancelling leaves the date and field text
	 * unchanged.
	 */
	private SlideDateTimeListener listenerFrom = new SlideDateTimeListener() {
		@Override
		public void onDateTimeSet(DateTime dateTime) {
			try {
				fromDate = dateTime;
				et_export_from.setText(DateManagement.ConverToString(fromDate, "yyyy-MM-dd"));
			}
			catch (Exception ex) {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "onDateTimeSet", false);	
			}				
		}
		@Override
		public void onDateTimeCancel() {
		}	    
	};
	private SlideDateTimeListener listenerTo = new SlideDateTimeListener() {
		@Override
		public void onDateTimeSet(DateTime dateTime) {
			try {
				toDate = dateTime;
				et_export_to.setText(DateManagement.ConverToString(toDate, "yyyy-MM-dd"));
			}
			catch (Exception ex) {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "onDateTimeSet", false);	
			}			
		}
		@Override
		public void onDateTimeCancel() {
		}	    
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				finish();
			}
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onOptionsItemSelected");
		}
		return true;
	}
}
