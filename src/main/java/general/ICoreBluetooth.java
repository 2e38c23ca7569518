/*
 * A Bluetooth module contract covers setup and teardown from JSON parameters, value exchange
 * through SetInfo and GetInfo with a GATT characteristic, and raw byte writes to the RX
 * characteristic.
 */
package general;

import android.bluetooth.BluetoothGattCharacteristic;

import org.json.JSONObject;

public interface ICoreBluetooth extends ICoreModule {
    void GetInfo(String strValue, BluetoothGattCharacteristic characteristic);

    boolean Initialize(JSONObject params);

    boolean CloseConnection(JSONObject params);

    void SetInfo(Object value);

    void WriteRXCharacteristic(byte[] txValue);
}
