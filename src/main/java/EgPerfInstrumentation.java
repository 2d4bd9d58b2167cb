import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Reads Windows performance counters through the typeperf command. A counter's path is
 * \object(instance)\counter.
 */
public class EgPerfInstrumentation {

	private boolean isStopped = false;

	public EgPerfInstrumentation() {
	}

	/**
	 * Lists the instances of a counter object, each once, in the order typeperf first lists them;
	 * null when the object has none.
	 */
	public static String[] discoverInstances(String object) {

		ArrayList lines = typeperf("-qx \"" + object + "\"");
		String prefix = "\\" + object + "(";
		ArrayList instances = new ArrayList();

		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			// Searching from the end of the prefix finds the first ")\" after the instance name,
			// so an instance name that itself holds ")\" is cut short there.
			int end = line.indexOf(")\\", prefix.length());
			if (line.startsWith(prefix) && end > 0) {
				String instance = line.substring(prefix.length(), end);
				// typeperf lists one path per counter, so each instance repeats; only its first
				// appearance is kept, which keeps the first-seen order.
				if (!instances.contains(instance)) instances.add(instance);
			}
		}

		if (instances.size() == 0) return null;
		return (String[]) instances.toArray(new String[instances.size()]);
	}

	/**
	 * Takes one sample of every counter of every instance. Row i holds instances[i] and column j
	 * counters[j]. Returns null once stopped, or when the sample lacks a value for any of them.
	 */
	public double[][] getCounterValue(String object, String[] instances, String[] counters) {

		if (isStopped) return null;

		String command = "";
		for (int i = 0; i < instances.length; i++) {
			for (int j = 0; j < counters.length; j++) {
				// Each path is quoted because object, instance and counter names may hold spaces,
				// e.g. "\Processor(_Total)\% Processor Time". The trailing space separates it from
				// "-sc 1".
				command = command + "\"" + path(object, instances[i], counters[j]) + "\" ";
			}
		}
		ArrayList lines = typeperf(command + "-sc 1");

		// The CSV header names each path as \\host\path, in the order asked; the sample row
		// follows it, its first column the time.
		for (int k = 0; k < lines.size() - 1; k++) {
			String[] header = splitCsv((String) lines.get(k));
			// Lines before the CSV header are skipped. Only the first header found is used, since
			// every branch below returns.
			if (!header[0].startsWith("(PDH-CSV")) continue;

			String[] sample = splitCsv((String) lines.get(k + 1));
			int count = instances.length * counters.length;
			// One column too few or too many means some path gave no value. For example, 2
			// instances and 3 counters need 7 columns.
			if (header.length != count + 1 || sample.length != count + 1) return null;

			double[][] values = new double[instances.length][counters.length];
			try {
				for (int i = 0; i < instances.length; i++) {
					for (int j = 0; j < counters.length; j++) {
						// The time comes first, then instances in order with their counters
						// inside. For example, with 3 counters, i=1 and j=2 give column 6.
						int column = 1 + i * counters.length + j;
						// The header carries a \\host prefix, so only the end of the column is
						// matched.
						if (!header[column].endsWith(path(object, instances[i], counters[j]))) return null;
						values[i][j] = Double.parseDouble(sample[column].trim());
					}
				}
			} catch (NumberFormatException e) {
				return null;
			}
			return values;
		}
		return null;
	}

	/**
	 * Ends this collector; it reads nothing more.
	 */
	public void stop() {
		isStopped = true;
	}

	private static String path(String object, String instance, String counter) {
		return "\\" + object + "(" + instance + ")\\" + counter;
	}

	private static ArrayList typeperf(String arguments) {
		// Index 0 is standard output; anything typeperf writes to standard error is dropped.
		return (ArrayList) EgUtilities.createInstance(true).getExecOutputLines("typeperf " + arguments).get(0);
	}

	/**
	 * Splits a line of quoted fields, "a","b",... into a, b, ...
	 */
	private static String[] splitCsv(String line) {
		// A line that is not quoted at both ends still yields one empty field, so header[0] is
		// always readable but never matches.
		if (line.length() < 2 || !line.startsWith("\"") || !line.endsWith("\"")) return new String[] {""};
		// A limit of -1 keeps trailing empty fields, so the column count stays equal to the path
		// count.
		return line.substring(1, line.length() - 1).split("\",\"", -1);
	}
}
