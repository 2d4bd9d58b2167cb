package com.egurkha.util;

import com.eg.EgInstallInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a command line and collects the lines it writes.
 */
public class EgUtilities {

	private boolean useShell = false;

	private EgUtilities(boolean useShell) {
		this.useShell = useShell;
	}

	/**
	 * Runs each command line as a program.
	 */
	public static EgUtilities createInstance() {
		return new EgUtilities(false);
	}

	/**
	 * With true, runs each command line through the system shell (cmd /c on Windows, sh -c
	 * elsewhere), so its built-ins, such as copy, and its quoting work.
	 */
	public static EgUtilities createInstance(boolean useShell) {
		return new EgUtilities(useShell);
	}

	/**
	 * Runs the command and waits for it. Index 0 of the result holds the lines it wrote to
	 * standard output and index 1 those it wrote to standard error; a command that cannot be
	 * started gives no output lines and the reason as the one error line.
	 */
	public ArrayList getExecOutputLines(String command) {
		if (useShell)
			return getExecOutputLines(EgInstallInfo.isWindows ? new String[] {"cmd", "/c", command} : new String[] {"sh", "-c", command});
		// Without the shell, the line is split on whitespace and quotes are not honoured, so an
		// argument holding spaces needs the shell form or the array form.
		return getExecOutputLines(command.trim().split("\\s+"));
	}

	/**
	 * The same for a program and its arguments, each passed to it as one argument, with no shell
	 * put before it.
	 */
	public ArrayList getExecOutputLines(String[] command) {

		ArrayList outLines = new ArrayList();
		ArrayList errLines = new ArrayList();
		ArrayList result = new ArrayList();
		result.add(outLines);
		result.add(errLines);

		try {
			Process process = Runtime.getRuntime().exec(command);

			// Both streams are read at once, so a command that fills one of them never blocks.
			Thread errReader = readLines(process.getErrorStream(), errLines);
			Thread outReader = readLines(process.getInputStream(), outLines);
			// Both readers are joined before returning, so every line is in the lists by then.
			// Each list is written by one thread and read here only after its join.
			outReader.join();
			errReader.join();
			// The exit status is not reported; a failing command shows only in what it wrote.
			process.waitFor();
		} catch (Exception e) {
			// The message may be null, which then becomes the one error line.
			errLines.add(e.getMessage());
		}
		return result;
	}

	private static Thread readLines(final InputStream stream, final ArrayList lines) {
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(stream));
					String line = null;
					while ((line = in.readLine()) != null) {
						lines.add(line);
					}
					in.close();
				} catch (Exception e) {
				}
			}
		};
		reader.start();
		return reader;
	}
}
