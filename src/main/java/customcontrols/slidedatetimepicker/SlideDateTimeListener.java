package customcontrols.slidedatetimepicker;

import org.joda.time.DateTime;

// What the picker reports: the date and time picked, or that it was cancelled
public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(DateTime dateTime);

    public void onDateTimeCancel() {
    }
}
