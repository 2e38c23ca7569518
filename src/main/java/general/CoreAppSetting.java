/*
 * Plain holder for one setting: an id, two value strings and a group name, all starting empty,
 * plus an Uploaded flag starting false.
 */
package general;

public class CoreAppSetting {

    public String  SettingId; //attribute name
    public String  SettingValue; //Value
    public String  SettingValue1; //Value1
    public String  GroupName; // Group name. 
    public boolean Uploaded;
	
	//----------------------------------------------- Constructrors
    public CoreAppSetting(){
        this.SettingId = "";
        this.SettingValue = "";
        this.SettingValue1 = "";
        this.GroupName = "";
        this.Uploaded = false;
    }
}
