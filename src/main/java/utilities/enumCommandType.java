/*
 * Maps numeric command ids to named constants. fromInteger searches the constants in order and
 * returns UNDEFINED for any id with no match.
 */
package utilities;

public enum enumCommandType
{
	UNDEFINED(-1),
	DB_SCRIPT(0),
	PUSH_NOTIFICATION(1),
	LOGOUT(2),
	UPDATE_APP(3),
	SHOW_TOAST(4),
	SERVER_IP(5),
	SERVER_PORT(6),
	TRACKING_ON(7),
	ACCELEROMETER(8),
	TEST(9),
	APP_COMMAND(10),
	ENABLE_ECM_READER(11),
	LOGOUTCODRIVER(12),
	/**
	 * No constant uses id 13, so fromInteger(13) returns UNDEFINED.
	 */
	EXPORT_LOGS(14),
	EXPORT_DATABASE(15),
	FORCE_SYNC(16),
	START_DEBUG_ECM_READER(17),
	DIAG(18),
	UNLINK_UNIT(19),
	VINNUMBER_LINKEDUNIT(20),
	ENABLE_ECM_MOTION(21),
	SET_ECM_MALFUNCTION_DIAGNOSTICS_LIMITS(22),
	RESTART_ECM(23),
	BINARIES_LOG(24),
	DELETE_DATABASE(100);

	/**
	 * The constructor overwrites this -1 default for every constant.
	 */
	public int commandID = -1;

	enumCommandType(int id)
	{
		commandID = id;
	}
	public int getCommandID()
	{
		return commandID;
	}
	public static enumCommandType fromInteger(int numericValue)
	{
		enumCommandType[] values = values();
		for (int counter = 0; counter < values.length; counter++)
			if (values[counter].commandID == numericValue)
				return values[counter];
		return UNDEFINED;
	}

}
