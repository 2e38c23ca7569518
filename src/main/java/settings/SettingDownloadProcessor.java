/*
 * Handles the end of a settings download. If the serial port service is running and its recorded
 * setting update time differs from the stored SERIAL_PORTS setting, the service is restarted. A
 * non-empty REPORTURL setting is then copied into the registry, the default shared preferences and
 * coreAppInfo.RESTURL. The command processor's settings hook is called last.
 */
package settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android_serialport_api.SerialPortService;

import general.ICoreSync;
import general.Registry;

public class SettingDownloadProcessor implements ICoreSync {

    /**
     * This overload does nothing; only the one that also takes an upload queue ID acts on a
     * download.
     */
    @Override
    public void AfterDownload(final int Download, final boolean AmITheSender) {

    }

    @Override
    public void AfterDownload(final int Download, final int UploadQueueID, final boolean AmITheSender) {

        // One catch covers every step, so a failure skips all later steps; for example, a failing
        // restart leaves the report URL unchanged.
        try {
            SerialPortService serialPortService = SerialPortService.GetInstance();
            if (serialPortService != null) {
                beSetting setting = new daSettings().GetDeviceSetting("SERIAL_PORTS");
                // A null SettingUpdatedOn on the service skips the comparison, so no restart
                // happens.
                if (setting != null && serialPortService.SettingUpdatedOn != null) {
                    if (setting.UpdatedOn != serialPortService.SettingUpdatedOn) {
                        serialPortService.Restart();
                    }
                }
            }
            daSettings ObDaSettings = new daSettings();
            Registry objRegistry = Registry.GetInstance();

            //Update location for reports in registry
            beSetting beSetting = ObDaSettings.GetDeviceSetting("REPORTURL");
            if (beSetting != null) {
                // An empty value leaves all three copies of the URL as they were.
                if (!beSetting.Value.equals("")) {
                    objRegistry.SetAttribute("reportURL", beSetting.Value);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(objRegistry);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("reportURL", beSetting.Value);
                    editor.apply();
                    objRegistry.coreAppInfo.RESTURL = beSetting.Value;
                }
            }
            if (Registry.GetInstance().coreAppInfo != null &&
                    Registry.GetInstance().coreAppInfo.CommandProcessor != null) {
                Registry.GetInstance().coreAppInfo.CommandProcessor.AfterDownload_Settings(Download, UploadQueueID, AmITheSender);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
