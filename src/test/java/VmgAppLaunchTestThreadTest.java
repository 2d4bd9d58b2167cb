/*
 * Checks that constructing a VmgAppLaunchTestThread for an install root runs bin/AppLaunch.exe
 * under that root, and that a second one made in the same JVM stays unstarted, in state NEW.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VmgAppLaunchTestThreadTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void runsAppLaunchOncePerJvm() throws Exception {
		File appLaunch = new File(home.newFolder("bin"), "AppLaunch.exe");
		FileWriter out = new FileWriter(appLaunch);
		// Each run of the script creates a file named after itself with .ran appended, which the
		// test checks for.
		out.write("#!/bin/sh\ntouch \"$0.ran\"\n");
		out.close();
		appLaunch.setExecutable(true);

		VmgAppLaunchTestThread thread = new VmgAppLaunchTestThread(home.getRoot().getPath());
		thread.join(10000);
		assertTrue(new File(appLaunch.getPath() + ".ran").exists());

		VmgAppLaunchTestThread second = new VmgAppLaunchTestThread(home.getRoot().getPath());
		assertEquals(Thread.State.NEW, second.getState());
	}
}
