package android_serialport_api;

import android.util.Log;
import android.widget.Toast;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Manage a serial port communication.
 */
public class SerialPortCom{

	/** 
	 * Serial port device path 
	 * */
	private String serialDevice;

	/** 
	 * Serial port baud rate 
	 * */
	private int baudRate = -1;

	/** 
	 * Local instance of SerialPort (Serial port class) 
	 * */
	private SerialPort mSerialPort = null;

	/** 
	 * Output stream 
	 * */
	public OutputStream mOutputStream;

	/** 
	 * Input stream 
	 * */
	private InputStream mInputStream;

	/** 
	 * Read thread 
	 * */
	private ReadThread mReadThread = null;

	/** 
	 * Identifier used to debug 
	 * */
	private static final String TAG = "SerialPort";

	/** 
	 * Reference to the Core serial port 
	 * */
	public ICoreSerialPort coreSerialPort = null;

	/** 
	 * Serial key assigned to the serial port 
	 * */
	private String serialKey = "";

	/**
	 * Class constructor.
	 * 
	 * @param coreSerialPort Reference for the core serial
	 * @param SerialDevice The path of the desired serial port device.
	 * @param BaudRate The baud rate of the desired serial port.
	 * @param SerialKey The serial module couple key.
	 */
	public SerialPortCom(ICoreSerialPort coreSerialPort, String SerialDevice, int BaudRate, String SerialKey) {

		/* Assign the local variable for the serial device */
		this.serialDevice = SerialDevice;

		/* Assign de local variable for baud rate */
		this.baudRate = BaudRate;

		/* Stores the serial key parameter */
		this.serialKey = SerialKey;

		this.coreSerialPort = coreSerialPort;

	}

	/**
	 * Prepare the serial port with the given input and try to load it.
	 */
	public void StartSerialPort() {

		try {
			
			mSerialPort = GetSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();

			/* Create a receiving thread */
			mReadThread = new ReadThread();
			mReadThread.start();

		} catch (Exception e){
			ExceptionManager.Publish(e, getClass().getSimpleName(), "StartSerialPort");
			Registry.GetInstance().ShowToast("The serial port " + this.serialDevice 
					+ " with baudrate "+ String.valueOf(this.baudRate) + " is not accesible, serial key: " + this.serialKey, Toast.LENGTH_LONG);
		}

	}

	/**
	 * Close the serial port
	 */
	public void CloseSerialPort(){

		try {

			/* Input stream */
			try { 
				if(mInputStream != null){
					mInputStream.close();
					mInputStream = null;
				}
			}catch (Exception e) {}

			/* Output stream */
			try {
				if(mOutputStream != null){
					mOutputStream.close();
					mOutputStream = null;
				}
			}catch (Exception e) {}

			/* End read thread */
			try {
				if (mReadThread != null){
					mReadThread.interrupt();
				}
			}
			catch (Exception e) {}
			finally{
				mReadThread = null;	
			}
			
			/* Close the serial port */
			if(mSerialPort != null){
				mSerialPort.close();
				mSerialPort = null;
			}

		} catch (Exception e){
			ExceptionManager.Publish(e, getClass().getSimpleName(), "CloseSerialPort");
		}

	}

	/**
	 * Receive an event when the message ACK
	 * @param strResponse Response of the device to the command executed.
	 */
	public void CheckACK(String strResponse) {

		try {

			/* If we have the core instance*/
			if(coreSerialPort != null){

				/* Notify the core of the response */
				coreSerialPort.CheckACK(strResponse);
			}

		} catch (Exception e){

		}

	}

	/**
	 * Event when there is information that has been received from serial port
	 * @param buffer
	 * @param size
	 */
	protected void onDataReceived(final byte[] buffer,final int size) {

		try {

			/* Print to the console */
			Log.e(TAG, "onDataReceived: " + new String(buffer, 0, size));

		} catch (Exception e){

		}

	}

	/**
	 * Private class that controls the incomming flow of serial port
	 */
	private class ReadThread extends Thread {

		@Override
		public void run() {

			try{

				super.run();
				
				while(!isInterrupted()) {
					int size;
					try {
						byte[] buffer = new byte[64];
						if (mInputStream == null) return;
						size = mInputStream.read(buffer);
						if (size > 0 && !this.isInterrupted()) {

							/* If we do not have an assistant object, invoque the local method. */
							if(coreSerialPort == null){
								onDataReceived(buffer, size);
							}
							else{

								/* If we have an assistant object, invoque the assistant object method. */
								coreSerialPort.onDataReceived(buffer, size, serialKey);

							}

						}
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}

			}catch(Exception e){

			}

		}

	}

	/**
	 * Create a SerialPort instance and manages it.
	 * 
	 * @return SerialPort local reference instance.
	 * @throws SecurityException Exception thrown when there are no permissions on the serial device
	 * @throws IOException Something fails.
	 * @throws InvalidParameterException Exception thrown when the serial port is not properly has been assigned.
	 */
	private SerialPort GetSerialPort() throws SecurityException, IOException, InvalidParameterException {	

		/* Open if not exist */
		if (mSerialPort == null) {

			/* The serial port must be properly loaded */
			if ((this.serialDevice.length() == 0) || (this.baudRate == -1)) {
				throw new InvalidParameterException();
			}

			/* Getting serial port using path and baud rate */
			mSerialPort = new SerialPort(new File(this.serialDevice), this.baudRate, 0);

		}

		return mSerialPort;
	}



}
