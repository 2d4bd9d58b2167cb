package com.eg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EgInstallInfoTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void installDirectory() throws Exception {
		EgInstallInfo.setInstallDir("/opt/agent");
		assertEquals("/opt/agent", EgInstallInfo.getInstallDir());
		assertEquals("/opt/agent/bin/", EgInstallInfo.getBinDir());

		// An EGURKHA_INSTALL_DIR of only spaces is no install dir, so the default is used.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "com.eg.EgInstallInfo");
		builder.environment().put("EGURKHA_INSTALL_DIR", "   ");
		Process process = builder.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line, last = null;
		while ((line = in.readLine()) != null) last = line;
		assertEquals("c:/egurkha", last);
	}

	@Test
	public void fileCopyAndRename() throws Exception {
		File source = dir.newFile("source.txt");
		FileWriter out = new FileWriter(source);
		out.write("line 1\nline 2\n");
		out.close();
		File copy = new File(dir.getRoot(), "copy.txt");

		assertTrue(EgInstallInfo.atomicFileCopy(source.getPath(), copy.getPath()));
		assertEquals("line 1", firstLine(copy));
		assertFalse(EgInstallInfo.atomicFileCopy(new File(dir.getRoot(), "missing.txt").getPath(), copy.getPath()));

		File moved = new File(dir.getRoot(), "moved.txt");
		assertTrue(EgInstallInfo.fileRename(copy.getPath(), moved.getPath(), false));
		assertFalse(copy.exists());
		assertEquals("line 1", firstLine(moved));
	}

	@Test
	public void settingsAndNames() {
		EgInstallInfo.setSSLFlag("true");
		EgInstallInfo.setUrlPrefix();
		assertEquals("https:", EgInstallInfo.getUrlPrefix());
		assertTrue(EgInstallInfo.isSSL());
		EgInstallInfo.setSSLFlag("false");
		EgInstallInfo.setUrlPrefix();
		assertEquals("http:", EgInstallInfo.getUrlPrefix());
		assertFalse(EgInstallInfo.isSSL());

		assertTrue(EgInstallInfo.isConfigTest("Disk_cf"));
		assertFalse(EgInstallInfo.isConfigTest("Disk"));
		assertTrue(EgInstallInfo.isIcTest("Disk_ex"));
		assertFalse(EgInstallInfo.isIcTest("Disk"));
		assertEquals("a\\b\\c", EgInstallInfo.replace("a/b/c", "/", "\\"));
	}

	private static String firstLine(File file) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line = in.readLine();
		in.close();
		return line;
	}
}
