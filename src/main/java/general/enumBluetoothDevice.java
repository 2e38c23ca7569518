/*
 * Identifies the supported Bluetooth device types by integer code and gives each one the class
 * name string of its manager.
 */
package general;

import java.io.Serializable;

public enum enumBluetoothDevice implements Serializable {
    UNDEFINED(0),SINOCASTEL(1), GENX_6(2);

    public int value = -1;

    enumBluetoothDevice(int iValue) {
        value = iValue;
    }

    public int GetValue() {
        return value;
    }

    /**
     * Searches values() in order by code. An unknown code, such as 7, returns UNDEFINED instead of
     * null.
     */
    public static enumBluetoothDevice fromInteger(int iValue) {
        for (int i = 0; i < enumBluetoothDevice.values().length; i++)
            if (enumBluetoothDevice.values()[i].value == iValue)
                return enumBluetoothDevice.values()[i];

        return UNDEFINED;
    }

    public String ProcessorClass()
    {
        String result = "";
        // UNDEFINED has no case here, so it yields an empty class name.
        switch (this)
        {
            case SINOCASTEL:
                result = "sinocastel.BluetoothManager";
                break;
            case GENX_6:
                result = "genx6.BluetoothManager";
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        // Returns the same text as name() for each constant.
        switch (this) {
            case SINOCASTEL:
                return "SINOCASTEL";
            case GENX_6:
                return "GENX_6";
            case UNDEFINED:
            default:
                return "UNDEFINED";
        }
    }
}
