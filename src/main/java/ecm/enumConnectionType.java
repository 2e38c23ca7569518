/*
 * Lists the link types a reader can use, each with a fixed numeric ID from getID.
 */
package ecm;

public enum enumConnectionType
{
    UNDEFINED(0),
    BLUETOOTH_LE(1),
    BLUETOOTH_SOCKETS(2),
    WIFI_DIRECT(3),
    WIFI(4);

    public int value = 0;

    private enumConnectionType(int value)
    {
        this.value = value;
    }

    public int getID()
    {
        return value;
    }
}
