/*
 * A module contract supplies application configuration: server endpoints, class names for the
 * database, commands, boot start and serial port, feature flags, namespace and application id;
 * SetRestUrl is its only setter.
 */
package general;

public interface ICoreAppInfo extends ICoreModule {

    String GetRestUrl();

    void SetRestUrl(String value);

    String GetWSUrl();

    String GetDataBaseClass();

    String ServerIP();

    int ServerPort();

    String SerialPort_Class();

    String GetApplicationCommandClass();

    String GetStartOnBootClass();


    String GetNFCDomain();

    boolean EnabledSerialPort();

    boolean EnabledECMReader();

    boolean EnabledECMReaderLog();

    boolean TrackingStarted();

    boolean SyncStarted();

    boolean LocationServiceMustBeOn();

    boolean UseIOIO();

    boolean TrackingSave();

    boolean TrackingOnLogout();

    boolean StartOnBoot();

    boolean ScreenON();

    boolean EnabledVideo();

    boolean EnabledLinkToUnitList();

    boolean EnabledPushNotifications();

    boolean EnabledSpeaker();

    String GetNamespace();

    int GetApplicationID();
}
