// Stand-in for the native serial-port library: opens the device file (a tty, a pseudo-terminal or
// a named pipe) for reading and writing with Java streams. The baud rate is the line's own setting.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("No access to " + device);
		// Read and write on one descriptor: a named pipe opens without waiting for its peer
		RandomAccessFile file = new RandomAccessFile(device, "rw");
		mFileInputStream = new FileInputStream(file.getFD());
		mFileOutputStream = new FileOutputStream(file.getFD());
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileInputStream.close();
		} catch (IOException ignored) {
		}
		try {
			mFileOutputStream.close();
		} catch (IOException ignored) {
		}
	}
}
