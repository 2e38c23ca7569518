/*
 * Lists the vehicle bus protocols with numeric IDs, where UNDEFINED is 0.
 */
package ecm;

public enum enumProtocol
{
    UNDEFINED(0),
    J1939(1),
    J1708(2),
    OBDII(3);

    public int value = 0;

    private enumProtocol(int value)
    {
        this.value = value;
    }

    public int getID()
    {
        return value;
    }
}
