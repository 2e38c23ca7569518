/*
 * One setting: its SettingID, a main Value that starts empty, two extra values and its save time.
 */
package settings;

public class beSetting {

	public String GUID;
	public String SettingID;
	public int UserID;
	public String Value = "";
	public String Value1;
	public String Value2;
	public long UpdatedOn;

	public beSetting() {
	}

	public beSetting(String settingID, String value) {
		SettingID = settingID;
		Value = value;
	}
}
