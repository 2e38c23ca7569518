/*
 * Callbacks a serial port uses to pass received bytes and acknowledgements onward.
 */
package android_serialport_api;

import general.ICoreModule;

public interface ICoreSerialPort extends ICoreModule {

	public void onDataReceived(final byte[] buffer, final int size, final String serialKey);
	public void CheckACK(String command);
	
}
