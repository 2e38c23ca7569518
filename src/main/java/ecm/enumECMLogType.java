/*
 * Names the three ECM log kinds with numeric IDs; fromInteger maps an ID back by linear search.
 */
package ecm;

public enum enumECMLogType
{
    RAW_DATA(0),
    FORMATTED_DATA(1),
    CONNECTION_DATA(2);

    public int logID = 0;

    private enumECMLogType(int logID)
    {
        this.logID = logID;
    }

    public static enumECMLogType fromInteger(int logID)
    {
        enumECMLogType[] logTypes = enumECMLogType.values();
        for (int i = 0; i < logTypes.length; i++)
        {
            if (logTypes[i].logID == logID)
            {
                return logTypes[i];
            }
        }

        // An unknown ID, such as 7, falls back to RAW_DATA instead of null.
        return RAW_DATA;
    }
}
