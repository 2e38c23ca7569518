/*
 * Names the integer request codes for alarms, sync, ECM and plugins; getValue returns each code.
 */
package utilities;

public enum enumRequestCode
{
	ALARM_GPSTIMEOUT(100),
	ALARM_GPSWAKEUP(101),
	ALARM_TRAVELSTOP(102),
	ALARM_IDLING(103),
	ALARM_HEARTBEAT(104),
	ALARM_POISMONITOR(105),
	SYNC_STOPSERVICE(200),
	SYNC_TIMER(201),
	SYNC_UDP(202),
	SYNC_BINARIES(203),
	ECM_RECONNECTTIMEOUT(300),
	ECM_DEBUG(301),
	ECM_RECONNECT(302),
	ECM_WRITECOMMAND(303),
	ECM_READERSETUP(304),
	ECM_CHECK_IGNITION(306),
	ECM_CHECK_MALFUNCTION(307),
	/**
	 * Declaration order is not numeric order, since 305 comes after 307.
	 */
	LINKTOUNIT(305),
	NAVIGATIONPLUGIN(308);
	/**
	 * The constructor replaces this default with each constant's code.
	 */
	private int value = 1;
	private enumRequestCode(int code)
	{
		try
		{
			this.value = code;
		}
		catch(Exception ex)
		{
			this.value = 1;
		}
	}
	public int getValue()
	{
		return this.value;	
	}
}
