/*
 * Reads the VMware Blast performance objects through EgPerfInstrumentation and turns them into
 * text lines, through one shared instance returned by getInstance. getVMwareBlastData holds a lock
 * on syncString while it runs. It returns the cached result if the last run is under ten seconds
 * old. Otherwise it goes through thirteen object names in a fixed order, discovering instances,
 * reading counters and appending one "object##instance=v0#v1..." line per instance. An object
 * whose read returns nothing has its instrumentation stopped and discarded, so the next run
 * creates a fresh one. main sets the install directory from an argument or environment variable,
 * then prints one collection.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class VMwareBlast {

	/**
	 * Lock shared by getInstance and getVMwareBlastData. new String yields a distinct object
	 * rather than the interned literal, so code that locks the literal "VMwareBlast" does not
	 * contend for this lock.
	 */
	public static String syncString = new String("VMwareBlast");

	/**
	 * Holds the single instance; it is created on first use in getInstance and kept for the life
	 * of the JVM.
	 */
	private static VMwareBlast vmwareBlastObj = null;

	/**
	 * Each object name is passed to discoverInstances and getCounterValue, and also starts every
	 * output line for that object.
	 */
	private static String blastObjectName = "VMware Blast";
	private static String sessionObjectName = "VMware Blast Session Counters";
	private static String imagingObjectName = "VMware Blast Imaging Counters";
	private static String audioObjectName = "VMware Blast Audio Counters";
	private static String cdrObjectName = "VMware Blast CDR Counters";
	private static String clipboardObjectName = "VMware Blast Clipboard Counters";
	private static String html5ObjectName = "VMware Blast HTML5 MMR Counters";
	private static String rtavObjectName = "VMware Blast RTAV Counters";
	private static String serialObjectName = "VMware Blast Serial Port and Scanner Counters";
	private static String skypeObjectName = "VMware Blast Skype for Business Control Counters";
	private static String thinPrintObjectName = "VMware Blast Thin-Print Counters";
	private static String usbObjectName = "VMware Blast USB Counters";
	private static String windowsMediaObjectName = "VMware Blast Windows Media MMR Counters";

	/**
	 * Alternative four-counter set for the blast object, tried only when estimatedCounters returns
	 * no data; the order of names fixes the order of the four output columns.
	 */
	private static String[] vncCounters = {"VNC estimated bandwidth", "VNC estimated fps", "VNC estimated rtt", "VNC estimated throughput"};
	private static String[] estimatedCounters = {"Estimated bandwidth", "Estimated fps", "Estimated rtt", "Estimated throughput"};
	/**
	 * Six session counters; sessionValues[i][0..5] follow this order in the output line.
	 */
	private static String[] sessionCounters = {"Received Bytes", "Transmitted Bytes", "Jitter (Uplink)", "RTT", "Packet Loss (Uplink)", "Estimated Bandwidth (Uplink)"};
	private static String[] imagingCounters = {"Received Bytes", "Transmitted Bytes", "Dirty frames per second", "Poll Rate", "FBC Rate", "Frames per second"};
	/**
	 * Two-column set shared by the ten objects from audio through Windows Media, so each of their
	 * lines carries exactly two values.
	 */
	private static String[] basicCounters = {"Received Bytes", "Transmitted Bytes"};

	/**
	 * Instance names are rediscovered on every uncached run and set to null when that object's
	 * read comes back empty.
	 */
	private String[] blastInstances = null;
	private String[] sessionInstances = null;
	private String[] imagingInstances = null;
	private String[] audioInstances = null;
	private String[] cdrInstances = null;
	private String[] clipboardInstances = null;
	private String[] html5Instances = null;
	private String[] rtavInstances = null;
	private String[] serialInstances = null;
	private String[] skypeInstances = null;
	private String[] thinPrintInstances = null;
	private String[] usbInstances = null;
	private String[] windowsMediaInstances = null;

	/**
	 * Each array is indexed [instance][counter]; row i is assumed to belong to the instance at
	 * index i of the matching instance array.
	 */
	private double[][] blastValues = null;
	private double[][] sessionValues = null;
	private double[][] imagingValues = null;
	private double[][] audioValues = null;
	private double[][] cdrValues = null;
	private double[][] clipboardValues = null;
	private double[][] html5Values = null;
	private double[][] rtavValues = null;
	private double[][] serialValues = null;
	private double[][] skypeValues = null;
	private double[][] thinPrintValues = null;
	private double[][] usbValues = null;
	private double[][] windowsMediaValues = null;

	/**
	 * One instrumentation object per performance object, created lazily and kept across runs; a
	 * stopTest method stops it and clears it to null when its read yields no rows.
	 */
	private EgPerfInstrumentation blastPerfUtil = null;
	private EgPerfInstrumentation sessionPerfUtil = null;
	private EgPerfInstrumentation imagingPerfUtil = null;
	private EgPerfInstrumentation audioPerfUtil = null;
	private EgPerfInstrumentation cdrPerfUtil = null;
	private EgPerfInstrumentation clipboardPerfUtil = null;
	private EgPerfInstrumentation html5PerfUtil = null;
	private EgPerfInstrumentation rtavPerfUtil = null;
	private EgPerfInstrumentation serialPerfUtil = null;
	private EgPerfInstrumentation skypePerfUtil = null;
	private EgPerfInstrumentation thinPrintPerfUtil = null;
	private EgPerfInstrumentation usbPerfUtil = null;
	private EgPerfInstrumentation windowsMediaPerfUtil = null;

	/**
	 * Static, so once a blast counter set has produced data it is remembered for every later run
	 * in this JVM; nothing in this class resets it.
	 */
	private static String[] realCounters = null;
	private static boolean isRealCountersFound = false;

	/**
	 * outputList holds outList at index 0 and errList at index 1; all three are replaced at the
	 * start of each uncached run.
	 */
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	/**
	 * lastRunTime is in milliseconds. It starts at 0, so the first call's elapsed time equals the
	 * current clock and always exceeds cachePeriod.
	 */
	private static long lastRunTime = 0;
	private static long cachePeriod = 10000;

	/**
	 * Starts as an empty list rather than null, so the cache check depends only on elapsed time.
	 */
	private static ArrayList lastResults = new ArrayList();

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private VMwareBlast() {
	}

	/**
	 * Checks once without the lock and again inside it, so only the first callers pay for
	 * synchronization and only one object is built.
	 */
	public static VMwareBlast getInstance() {

		if (vmwareBlastObj == null) {
			synchronized (syncString) {
				if (vmwareBlastObj == null) vmwareBlastObj = new VMwareBlast();
			}
		}

		return vmwareBlastObj;
	}

	/**
	 * Returns [outList, errList]. Callers within the cache window get the very same list object,
	 * so they share it rather than receiving a copy.
	 */
	public ArrayList getVMwareBlastData() {

		synchronized (syncString) {

			long currentRunTime = System.currentTimeMillis();
			// Example: a run finished at t=50000 and a call at t=57000 gives 7000 < 10000, so the
			// cached list is returned unchanged.
			long timeLapsed = currentRunTime - lastRunTime;

			if ((timeLapsed < cachePeriod) && (lastResults != null)) {
				return lastResults;
			}

			String outputLine = null;

			// New lists are built here rather than cleared, so a list handed out by an earlier
			// call is not modified by this run.
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();

			outputList.add(outList);
			// errList is added at index 1 before any object is read, so the result has the same
			// two-element shape even when no object has instances.
			outputList.add(errList);

			// Discovering instances on every run picks up sessions that appeared or ended since
			// the last collection.
			blastInstances = EgPerfInstrumentation.discoverInstances(blastObjectName);

			if ((blastInstances != null) && (blastInstances.length > 0)) {
				if (blastPerfUtil == null) blastPerfUtil = new EgPerfInstrumentation();

				// Try the "Estimated" counter set first, then the "VNC estimated" one; remember whichever returns data
				if (isRealCountersFound) {
					// Once a set is known to work, only that set is queried; the other one is not
					// retried.
					blastValues = blastPerfUtil.getCounterValue(blastObjectName, blastInstances, realCounters);
				} else {
					blastValues = blastPerfUtil.getCounterValue(blastObjectName, blastInstances, estimatedCounters);
					if ((blastValues == null) || (blastValues.length == 0)) {
						blastValues = blastPerfUtil.getCounterValue(blastObjectName, blastInstances, vncCounters);
						if ((blastValues != null) && (blastValues.length > 0)) {
							// If neither set returns data, isRealCountersFound stays false and
							// both sets are tried again on the next run.
							realCounters = vncCounters;
							isRealCountersFound = true;
						}
					} else {
						realCounters = estimatedCounters;
						isRealCountersFound = true;
					}
				}

				// An empty read stops the instrumentation and forgets the instances, so the next
				// run rebuilds both from scratch.
				if ((blastValues == null) || (blastValues.length == 0)) {
					stopTest1();
					blastInstances = null;
				} else {
					// The loop bound comes from the instance count, so it relies on blastValues
					// having at least that many rows of four values each.
					int size = blastInstances.length;

					for (int i=0; i < size; i++) {
						// Example: instance "x" with values 1, 2, 3, 4 gives "VMware
						// Blast##x=1.0#2.0#3.0#4.0", since doubles concatenate with a decimal
						// part.
						outputLine = blastObjectName + "##" + blastInstances[i] + "=" + blastValues[i][0] + "#" + blastValues[i][1] + "#" + blastValues[i][2] + "#" + blastValues[i][3];
						outList.add(outputLine);
					}
				}
			}

			// The session block uses the fixed six-counter set with no fallback; otherwise it
			// follows the blast pattern.
			sessionInstances = EgPerfInstrumentation.discoverInstances(sessionObjectName);

			if ((sessionInstances != null) && (sessionInstances.length > 0)) {
				if (sessionPerfUtil == null) sessionPerfUtil = new EgPerfInstrumentation();
				sessionValues = sessionPerfUtil.getCounterValue(sessionObjectName, sessionInstances, sessionCounters);
				if ((sessionValues == null) || (sessionValues.length == 0)) {
					stopTest2();
					sessionInstances = null;
				} else {
					int size = sessionInstances.length;
					for (int i=0; i < size; i++) {
						// Six columns in sessionCounters order: received, transmitted, jitter,
						// RTT, packet loss, uplink bandwidth.
						outputLine = sessionObjectName + "##" + sessionInstances[i] + "=" + sessionValues[i][0] + "#" + sessionValues[i][1] + "#" + sessionValues[i][2] + "#" + sessionValues[i][3] + "#" + sessionValues[i][4] + "#" + sessionValues[i][5];
						outList.add(outputLine);
					}
				}
			}

			imagingInstances = EgPerfInstrumentation.discoverInstances(imagingObjectName);

			if ((imagingInstances != null) && (imagingInstances.length > 0)) {
				if (imagingPerfUtil == null) imagingPerfUtil = new EgPerfInstrumentation();
				imagingValues = imagingPerfUtil.getCounterValue(imagingObjectName, imagingInstances, imagingCounters);
				if ((imagingValues == null) || (imagingValues.length == 0)) {
					stopTest3();
					imagingInstances = null;
				} else {
					int size = imagingInstances.length;
					for (int i=0; i < size; i++) {
						// Imaging lines also carry six values, in imagingCounters order.
						outputLine = imagingObjectName + "##" + imagingInstances[i] + "=" + imagingValues[i][0] + "#" + imagingValues[i][1] + "#" + imagingValues[i][2] + "#" + imagingValues[i][3] + "#" + imagingValues[i][4] + "#" + imagingValues[i][5];
						outList.add(outputLine);
					}
				}
			}

			// This and the following nine blocks all read basicCounters, so each line ends with
			// received then transmitted bytes.
			audioInstances = EgPerfInstrumentation.discoverInstances(audioObjectName);

			if ((audioInstances != null) && (audioInstances.length > 0)) {
				if (audioPerfUtil == null) audioPerfUtil = new EgPerfInstrumentation();
				audioValues = audioPerfUtil.getCounterValue(audioObjectName, audioInstances, basicCounters);
				if ((audioValues == null) || (audioValues.length == 0)) {
					stopTest4();
					audioInstances = null;
				} else {
					int size = audioInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = audioObjectName + "##" + audioInstances[i] + "=" + audioValues[i][0] + "#" + audioValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			cdrInstances = EgPerfInstrumentation.discoverInstances(cdrObjectName);

			if ((cdrInstances != null) && (cdrInstances.length > 0)) {
				if (cdrPerfUtil == null) cdrPerfUtil = new EgPerfInstrumentation();
				cdrValues = cdrPerfUtil.getCounterValue(cdrObjectName, cdrInstances, basicCounters);
				if ((cdrValues == null) || (cdrValues.length == 0)) {
					stopTest5();
					cdrInstances = null;
				} else {
					int size = cdrInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = cdrObjectName + "##" + cdrInstances[i] + "=" + cdrValues[i][0]+ "#" + cdrValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			clipboardInstances = EgPerfInstrumentation.discoverInstances(clipboardObjectName);

			if ((clipboardInstances != null) && (clipboardInstances.length > 0)) {
				if (clipboardPerfUtil == null) clipboardPerfUtil = new EgPerfInstrumentation();
				clipboardValues = clipboardPerfUtil.getCounterValue(clipboardObjectName, clipboardInstances, basicCounters);
				if ((clipboardValues == null) || (clipboardValues.length == 0)) {
					stopTest6();
					clipboardInstances = null;
				} else {
					int size = clipboardInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = clipboardObjectName + "##" + clipboardInstances[i] + "=" + clipboardValues[i][0] + "#" + clipboardValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			html5Instances = EgPerfInstrumentation.discoverInstances(html5ObjectName);

			if ((html5Instances != null) && (html5Instances.length > 0)) {
				if (html5PerfUtil == null) html5PerfUtil = new EgPerfInstrumentation();
				html5Values = html5PerfUtil.getCounterValue(html5ObjectName, html5Instances, basicCounters);
				if ((html5Values == null) || (html5Values.length == 0)) {
					stopTest7();
					html5Instances = null;
				} else {
					int size = html5Instances.length;
					for (int i=0; i < size; i++) {
						outputLine = html5ObjectName + "##" + html5Instances[i] + "=" + html5Values[i][0] + "#" + html5Values[i][1];
						outList.add(outputLine);
					}
				}
			}

			rtavInstances = EgPerfInstrumentation.discoverInstances(rtavObjectName);

			if ((rtavInstances != null) && (rtavInstances.length > 0)) {
				if (rtavPerfUtil == null) rtavPerfUtil = new EgPerfInstrumentation();
				rtavValues = rtavPerfUtil.getCounterValue(rtavObjectName, rtavInstances, basicCounters);
				if ((rtavValues == null) || (rtavValues.length == 0)) {
					stopTest8();
					rtavInstances = null;
				} else {
					int size = rtavInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = rtavObjectName + "##" + rtavInstances[i] + "=" + rtavValues[i][0] + "#" + rtavValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			serialInstances = EgPerfInstrumentation.discoverInstances(serialObjectName);

			if ((serialInstances != null) && (serialInstances.length > 0)) {
				if (serialPerfUtil == null) serialPerfUtil = new EgPerfInstrumentation();
				serialValues = serialPerfUtil.getCounterValue(serialObjectName, serialInstances, basicCounters);
				if ((serialValues == null) || (serialValues.length == 0)) {
					stopTest9();
					serialInstances = null;
				} else {
					int size = serialInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = serialObjectName + "##" + serialInstances[i] + "=" + serialValues[i][0] + "#" + serialValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			skypeInstances = EgPerfInstrumentation.discoverInstances(skypeObjectName);

			if ((skypeInstances != null) && (skypeInstances.length > 0)) {
				if (skypePerfUtil == null) skypePerfUtil = new EgPerfInstrumentation();
				skypeValues = skypePerfUtil.getCounterValue(skypeObjectName, skypeInstances, basicCounters);
				if ((skypeValues == null) || (skypeValues.length == 0)) {
					stopTest10();
					skypeInstances = null;
				} else {
					int size = skypeInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = skypeObjectName + "##" + skypeInstances[i] + "=" + skypeValues[i][0] + "#" + skypeValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			thinPrintInstances = EgPerfInstrumentation.discoverInstances(thinPrintObjectName);

			if ((thinPrintInstances != null) && (thinPrintInstances.length > 0)) {
				if (thinPrintPerfUtil == null) thinPrintPerfUtil = new EgPerfInstrumentation();
				thinPrintValues = thinPrintPerfUtil.getCounterValue(thinPrintObjectName, thinPrintInstances, basicCounters);
				if ((thinPrintValues == null) || (thinPrintValues.length == 0)) {
					stopTest11();
					thinPrintInstances = null;
				} else {
					int size = thinPrintInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = thinPrintObjectName + "##" + thinPrintInstances[i] + "=" + thinPrintValues[i][0] + "#" + thinPrintValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			usbInstances = EgPerfInstrumentation.discoverInstances(usbObjectName);

			if ((usbInstances != null) && (usbInstances.length > 0)) {
				if (usbPerfUtil == null) usbPerfUtil = new EgPerfInstrumentation();
				usbValues = usbPerfUtil.getCounterValue(usbObjectName, usbInstances, basicCounters);
				if ((usbValues == null) || (usbValues.length == 0)) {
					stopTest12();
					usbInstances = null;
				} else {
					int size = usbInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = usbObjectName + "##" + usbInstances[i] + "=" + usbValues[i][0] + "#" + usbValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			windowsMediaInstances = EgPerfInstrumentation.discoverInstances(windowsMediaObjectName);

			if ((windowsMediaInstances != null) && (windowsMediaInstances.length > 0)) {
				if (windowsMediaPerfUtil == null) windowsMediaPerfUtil = new EgPerfInstrumentation();
				windowsMediaValues = windowsMediaPerfUtil.getCounterValue(windowsMediaObjectName, windowsMediaInstances, basicCounters);
				if ((windowsMediaValues == null) || (windowsMediaValues.length == 0)) {
					// Each stopTest number matches one object block, in order from 1 for blast to
					// 13 for Windows Media.
					stopTest13();
					windowsMediaInstances = null;
				} else {
					int size = windowsMediaInstances.length;
					for (int i=0; i < size; i++) {
						outputLine = windowsMediaObjectName + "##" + windowsMediaInstances[i] + "=" + windowsMediaValues[i][0] + "#" + windowsMediaValues[i][1];
						outList.add(outputLine);
					}
				}
			}

			outputList.set(0, outList);
			// The cache is updated only when the full sequence finishes, so an exception part-way
			// leaves the previous result and timestamp in place.
			lastResults = outputList;
			// The time is taken after collection, so the ten-second window starts when this run
			// ends rather than when it began.
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	/**
	 * The null check lets this run even if the instrumentation was never created; clearing the
	 * field makes the next run construct a new one.
	 */
	private void stopTest1() { 
		if (blastPerfUtil != null) blastPerfUtil.stop();
		blastPerfUtil = null;
	}

	private void stopTest2() { 
		if (sessionPerfUtil != null) sessionPerfUtil.stop();
		sessionPerfUtil = null;
	}

	private void stopTest3() { 
		if (imagingPerfUtil != null) imagingPerfUtil.stop();
		imagingPerfUtil = null;
	}

	private void stopTest4() { 
		if (audioPerfUtil != null) audioPerfUtil.stop();
		audioPerfUtil = null;
	}

	private void stopTest5() { 
		if (cdrPerfUtil != null) cdrPerfUtil.stop();
		cdrPerfUtil = null;
	}

	private void stopTest6() { 
		if (clipboardPerfUtil != null) clipboardPerfUtil.stop();
		clipboardPerfUtil = null;
	}

	private void stopTest7() { 
		if (html5PerfUtil != null) html5PerfUtil.stop();
		html5PerfUtil = null;
	}

	private void stopTest8() { 
		if (rtavPerfUtil != null) rtavPerfUtil.stop();
		rtavPerfUtil = null;
	}

	private void stopTest9() { 
		if (serialPerfUtil != null) serialPerfUtil.stop();
		serialPerfUtil = null;
	}

	private void stopTest10() { 
		if (skypePerfUtil != null) skypePerfUtil.stop();
		skypePerfUtil = null;
	}

	private void stopTest11() { 
		if (thinPrintPerfUtil != null) thinPrintPerfUtil.stop();
		thinPrintPerfUtil = null;
	}

	private void stopTest12() { 
		if (usbPerfUtil != null) usbPerfUtil.stop();
		usbPerfUtil = null;
	}

	private void stopTest13() { 
		if (windowsMediaPerfUtil != null) windowsMediaPerfUtil.stop();
		windowsMediaPerfUtil = null;
	}

	/**
	 * Gets the shared instance, sets the install directory, runs one collection and prints it.
	 */
	public static void main(String[] args) {

		VMwareBlast vmBlastObj = VMwareBlast.getInstance();

		// A command-line argument takes precedence over the environment variable.
		if (args.length == 0) {
			try {
				String path = System.getenv("EGVMAGENT_INSTALL_DIR");

				// A missing or blank EGVMAGENT_INSTALL_DIR leaves the install directory untouched.
				if (path != null && path.trim().length() > 0) {
					EgInstallInfo.setInstallDir(path);
				}
			} catch (Exception e) {
				// DO NOTHING
			}
		} else {
			// Only the first argument is used; any further ones are ignored.
			EgInstallInfo.setInstallDir(args[0]);
		}

		ArrayList list = vmBlastObj.getVMwareBlastData();
		// Prints the list's toString, for example "[[VMware Blast##x=1.0#2.0#3.0#4.0], []]" when
		// one blast instance is found.
		System.out.println(list);
	}

}
