/*
 * Runs AppLaunch.exe from the install home's bin folder on a background thread, after
 * force-killing any running copy. The static isThreadStarted flag, set under the synch lock, lets
 * only one constructor call start a thread; later objects are built but not started. A failure in
 * run clears the flag so that a later construction can start a new thread.
 */
import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

public class VmgAppLaunchTestThread extends Thread {

	private static String synch = new String("gk");

	public static boolean isThreadStarted = false;

	private String installHome = "";

	public VmgAppLaunchTestThread(String eG_VM_InstallHome) {

		this.installHome = eG_VM_InstallHome;

		if (isThreadStarted == false) {

			while (true) {
				// Only one caller may start the thread
				synchronized (synch) {
					if (isThreadStarted == false) {
						isThreadStarted = true;
						this.start();
					}
				}

				if (isThreadStarted) {
					break;
				}

				try {
					Thread.sleep(4000);
				} catch (Exception e) {
				}
			}
		}

	}

	public void run() {
		try {

			isThreadStarted = true;	
			
			// Kill old App Launch instance

			killAppLaunchProcess();
			
			//Starting AppLaunch instance
			
			EgUtilities opObj = EgUtilities.createInstance();
			ArrayList outLines = opObj.getExecOutputLines(installHome + "/" + "bin" + "/"+ "AppLaunch.exe");
			
			ArrayList errLines = null;
			
			if (outLines != null && outLines.size() >= 2) {
				// Index 1 of the exec result holds the error lines; they are only printed.
				errLines = (ArrayList) outLines.get(1);
				
				if (errLines != null && errLines.size() > 0) {
					System.out.println("[VmgAppLaunchTestThread] err "
							+ errLines.toString());
				}
			}
		} catch (Exception e) {
			isThreadStarted = false;
			System.out.println("[VmgAppLaunchTestThread] Exception occurred : "+ e);
			
			System.out.println("[VmgAppLaunchTestThread] error--->"+ e.getMessage());
		}
	}

	public void killAppLaunchProcess() {
		try {
			
			EgUtilities opObj = EgUtilities.createInstance();
			// /F forces termination, /T also ends child processes and /IM selects by image name;
			// any failure, such as no running copy, is ignored.
			opObj.getExecOutputLines("TASKKILL.EXE /F /T /IM AppLaunch.exe");

		} catch (Exception e) {
		}
	}

	/**
	 * Starts the thread for the install home given as the first argument, otherwise for the
	 * agent's install directory.
	 */
	public static void main(String[] args) {
		if (args.length == 0)
			new VmgAppLaunchTestThread(EgInstallInfo.getInstallDir());
		else
			new VmgAppLaunchTestThread(args[0]);
	}

}
