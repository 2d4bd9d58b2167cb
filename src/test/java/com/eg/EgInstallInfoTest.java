/*
 * Exercises the static helpers of EgInstallInfo: install and bin directories, the fallback for a
 * blank EGURKHA_INSTALL_DIR, file copies and renames, charset handling, failing writes, running
 * programs, the SSL flag and URL prefix, and test-name suffixes. Some steps need a POSIX host,
 * since they use /dev/full and ls.
 */
package com.eg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EgInstallInfoTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void installDirectory() throws Exception {
		// getBinDir adds bin/ with a trailing slash, so /opt/agent gives /opt/agent/bin/.
		EgInstallInfo.setInstallDir("/opt/agent");
		assertEquals("/opt/agent", EgInstallInfo.getInstallDir());
		assertEquals("/opt/agent/bin/", EgInstallInfo.getBinDir());

		// An EGURKHA_INSTALL_DIR of only spaces is no install dir, so the default is used.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "com.eg.EgInstallInfo");
		// The variable is set only for the child JVM, so the /opt/agent set in this JVM cannot
		// leak into it; the child's last printed line is taken as its install dir.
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

		// A missing source gives false, and a destination folder whose name holds a space must
		// still work.
		assertTrue(EgInstallInfo.atomicFileCopy(source.getPath(), copy.getPath()));
		assertEquals("line 1", firstLine(copy));
		assertFalse(EgInstallInfo.atomicFileCopy(new File(dir.getRoot(), "missing.txt").getPath(), copy.getPath()));
		File spaced = new File(dir.newFolder("with space"), "copy.txt");
		assertTrue(EgInstallInfo.atomicFileCopy(source.getPath(), spaced.getPath()));

		File moved = new File(dir.getRoot(), "moved.txt");
		assertTrue(EgInstallInfo.fileRename(copy.getPath(), moved.getPath(), false));
		assertFalse(copy.exists());
		assertEquals("line 1", firstLine(moved));

		// A rename keeps every byte, line endings included.
		byte[] crlf = {'a', '\r', '\n', 'b'};
		// copy.txt is written again after being moved away, so each rename here replaces a target
		// that already exists.
		Files.write(copy.toPath(), crlf);
		assertTrue(EgInstallInfo.fileRename(copy, moved));
		assertArrayEquals(crlf, Files.readAllBytes(moved.toPath()));
		Files.write(copy.toPath(), crlf);
		assertTrue(EgInstallInfo.fileRename(copy.getPath(), source.getPath()));
		assertArrayEquals(crlf, Files.readAllBytes(source.toPath()));
	}

	@Test
	public void legacyTextAndFailures() throws Exception {
		// Text that is not UTF-8 is copied in the platform's charset, not replaced.
		File legacy = dir.newFile("legacy.txt");
		// The last byte is not valid UTF-8 on its own; both copies must keep it so that firstLine,
		// which uses the platform charset, reads the same text.
		Files.write(legacy.toPath(), new byte[] {'c', 'a', 'f', (byte) 0xE9});
		File copy = new File(dir.getRoot(), "copy.txt");
		assertTrue(EgInstallInfo.fileCopy(legacy.getPath(), copy.getPath()));
		assertEquals("caf\u00e9", firstLine(copy));
		File safe = new File(dir.getRoot(), "safe.txt");
		assertTrue(EgInstallInfo.safeCopy(legacy.getPath(), safe.getPath()));
		assertEquals("caf\u00e9", firstLine(safe));

		// A write that fails, as on a full disk, is no copy.
		assertFalse(EgInstallInfo.fileCopy(legacy.getPath(), "/dev/full"));
		// /dev/full can be opened but fails every write, so both helpers must return false.
		assertFalse(EgInstallInfo.safeCopy(legacy.getPath(), "/dev/full"));

		// A program that fails is no success.
		assertFalse(EgInstallInfo.callExecuteProgram("ls " + new File(dir.getRoot(), "missing")));
		// The result follows the program's exit status: listing a missing path fails.
		assertTrue(EgInstallInfo.callExecuteProgram("ls " + dir.getRoot()));
	}

	@Test
	public void settingsAndNames() {
		// setUrlPrefix derives the prefix from the flag set before it: true gives https: and false
		// gives http:.
		EgInstallInfo.setSSLFlag("true");
		EgInstallInfo.setUrlPrefix();
		assertEquals("https:", EgInstallInfo.getUrlPrefix());
		assertTrue(EgInstallInfo.isSSL());
		EgInstallInfo.setSSLFlag("false");
		EgInstallInfo.setUrlPrefix();
		assertEquals("http:", EgInstallInfo.getUrlPrefix());
		assertFalse(EgInstallInfo.isSSL());

		// A _cf suffix marks a config test and _ex an IC test.
		assertTrue(EgInstallInfo.isConfigTest("Disk_cf"));
		assertFalse(EgInstallInfo.isConfigTest("Disk"));
		assertTrue(EgInstallInfo.isIcTest("Disk_ex"));
		assertFalse(EgInstallInfo.isIcTest("Disk"));
		assertEquals("a\\b\\c", EgInstallInfo.replace("a/b/c", "/", "\\"));
	}

	/**
	 * Reads just the first line, so line endings and later lines are not compared.
	 */
	private static String firstLine(File file) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line = in.readLine();
		in.close();
		return line;
	}
}
