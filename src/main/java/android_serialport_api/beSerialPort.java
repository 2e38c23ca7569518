package android_serialport_api;

// One configured serial port: its device, speed, module key and the processor of what it receives
public class beSerialPort {

	public String SerialDevice;
	public int BaudRate;
	public String Key;
	public String ProcessorClassName;
	public SerialPortCom Instance;

	public beSerialPort(String device, int baudRate, String module, String processor) {
		SerialDevice = device;
		BaudRate = baudRate;
		Key = module;
		ProcessorClassName = processor;
	}
}
