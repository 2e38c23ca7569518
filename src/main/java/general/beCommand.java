/*
 * Plain data holder for a command, with empty strings, UserID -1 and Processed false as defaults.
 */
package general;

public class beCommand {

	public int CommandTypeID;
	public int Source;
	public String CommandGUID = "";
	public String AppCommand = "";
	public String Command = "";
	public int UserID = -1;
	public boolean Processed = false;

}
