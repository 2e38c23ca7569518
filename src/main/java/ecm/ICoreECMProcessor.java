/*
 * Contract for a reader-specific ECM processor, registered as a core module and reached through
 * ECMReaderInfo. It parses incoming byte buffers, supplies the next command and its preferred
 * UUIDs, and runs firmware updates and resets. It also receives Bluetooth GATT, characteristic,
 * socket-state and Wi-Fi Direct peer callbacks.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.wifi.p2p.WifiP2pDeviceList;

import general.ICoreModule;

public interface ICoreECMProcessor extends ICoreModule
{
    public boolean ProcessBuffer(byte[] inBuffer);

    public byte[] GetCommandToSend();
    public PreferedUUIDs GetPreferedUUIDs();

    /**
     * ECMUpdater passes level 0 before a SOLLARIA_BLE firmware update and level 1 when its screen
     * pauses.
     */
    public void resetProperties(int level);
    public void setIgnitionCheck();
    public void onVehicleChanged();
    public void updateFirmware();

    public void ExecuteCommands();
    public boolean ProcessorReady();

    // Device methods
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    public void onServicesDiscovered(BluetoothGatt gatt, int status);
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    // Interface commands
    public void onCharacteristicRead(String uuid, byte[] value);
    public void onCharacteristicChanged(String uuid, byte[] value);
    public void onCharacteristicWrite(String uuid, byte[] value);

    public void onSocketConnectionChange(int state);

    public void onDiscoveredPeers(WifiP2pDeviceList wifiPeerList);
}
