/*
 * Starts su or sh and writes each command to its standard input as one line, followed by exit. It
 * then reads standard output and standard error to their end and waits for the exit code. The
 * result holds that code and the trimmed output. Any exception leaves the code at -1, and the
 * process is destroyed in every case.
 */
package devices.lilliput;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

// Runs shell commands, through su when asked for root
public class ShellUtils {

	public static class CommandResult {
		public int result = -1;
		public String successMsg;
	}

	public static CommandResult execCommand(String command, boolean isRoot) {
		return execCommand(new String[]{command}, isRoot);
	}

	public static CommandResult execCommand(String[] commands, boolean isRoot) {
		CommandResult commandResult = new CommandResult();
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				// Null entries are skipped, so an array holding only nulls runs just the exit.
				if (command == null)
					continue;
				os.write(command.getBytes());
				os.writeBytes("\n");
			}
			os.writeBytes("exit\n");
			os.flush();

			String output = read(process.getInputStream());
			read(process.getErrorStream());
			commandResult.result = process.waitFor();
			// No trailing line end: callers parse the whole text as a number
			commandResult.successMsg = output.trim();
		} catch (Exception e) {
			commandResult.result = -1;
		} finally {
			if (process != null)
				process.destroy();
		}
		return commandResult;
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toString();
	}
}
