/*
 * Shows a date dialog and, once a date is set, a time dialog, then hands the listener one DateTime
 * with seconds and milliseconds zero. The Builder collects the fragment manager, listener and
 * initial date. show() gives the picker to a PickerDialog fragment, whose date dialog starts at
 * the initial date. Its onDateSet opens the time dialog at the initial time of day. Cancelling the
 * date dialog reports onDateTimeCancel.
 */
package customcontrols.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.joda.time.DateTime;

// A date and then a time picker dialog, started at the initial date and time
public class SlideDateTimePicker {

    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final DateTime initialDate;

    private SlideDateTimePicker(Builder builder) {
        fragmentManager = builder.fragmentManager;
        listener = builder.listener;
        // With no initial date the dialogs start at the current time, so later code can read
        // initialDate without a null check.
        initialDate = builder.initialDate == null ? DateTime.now() : builder.initialDate;
    }

    public void show() {
        PickerDialog dialog = new PickerDialog();
        dialog.picker = this;
        dialog.show(fragmentManager, "SlideDateTimePicker");
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private DateTime initialDate;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(DateTime initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    public static class PickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Set by show() before the fragment is shown; every callback reads the listener and
         * initial date through it.
         */
        SlideDateTimePicker picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DateTime date = picker.initialDate;
            // Android's date dialog counts months from 0 while Joda counts from 1, so March (3)
            // goes in as 2.
            return new DatePickerDialog(getActivity(), this, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Adding the 1 back reverses the shift; withDate keeps the initial time of day and
            // zone, and these become the time dialog's start.
            final DateTime date = picker.initialDate.withDate(year, month + 1, dayOfMonth);
            // The time dialog is shown on its own with a 24-hour clock (the final true); it has no
            // cancel handling, so cancelling it calls no listener method.
            new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    if (picker.listener != null)
                        picker.listener.onDateTimeSet(date.withTime(hourOfDay, minute, 0, 0));
                }
            }, date.getHourOfDay(), date.getMinuteOfHour(), true).show();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // The listener is optional, so both callbacks check it first.
            if (picker.listener != null)
                picker.listener.onDateTimeCancel();
        }
    }
}
