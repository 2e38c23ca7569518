package general;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import tracking.solutions.framework.R;
import tts.SpeakerServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    @Test
    public void powerOffStoresItsDate() {
        Registry app = (Registry) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        long stored = PreferenceManager.getDefaultSharedPreferences(app).getLong("powerOffDate", 0);
        assertTrue(Math.abs(DateManagement.UTCDateNowLong() - stored) < 60000);
    }

    @Test
    public void signalEventsWarnOnceUntilDismissed() throws Exception {
        Registry app = (Registry) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification_sounds", true).commit();
        app.coreAppInfo.ENABLED_SPEAKER = true;
        app.StartSpeakerService();
        Robolectric.buildService(SpeakerServices.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Robolectric.buildActivity(ActivitySelector.class).setup();   // the screen open

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        String message = app.getString(R.string.message_power_disconnected);
        assertTrue(ShadowToast.showedToast(message));
        assertEquals(message, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());

        // While it shows, another event adds nothing; once dismissed, the next one warns again
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        ShadowLooper.idleMainLooper();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.message_batery_level_low), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
