package mitavik.hardware;

import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MitavikHardware {
	public static final int RTC_POWER_UP = 0x00000004;
	private static MitavikHardware _instance = null;

	/* Settings items */
	public static final String TAG = "MitavikHardware";

	public static final String IGNITION_OFF_POWER_DOWN_TIMEOUT = "ignition_off_power_down_timeout";
	public static final String CALAMP_DEVICE = "calamp_device";// This key
																// string sets
																// which device
																// you would
																// like to talk
																// to if needed
	public static final String SUSPEND_KEYPAD_ENABLE = "suspend_keypad_enable";
	public static final String ENABLE_CALAMP = "enable_calamp";
	private static final int CURRENT_MH_API_VERSION = 16;

	public static final int TYPE_ANALOG_INPUT1 = 1;
	public static final int TYPE_ANALOG_INPUT2 = 2;
	public static final int TYPE_ANALOG_INPUT3 = 3;
	public static final int TYPE_ANALOG_INPUT4 = 4;
	public static final int TYPE_INPUT1 = 0;
	public static final int TYPE_INPUT2 = 1;
	public static final int TYPE_INPUT3 = 2;
	public static final int TYPE_INPUT4 = 3;
	public static final int TYPE_INPUT5 = 4;
	public static final int TYPE_INPUT6 = 5;
	public static final int TYPE_INPUT7 = 6;
	public static final int TYPE_INPUT8 = 7;
	public static final int TYPE_INPUT9 = 8;
	public static final int TYPE_INPUT10 = 9;
	public static final int TYPE_INPUT11 = 10;
	public static final int TYPE_OUTPUT1 = 0;
	public static final int TYPE_OUTPUT2 = 1;
	public static final int TYPE_OUTPUT3 = 2;
	public static final int TYPE_OUTPUT4 = 3;
	public static final int TYPE_OUTPUT5 = 4;
	public static final int TYPE_OUTPUT6 = 5;
	public static final int TYPE_OUTPUT7 = 6;

	/* Power Source Types */

	public static final int TYPE_PWR_CABLE_CON = 3;
	public static final int TYPE_CRADLE = 2;
	public static final int TYPE_IGNITION = 0;

	public static final int TYPE_SENSOR_AUTOMOTIVE = 14;
	public static final int AUTOMOTIVE_IN_SENSOR_ID = TYPE_SENSOR_AUTOMOTIVE;

	public static final String ENABLE_IGNITION = "enable_ignition";
	public static final String SHUTDOWN_KEYPAD_ENABLE = "shutdown_keypad_enable";
	public static final String SHUTDOWN_DEVICE = "shutdown";
	public static final String IGNITION_TIMEOUT = "ignition_timeout";
	public static final String IGNITION_ON_TIMEOUT = "ignition_on_timeout";

	public static final String KEYGUARD_SCREEN_OFF_TIMEOUT = "keyguard_screen_off_timeout";

	/* End Settings items */

	public final class AudioRouting {
		public static final String KEY_MDT_AUDIO_FROM_EXT_MIC = "input_source=1;routing=524288";
		public static final String KEY_MDT_AUDIO_FROM_INT_MIC = "input_source=1;routing=262144";
		public static final String KEY_CRADLE_AUDIO_FROM_MDT = "routing=67108864";
		public static final String KEY_CRADLE_AUDIO_FROM_AUX = "routing=33554432";

		public static final String KEY_MDT_AUDIO_TO_INT_SPKR = "routing=2";
		public static final String KEY_MDT_AUDIO_TO_EXT_SPKR = "routing=16777216";

	}

	public static MitavikHardware getInstance() {
		if (_instance == null) {
			_instance = new MitavikHardware();
		}
		return _instance;
	}

	public int getSignatureMode() {
		int result;
		Process p;
		try {
			p = Runtime
					.getRuntime()
					.exec("cat /sys/devices/platform/omap2_mcspi.1/spi1.0/signature");
		} catch (IOException e) {
			p = null;
			e.printStackTrace();
		}
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()),
					7 * 8);
			result = Integer.parseInt(in.readLine());
		} catch (Exception e) { // no node, no line or no number
			e.printStackTrace();
			result = -1;
		}

		return result;

	}

	public void setSignatureMode(boolean on) {
		File signature_node = new File(
				"/sys/devices/platform/omap2_mcspi.1/spi1.0/signature");

		if (signature_node.exists()) {
			FileOutputStream fos;

			byte[] bytes = new byte[2];
			if (on) {
				bytes[0] = 0x31;
				bytes[1] = 0x0A;
			} else {
				bytes[0] = 0x30;
				bytes[1] = 0x0A;
			}

			try {
				fos = new FileOutputStream(
						"/sys/devices/platform/omap2_mcspi.1/spi1.0/signature");
				fos.write(bytes);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public int getInputDebouncetime(int input) {
		String cmd;

		if ((input < 0) || (9 < input))
			return -1;

		cmd = "cat sys/devices/virtual/input/input1/in" + input
				+ "_debounce_time";

		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader in;
		int result = -1;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()),
					cmd.length());
			String sInput = in.readLine();
			if (sInput.contains("NO"))
				result = -1;
			else
				result = Integer.parseInt(sInput);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean setInputDebouncetime(int input, int debounce) {
		if ((input < 0) || (9 < input))
			return false;

		String sFile = "sys/devices/virtual/input/input1/in" + input
				+ "_debounce_time";
		File fp = new File(sFile);

		if (fp.exists()) {
			FileOutputStream fos;

			byte[] bytes = (String.valueOf(debounce) + "\n").getBytes();

			try {
				fos = new FileOutputStream(sFile);
				fos.write(bytes);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else
			return false;
	}

	/**
	 * Gets the state of an input.
	 * 
	 * @param INPUTpin
	 *            0 - 10 inclusive
	 * @return -1 if invalid pin, 1 if high, 0 if low.
	 */
	public int GetInputState(int INPUTpin) {
		return getInputState(INPUTpin);
	}

	public int getInputState(int pin) {

		return getPinState(pin, true);
	}

	private int getPinState(int pin, boolean isInput) {
		String cmd;

		if (isInput) {
			String prefix = "in";
			if ((pin < 0) || (10 < pin))
				return -1;

			cmd = "cat sys/devices/virtual/input/input1/" + prefix + pin
					+ "_input";

		} else {
			String prefix = "out";
			if ((pin < 0) || (6 < pin))
				return -1;

			cmd = "cat sys/devices/virtual/input/input1/" + prefix + pin
					+ "_output";
		}
		// create a process for the shell
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader in;
		int result = -1;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()),
					cmd.length());
			String sInput = in.readLine();
			Log.e(TAG, "getPinState(" + pin + "): got - " + sInput);

			if (sInput.contains("NO"))
				return -1;
			else
				result = Integer.parseInt(sInput);

		} catch (Exception e) { // no node, no line or no number
			e.printStackTrace();
		}
		// Read the product name; the result does not change the pin state
		try {
			p = Runtime.getRuntime().exec(
					"cat /sys/module/device/parameters/product");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// create a process for the shell
		String product;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()),
					cmd.length());
			product = in.readLine();

			product.contains("A-317");
		} catch (Exception e) { // no node or no line
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Gets the state of an output.
	 * 
	 * @param OUTPUTpin
	 *            0 - 6 inclusive
	 * @return -1 if invalid pin, 1 if high, 0 if low.
	 */
	public int getOutState(int OUTPUTpin) {

		return getPinState(OUTPUTpin, false);
	}

	/**
	 * Gets the first analog input.
	 * 
	 * @return the reading, -1 on failure.
	 */
	public int GetAnalogInput() {

		return getAnalogInput(1);
	}

	public int getAnalogInput(int whichAnalog) {
		String sFile = "";
		switch (whichAnalog) {
		case TYPE_ANALOG_INPUT1:
			sFile = "cat /sys/devices/platform/omap/omap_i2c.1/i2c-1/1-004a/twl4030_madc/adcin0_analog_in_mv";
			break;
		case TYPE_ANALOG_INPUT2:
		case TYPE_ANALOG_INPUT3:
		case TYPE_ANALOG_INPUT4:
			sFile = "cat /sys/devices/platform/omap/omap_i2c.3/i2c-3/3-0049/in"
					+ (whichAnalog - 2) + "_input";
			break;
		default:
			return -1;
		}

		// create a process for the shell
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(sFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader in;
		int result = -1;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()),
					sFile.length());
			result = Integer.parseInt(in.readLine());

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sets the state of an output.
	 * 
	 * @param outputPin
	 *            0 - 6 inclusive
	 * @param state
	 *            0 or 1
	 */
	public void SetOutputState(int outputPin, int state) {

		if ((state != 0) && (state != 1)) {
			Log.e(TAG, "SetOutputState Bad value:" + state);
			return;
		}
		if ((outputPin < 0) || (6 < outputPin))
			return;
		String filename = "sys/devices/virtual/input/input1/out" + outputPin
				+ "_output";
		state = state + 0x30;

		// write the ASCII digit to the file.
		FileOutputStream f;
		File fp = new File(filename);
		if (fp.exists()) {
			try {
				f = new FileOutputStream(filename);
				f.write(state);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Failed to set automotive output file:" + filename,
						e);
			}
		} else {
			Log.e(TAG, "File not found" + filename);
		}
	}

	/**
	 * Sets the time period in seconds from the RTC to wait before powering down.
	 * Values below 7 are ignored.
	 * @param seconds the delay in seconds
	 */
	public void SetDelayedPowerDownTime(int seconds) {
		if (7 > seconds) {
			return;
		}
		String sConverted = String.valueOf(seconds);
		File file = new File("/sys/module/twl_core/parameters/hold_down_time");
		if (file.exists()) {
			FileOutputStream oFile;
			try {
				oFile = new FileOutputStream(
						"/sys/module/twl_core/parameters/hold_down_time");
				oFile.write(sConverted.getBytes(), 0, sConverted.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the current time period in seconds from the RTC to wait before
	 * powering down.
	 * 
	 * @return the delay in seconds, -1 on failure
	 */
	public int GetDelayedPowerDownTime() {
		Process p = null;
		try {
			p = Runtime
					.getRuntime()
					.exec("cat /sys/module/twl_core/parameters/hold_down_time");
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader in;
		int result = -1;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()),
					"cat /sys/module/twl_core/parameters/hold_down_time"
							.length());
			result = Integer.parseInt(in.readLine());
		} catch (Exception e) { // no node, no line or no number
			e.printStackTrace();
		}
		return result;
	}

	public void setKeyboardBacklight(PowerManager pm, int value) {
		// A member of the Mitavik firmware's PowerManager, which the SDK does not have
		try {
			pm.getClass().getMethod("setKeyboardBacklight", int.class).invoke(pm, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getKeyboardBacklight(PowerManager pm) {
		try {
			return (Integer) pm.getClass().getMethod("getKeyboardBacklight").invoke(pm);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Read weather or not we are powering up from ignition, cradle, or rtc, or
	 * USB POWER.
	 * @return returns one of the TYPE_ constants of this class
	 */
	public int getPowerUpIgnitionState() {
		String cmd = "cat /sys/module/device/parameters/powerupsrc";

		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader in;
		int result = -1;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()),
					44);

			String sInput = in.readLine();
			Log.e(TAG, "getPowerUpIgnitionState: got - " + sInput);
			if (sInput.contains("NO"))
				result = -1;
			else
				result = Integer.parseInt(sInput);

		} catch (Exception e) { // no node, no line or no number
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @return the API version
	 */
	public int getVersion() {
		return CURRENT_MH_API_VERSION;
	}

}
