/*
 * Base ECM processor that gives most reader callbacks empty defaults and handles GATT service
 * discovery for Bluetooth LE readers. ProcessBuffer only tells the shared ECMService that vehicle
 * info changed. onServicesDiscovered walks every discovered service and characteristic, turns
 * notifications on, picks a write characteristic, and writes notification or indication
 * descriptors, either to all descriptors or as the reader's processor maps them. It then stores
 * the chosen UUIDs in service.preferedUUIDs, turns on notification for the RX characteristic
 * through service.bluetoothGatt, and may start command writing. Errors at each level are published
 * through ExceptionManager rather than thrown.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Build;
import android.support.annotation.RequiresApi;

import exceptions.ExceptionManager;

import java.util.Iterator;

public abstract class CoreECMProcessor implements ICoreECMProcessor {

	/**
	 * Empty defaults for the ICoreECMProcessor hooks; a subclass overrides only those its reader
	 * needs, and GetCommandToSend and GetPreferedUUIDs return null until overridden.
	 */
	public void resetProperties(int baudrate) {}
	public void updateFirmware() {}
	public byte[] GetCommandToSend() {
		return null;
	}
	public PreferedUUIDs GetPreferedUUIDs() {
		return null;
	}
	/**
	 * The buffer is not read here: the method only tells the ECMService that vehicle info changed
	 * and returns false, also when that call throws, since the exception is published and not
	 * rethrown.
	 */
	public boolean ProcessBuffer(byte[] buffer) {
		boolean result = false;
		try {
			ECMService service = ECMService.GetInstance();
			service.onVehicleInfoChanged();
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "ProcessBuffer", false);
		}
		return result;
	}
	public void onCharacteristicChanged(String type, byte[] data) {}
	public void ExecuteCommands() {}
	public boolean ProcessorReady() { return true; }
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onCharacteristicRead(String type, byte[] data) {}
	public void onVehicleChanged(){}
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onCharacteristicWrite(String type, byte[] data){}
	public void onDiscoveredPeers(WifiP2pDeviceList peers){}
	public void onSocketConnectionChange(int id){}
	public void setIgnitionCheck(){}
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		
	}
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		PreferedUUIDs tmpPreferedUUIDs = null;
		try {			
			ECMService service = ECMService.GetInstance();
			// Preferred UUIDs come from the reader's configured processor on the service, which
			// need not be this instance; null means the reader supplies none.
			ICoreECMProcessor processor = service.readerInfo.ECMProcessor;
			PreferedUUIDs readerPreferedUUIDs = processor.GetPreferedUUIDs();						
			for (BluetoothGattService bluetoothService : gatt.getServices()) {
				if (bluetoothService == null)
					continue;	
				service.WriteLog(bluetoothService.getUuid().toString() + " discovered service", "TYPE: " + String.valueOf(bluetoothService.getType()),  enumECMLogType.RAW_DATA);
				for (BluetoothGattCharacteristic characteristic : bluetoothService.getCharacteristics()) {	
					if (characteristic == null)
						continue;					
					try {
						int properties = characteristic.getProperties();
						BluetoothGattDescriptor descr = null;
						// Notification is turned on locally for each characteristic first; if that
						// fails the characteristic is skipped, so it can neither become the write
						// target nor have its descriptors written.
						boolean notification = gatt.setCharacteristicNotification(characteristic, true);
						if (!notification) {
							service.WriteLog(characteristic.getUuid().toString() + " setCharacteristicNotification", "FAILED",  enumECMLogType.RAW_DATA);
							continue;							
						} else {
							service.WriteLog(characteristic.getUuid().toString() + " setCharacteristicNotification", "OK - Properties: " + properties,  enumECMLogType.RAW_DATA);							
						}
						// Only characteristics whose properties equal exactly WRITE or WRITE|READ
						// are write candidates; any extra bit, such as NOTIFY, excludes them.
						if (properties == BluetoothGattCharacteristic.PROPERTY_WRITE || 
								properties == (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ)) {
							if (tmpPreferedUUIDs == null) {
								tmpPreferedUUIDs = new PreferedUUIDs();
								tmpPreferedUUIDs.RX_Service = bluetoothService.getUuid();
								tmpPreferedUUIDs.RX_Characteristic = characteristic.getUuid();	
								tmpPreferedUUIDs.Properties = properties;
							}
							else { 
								// The smallest property value wins and ties keep the first one
								// found: with WRITE = 8 and READ = 2, a write-only characteristic
								// (8) replaces a write-and-read one (10).
								if (tmpPreferedUUIDs.Properties > properties) {								
									tmpPreferedUUIDs.RX_Service = bluetoothService.getUuid();
									tmpPreferedUUIDs.RX_Characteristic = characteristic.getUuid();	
									tmpPreferedUUIDs.Properties = properties;
								}
							}
						}
						// With no reader map, every descriptor of the characteristic gets the
						// notification value; otherwise only characteristics listed in the map are
						// touched.
						if (readerPreferedUUIDs == null || readerPreferedUUIDs.Notifications_Indications_UUID.size() == 0) {
							if (characteristic.getDescriptors() != null) {
								for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
									if (descriptor == null)
										continue;								
									try {
										if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
											gatt.writeDescriptor(descriptor);
											service.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "OK NOTIFICATION",  enumECMLogType.RAW_DATA);
										} else {
										service.WriteLog(descriptor.getUuid().toString() + "setDescriptor", "FAILED NOTIFICATION",  enumECMLogType.RAW_DATA);
									}
									}
									catch (Exception ex) {
										// Logging the failure can itself throw, so that second
										// error is logged and published instead of ending the
										// descriptor loop.
										try { 
											service.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "FAILED NOTIFICATION exc: " + ex.getMessage(),  enumECMLogType.RAW_DATA);
										}
										catch (Exception exc) {
											service.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "FAILED exc: " + exc.getMessage(),  enumECMLogType.RAW_DATA);
											ExceptionManager.Publish(exc, getClass().getSimpleName(), "setNotificationForCharacteristic.setDescriptor", false);	
										}
									}
								}}
						}
						else {
							if (readerPreferedUUIDs.Notifications_Indications_UUID.containsKey(characteristic.getUuid().toString().toLowerCase())) {								
								// Map value 0 enables notification through the NOTIFY_UUID
								// descriptor and 1 enables indication through INDICATION_UUID; any
								// other value leaves the characteristic as it is.
								switch (readerPreferedUUIDs.Notifications_Indications_UUID.get(characteristic.getUuid().toString()).intValue()) {
								case 0:
									descr = characteristic.getDescriptor(service.NOTIFY_UUID);
									try {
										if (descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
											gatt.writeDescriptor(descr);
											service.WriteLog(descr.getUuid().toString() + " setDescriptor", "OK NOTIFICATION",  enumECMLogType.RAW_DATA);
										}
										else {
											service.WriteLog(descr.getUuid().toString() + "setDescriptor", "FAILED NOTIFICATION",  enumECMLogType.RAW_DATA);
										}
									}
									catch (Exception ex) {
										service.WriteLog(descr.getUuid().toString() + " setDescriptor", "FAILED NOTIFICATION exc: " + ex.getMessage(),  enumECMLogType.RAW_DATA);
									}
									break;
								case 1:
									descr = characteristic.getDescriptor(service.INDICATION_UUID);
									try {
										if (descr.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
											gatt.writeDescriptor(descr);
											service.WriteLog(descr.getUuid().toString() + " setDescriptor", "OK INDICATION",  enumECMLogType.RAW_DATA);
										}
										else {
											service.WriteLog(descr.getUuid().toString() + " setDescriptor", "FAILED INDICATION",  enumECMLogType.RAW_DATA);
										}
									}
									catch (Exception ex) {
										service.WriteLog(descr.getUuid().toString() + " setDescriptor", "FAILED INDICATION exc: " + ex.getMessage(),  enumECMLogType.RAW_DATA);
									}
									break;
								}
							}
						}						
					}
					catch (Exception ex) {
						// A failure on one characteristic is published and the loop goes on with
						// the next.
						ExceptionManager.Publish(ex, getClass().getSimpleName(), "onServicesDiscovered.setCharacteristics", false);	
					}
				}
			}
			// UUIDs supplied by the reader take precedence over the discovered ones
			if (readerPreferedUUIDs != null) {
				service.preferedUUIDs = readerPreferedUUIDs;
			}
			else {
				service.preferedUUIDs = tmpPreferedUUIDs;
			}
			// Notification is set again on the chosen RX characteristic through the service's
			// stored gatt, not the callback argument; a missing service or characteristic is
			// published, not thrown.
			if (service.preferedUUIDs != null) {
				try {
					service.bluetoothGatt.setCharacteristicNotification(service.bluetoothGatt.getService(service.preferedUUIDs.RX_Service).getCharacteristic(service.preferedUUIDs.RX_Characteristic), true);						
				}
				catch (Exception ex) {
					ExceptionManager.Publish(ex, getClass().getSimpleName(), "onServicesDiscovered.setCharacteristicNotification", false);	
				}
			}
			// Command writing starts right after discovery only for reader types with a positive
			// write timer.
			if (service.readerInfo.ReaderType.GetWriteCommandTimerMs() > 0)
				service.WriteCommand();
		}
		catch (Exception ex) {
			// An error before the UUIDs are assigned leaves service.preferedUUIDs as it was.
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onServicesDiscovered", false);	
		}
		
	}
}
