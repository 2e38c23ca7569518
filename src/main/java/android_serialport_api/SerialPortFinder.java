package android_serialport_api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

// The serial devices of this machine: for each tty driver of type serial in /proc/tty/drivers,
// the /dev entries under its device root
public class SerialPortFinder {

	public JSONArray getDevicesJSON() throws Exception {
		JSONArray devices = new JSONArray();
		BufferedReader drivers = new BufferedReader(new FileReader("/proc/tty/drivers"));
		String line;
		while ((line = drivers.readLine()) != null) {
			// name  root  major  minors  type, the name possibly holding spaces
			String driverName = line.substring(0, Math.min(21, line.length())).trim();
			String[] fields = line.split(" +");
			if (fields.length < 5 || !fields[fields.length - 1].equals("serial"))
				continue;
			String root = fields[fields.length - 4];
			File[] entries = new File("/dev").listFiles();
			if (entries == null)
				continue;
			for (File device : entries) {
				if (!device.getAbsolutePath().startsWith(root))
					continue;
				JSONObject json = new JSONObject();
				json.put("Path", device.getAbsolutePath());
				json.put("DeviceName", device.getName());
				json.put("DriverName", driverName);
				devices.put(json);
			}
		}
		drivers.close();
		return devices;
	}
}
