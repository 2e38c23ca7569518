/*
 * Plain data holder for one mobile action row, saved by daMobileActions.CreateMobileAction.
 */
package general;

public class beMobileAction {

	public String GUID;
	public int AppID;
	public int CompanyID;
	public int UserID;
	public String DeviceID;
	public int ActionID;
	public String JSONAction;

}
