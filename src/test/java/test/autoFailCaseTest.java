/*
 * Tests a suite-rewriting tool. Before each test a fixed suite is written into a temporary folder,
 * and then autoFailCase.main is called with the folder root, the suite's relative path and a
 * comma-separated list of names. The test compares the resulting files byte for byte: a named run
 * must leave the original in new-suite.xml and reduce suite.xml to the named includes, while
 * "deleteXmlTrue" or an unexpanded placeholder must leave only the original file.
 */
package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class autoFailCaseTest {

	/**
	 * The trailing numbers are the SUITE indexes of class lines and of the closing classes tag,
	 * where lines() cuts the expected output.
	 */
	static final String[] SUITE = {
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
			"<suite name=\"demo\">",
			"\t<test name=\"冒烟\">",
			"\t\t<classes>",
			"\t\t\t<class name=\"cases.Report\"/>", // 4
			"\t\t\t<class name=\"cases.Login\">", // 5
			"\t\t\t\t<methods>",
			"\t\t\t\t\t<include name=\"loginOk\"/>",
			"\t\t\t\t\t<include name=\"loginBad\"/>",
			"\t\t\t\t</methods>",
			"\t\t\t</class>",
			"\t\t\t<class name=\"cases.Pay\">", // 11
			"\t\t\t\t<methods>",
			"\t\t\t\t\t<include name=\"payOk\"/>",
			"\t\t\t\t</methods>",
			"\t\t\t</class>",
			"\t\t\t<class name=\"cases.Order\">", // 16
			"\t\t\t\t<methods>",
			"\t\t\t\t\t<include name=\"orderOk\"/>",
			"\t\t\t\t</methods>",
			"\t\t\t</class>",
			"\t\t\t<class name=\"cases.Setup\">", // 21
			"\t\t\t</class>",
			"\t\t</classes>", // 23
			"\t</test>",
			"</suite>" };

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	File dir;
	/**
	 * Uses LF endings, unlike the CRLF the tool writes, so assertUntouched can tell restored bytes
	 * from a rewrite.
	 */
	byte[] original = (String.join("\n", SUITE) + "\n").getBytes(StandardCharsets.UTF_8);

	@Before
	public void writeSuite() throws Exception {
		dir = home.newFolder("testng", "demo");
		Files.write(new File(dir, "suite.xml").toPath(), original);
	}

	void run(String testCase_failName) {
		// Argument order is root folder, suite path relative to it, then the name list.
		autoFailCase.main(new String[] { home.getRoot().getPath(), "demo/suite.xml", testCase_failName });
	}

	byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	// Lines from (inclusive) to (exclusive) of SUITE, each ended by CRLF as the tool writes them.
	static String lines(int from, int to) {
		return String.join("\r\n", Arrays.copyOfRange(SUITE, from, to)) + "\r\n";
	}

	void assertUntouched() throws Exception {
		// Checks that the folder holds only suite.xml, so a leftover new-suite.xml fails.
		assertEquals(Arrays.asList("suite.xml"), Arrays.asList(dir.list()));
		assertArrayEquals(original, read("suite.xml"));
	}

	@Test
	public void rerunWithSeveralNamesKeepsTheirIncludesAndDropsEmptiedClasses() throws Exception {
		run("loginBad,orderOk");

		assertArrayEquals(original, read("new-suite.xml"));
		// loginOk goes, cases.Pay loses its only include and goes, cases.Report and cases.Setup have no
		// methods and stay; the text stays in the UTF-8 that the suite declares.
		String expected = lines(0, 7) + lines(8, 11) + lines(16, 26);
		assertEquals(expected, new String(read("suite.xml"), StandardCharsets.UTF_8));
	}

	@Test
	public void rerunWithOneNameKeepsOnlyItsInclude() throws Exception {
		run("payOk");

		// Report (index 4) stays, Pay (indexes 11 to 15) stays whole, and Setup and the closing
		// tags (21 to 25) stay; Login and Order lose every include and go.
		String expected = lines(0, 5) + lines(11, 16) + lines(21, 26);
		assertEquals(expected, new String(read("suite.xml"), StandardCharsets.UTF_8));
	}

	@Test
	public void deleteXmlTrueRestoresTheOriginalOnlyAfterARerun() throws Exception {
		run("deleteXmlTrue");
		assertUntouched();

		run("payOk");
		// After a rerun has created new-suite.xml, this call must bring back the original bytes
		// and remove the copy.
		run("deleteXmlTrue");
		assertUntouched();
	}

	@Test
	public void unsetParameterChangesNothing() throws Exception {
		run("${testCase_failName}");
		assertUntouched();
	}
}
