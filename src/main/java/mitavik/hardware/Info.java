/*
 * Gathers device identity and firmware versions from sysfs parameter files, /proc/version and the
 * getprop command into one object. getInstance does every read once, up front. It uses readLine
 * for the first line of each file, getFormattedVersion to strip labels from bootloader version
 * lines, and getFormattedKernelVersion to pull the release token out with a regex. Failed reads
 * give "Unavailable", "NULL" or a null field, and the getters just return the stored strings.
 */
package mitavik.hardware;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Info {
	private static final String FILENAME_PRODUCT_TYPE = "/sys/module/device/parameters/product";
	private static final String FILENAME_MNFR_PARAMS = "/sys/module/device/parameters/mnfrparams";
	private static final String FILENAME_UBOOT_VERSION = "/sys/module/device/parameters/ubootver";
	private static final String FILENAME_XLDR_VERSION = "/sys/module/device/parameters/xldrver";
	private static final String FILENAME_PROC_VERSION = "/proc/version";

	private String ProductName;
	private String Board;
	private String Device;
	private String Xloader;
	private String Uboot;
	private String Kernel;
	private String SerialNumber;
	private String AndroidBuild;

	/**
	 * Returns only the first line, or null for an empty file; the reader is closed even when
	 * reading throws.
	 */
	private static String readLine(String filename) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filename),
				256);
		try {
			return reader.readLine();
		} finally {
			reader.close();
		}
	}

	private static String getFormattedVersion(String file) {
		try {
			String line = readLine(file);
			// Example: "U-Boot|Ver:1.2" becomes "U-Boot Ver:1.2", then " Ver:1.2", then " 1.2";
			// the leading space is kept.
			return line.replace('|', ' ').replace("U-Boot", "")
					.replace("Ver:", "").replace("XLoader", "");

		} catch (IOException e) {
			return "Unavailable";
		}
	}

	private static String getFormattedKernelVersion() {
		String procVersionStr;

		try {
			procVersionStr = readLine(FILENAME_PROC_VERSION);

			// The pattern has to match the whole line, and group 1 is the release token after
			// "Linux version": "Linux version 2.6.22-omap1 (user@host) (gcc ...) #26 PREEMPT date"
			// yields "2.6.22-omap1".
			final String PROC_VERSION_REGEX = "\\w+\\s+" + /* ignore: Linux */
			"\\w+\\s+" + /* ignore: version */
			"([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
			"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /*
			 * group 2: (xxxxxx@xxxxx.constant)
			 */
			"\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /*
			 * ignore: (gcc ..)
			 */
			"([^\\s]+)\\s+" + /* group 3: #26 */
			"(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
			"(.+)"; /* group 4: date */

			Pattern p = Pattern.compile(PROC_VERSION_REGEX);
			Matcher m = p.matcher(procVersionStr);

			if (!m.matches()) {
				return "Unavailable";
			} else if (m.groupCount() < 4) {
				return "Unavailable";
			} else {
				return m.group(1);
			}
		} catch (IOException e) {
			return "Unavailable";
		}
	}

	public static Info getInstance() {

		Info ret = new Info();

		// get product
		try {
			ret.ProductName = readLine(FILENAME_PRODUCT_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
			ret.ProductName = "Unavailable";
		}

		// get product details
		String details = "null";
		// If the file can't be read, details stays the literal text "null", which has no matches,
		// so Board, Device and SerialNumber remain null.
		try {
			details = readLine(FILENAME_MNFR_PARAMS);
		} catch (IOException e) {
			e.printStackTrace();

		}
		// Each entry has the form p<two digits>_<two digits><VALUE>: "p05_01<ABC123>" gives num 5,
		// so SerialNumber becomes "ABC123". Indices 0, 3 and 5 set Board, Device and SerialNumber,
		// and any other index is ignored. A later entry with the same index overwrites an earlier
		// one.
		Pattern p = Pattern.compile("(p+\\d{2})(_+\\d{2})(<+[A-Z0-9.-]+>)",
				Pattern.CASE_INSENSITIVE);

		Matcher m = p.matcher(details);

		while (m.find()) {
			String number = m.group(1);

			number = number.replaceAll("(?i)p", "");

			String value = m.group(3);
			value = value.replaceAll("(>)|(<)", "");
			int num = Integer.parseInt(number);

			switch (num) {
			case 5:
				ret.SerialNumber = value;
				break;
			case 0:
				ret.Board = value;
				break;
			case 3:
				ret.Device = value;
				break;
			default:
				break;
			}

		}

		ret.Xloader = getFormattedVersion(FILENAME_XLDR_VERSION);
		ret.Uboot = getFormattedVersion(FILENAME_UBOOT_VERSION);
		ret.Kernel = getFormattedKernelVersion();
		// "NULL" is kept only when getprop can't be started; otherwise the field takes the
		// command's first output line, which is null if nothing is printed.
		ret.AndroidBuild = "NULL";
		// get android build version

		try {
			Process process = Runtime.getRuntime().exec(
					"getprop ro.build.display.id");
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			ret.AndroidBuild = in.readLine();

		} catch (IOException e) {
		}

		return ret;
	}

	public String GetAndroidBuildVersion() {
		return AndroidBuild;
	}

	public String GetKernelVersion() {
		return Kernel;
	}

	public String GetUbootVersion() {
		return Uboot;
	}

	public String GetXloaderVersion() {
		return Xloader;
	}

	public String GetDevice() {
		return Device;
	}

	public String GetSerialNumber() {
		return SerialNumber;
	}

	public String GetProduct() {
		return ProductName;
	}

	public String GetBoard() {
		return Board;
	}

}
