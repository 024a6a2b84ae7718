/*
 * Tests how TaskDescriptor.load picks model files from a task folder by their extensions, and what
 * XML it writes. It also covers the load failures, deleting the folder through finalize, and the
 * XML that UserDescriptor writes.
 */
package privelin.id.l2f.asr;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DescriptorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates empty files, because load only looks at the file names.
	 */
	private File taskDir(String name, String... files) throws IOException {
		File dir = tmp.newFolder(name);
		for (String f : files)
			new File(dir, f).createNewFile();
		return dir;
	}

	@Test
	public void loadsFullTaskAndWritesXML() throws IOException {
		// The folder name "task12" gives the name "12", and "mytask" in the next test gives "my",
		// so the word "task" is dropped from the name.
		File dir = taskDir("task12", "a.xml", "a.fst", "a.lm.fst", "a.lex.fst", "a.vocab", "a.hmm");
		TaskDescriptor td = TaskDescriptor.load(dir);

		assertEquals("12", td.getName());
		assertEquals(new File(dir, "a.xml").getAbsolutePath(), td.getXMLFilename());
		assertEquals(new File(dir, "a.fst").getAbsolutePath(), td.getLangModel());
		assertEquals(new File(dir, "a.lex.fst").getAbsolutePath(), td.getLexicon());
		assertEquals(new File(dir, "a.vocab").getAbsolutePath(), td.getWordList());
		assertEquals(new File(dir, "a.hmm").getAbsolutePath(), td.getHMM());
		// With no phones file, the phones path is an empty string, and the XML holds value=''.
		assertEquals("", td.getPhones());
		assertEquals("<model name ='12' state='active' target='fstDecoder' >"
				+ "<arg name='wordList' value='" + td.getWordList() + "'/>"
				+ "<arg name='lexicon' value='" + td.getLexicon() + "'/>"
				+ "<arg name='langModel' value='" + td.getLangModel() + "'/>"
				+ "<arg name='phones' value=''/>"
				+ "<arg name='priorsProvider' value='forwardMLP'/></model>", td.toXML());
	}

	@Test
	public void loadsAlternativeFiles() throws IOException {
		// Here b.lm.fst is the language model, b.sampa the lexicon and phones.sampa the phones,
		// and hmm.macros wins over b.hmm.
		File dir = taskDir("mytask", "b.xml", "b.lm.fst", "b.sampa", "phones.sampa", "b.vocab", "hmm.macros", "b.hmm");
		TaskDescriptor td = TaskDescriptor.load(dir);

		assertEquals("my", td.getName());
		assertEquals(new File(dir, "b.lm.fst").getAbsolutePath(), td.getLangModel());
		assertEquals(new File(dir, "b.sampa").getAbsolutePath(), td.getLexicon());
		assertEquals(new File(dir, "phones.sampa").getAbsolutePath(), td.getPhones());
		assertEquals(new File(dir, "hmm.macros").getAbsolutePath(), td.getHMM());
	}

	@Test
	public void loadFailsOnMissingFileOrTwoXmlFiles() throws IOException {
		// t1 has a.sampa but no lex.fst, t2 has no vocab file and t3 has two xml files. Load
		// returns null for each of them and does not throw.
		assertNull(TaskDescriptor.load(taskDir("t1", "a.xml", "a.fst", "a.sampa", "a.vocab", "a.hmm")));
		assertNull(TaskDescriptor.load(taskDir("t2", "a.xml", "a.fst", "a.lex.fst", "a.hmm")));
		assertNull(TaskDescriptor.load(taskDir("t3", "a.xml", "b.xml", "a.fst", "a.lex.fst", "a.vocab", "a.hmm")));
	}

	@Test
	public void finalizeRemovesContainerDir() throws IOException {
		File dir = taskDir("task1", "a.xml", "a.fst", "a.lex.fst", "a.vocab", "a.hmm");
		TaskDescriptor td = TaskDescriptor.load(dir);
		// With deleteOnExit set, calling finalize directly removes the folder, files included.
		td.deleteOnExit(true);
		td.finalize();
		assertFalse(dir.exists());
	}

	@Test
	public void userToXML() {
		UserDescriptor ud = new UserDescriptor("joe");
		ud.setWeights("w");
		ud.setStats("s");
		ud.setPriors("p");
		// The owner does not show in the XML. Only the name and the three args do, with
		// enable='true' and target 'forwardMLP' fixed.
		ud.setOwner("task");
		assertEquals("<model name ='joe' enable='true' target='forwardMLP' >"
				+ "<arg name='weights' value='w'/><arg name='stats' value='s'/>"
				+ "<arg name='priors' value='p'/></model>", ud.toXML());
	}
}
