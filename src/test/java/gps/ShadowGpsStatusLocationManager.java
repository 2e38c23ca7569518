package gps;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPS as a phone gives it to an app that targets SDK 30 or lower: its GpsStatus listeners are
 * still served (Robolectric serves them only up to SDK 30, whatever the app targets), from the
 * satellites simulated with simulateGnssStatus.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> listeners = new ArrayList<>();
    private GnssStatus satellites;

    private static boolean legacyTarget() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R;
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!legacyTarget()) return super.addGpsStatusListener(listener);
        synchronized (listeners) {
            listeners.add(listener);
        }
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return satellites == null ? null : GpsStatus.create(satellites, 0);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        satellites = status;
        super.simulateGnssStatus(status);
        List<GpsStatus.Listener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (GpsStatus.Listener listener : copy)
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
