/*
 * An application command handler contract processes beCommand objects, including before logout,
 * handles NFC readings, reacts to vehicle motion and date-time status changes, and acts after
 * settings downloads for a group or a single setting.
 */
package general;

import android.nfc.NdefMessage;

import nfc.NfcTag;

public interface ICoreCommandProcessor extends ICoreModule {

    boolean ProcessCommand(beCommand command);

    void onVehicleMotionChanged(boolean isMoving, boolean ContactOn);

    void onDateTimeStatusChanged(boolean isOk);

    boolean BeforeLogoutCommand(beCommand command);

    boolean ProcessNFCReading(NfcTag tag, NdefMessage[] msgs);

    void AfterDownload_Settings(int GroupID, boolean Override);

    void AfterDownload_Settings(int GroupID, int SettingID, boolean Override);

}
