/*
 * Checks that a ResultExtractor turns recognizer output into text and NLSML results one line at a
 * time and stays usable after release. It also checks that mergeFeatures accepts only a count
 * equal to the number of feature names.
 */
package privelin.id.l2f.asr;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JAudimusToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsResultsLineByLine() throws Exception {
		ResultExtractor extractor = JAudimusTools.getResultExtractor(tmp.newFile("extractor.xml"), tmp.newFolder("models"));
		// Leading and trailing spaces are trimmed and the blank line is skipped, so three lines
		// give two results.
		String output = "  bom dia \n\n  olá mundo\n";

		assertArrayEquals(new String[] { "bom dia", "olá mundo" }, extractor.extractTextResults(output));
		assertArrayEquals(new String[] {
				"<result><interpretation><input mode=\"speech\">bom dia</input></interpretation></result>",
				"<result><interpretation><input mode=\"speech\">olá mundo</input></interpretation></result>" },
				extractor.extractNLSMLResults(output));
		// A second release must not throw. After release, extraction returns an empty array, not
		// an error.
		extractor.release();
		extractor.release();
		assertEquals(0, extractor.extractTextResults(output).length);
	}

	@Test
	public void mergeFeaturesNeedsMatchingSize() {
		String[] args = { "a.feat", "b.feat" };
		// Two names with count 2 passes, and count 1 fails.
		assertTrue(new JAudimusTools().mergeFeatures(args, 2, "<merge/>"));
		assertFalse(new JAudimusTools().mergeFeatures(args, 1, "<merge/>"));
	}
}
