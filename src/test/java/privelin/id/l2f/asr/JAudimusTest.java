/*
 * Exercises JAudimus through its return codes. It covers the expired-licence path of
 * RecognizeTest2, file handles closed after recognize, the architecture file check, task and user
 * registration, refusal of empty names, and the weights-per-task rule.
 */
package privelin.id.l2f.asr;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JAudimusTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new test object for each test, so each test starts with an empty registry.
	 */
	private JAudimus asr = new JAudimus();

	@Test
	public void recognizeTest2ReportsExpiredLicence() throws IOException {
		// An empty XML file and 0.1 s of silent 16 kHz WAV, 1600 samples, are enough to reach the
		// licence check.
		File xml = tmp.newFile("asr.xml");
		File wav = new File(tmp.getRoot(), "a.wav");
		AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[3200]), format, 1600),
				AudioFileFormat.Type.WAVE, wav);

		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		PrintStream stdout = System.out, stderr = System.err;
		// Both console streams are captured and then restored in finally, so a failing run does
		// not leave them redirected for later tests.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			RecognizeTest2.main(new String[] { "-xmlFile", xml.getPath(), "-audioFile", wav.getPath() });
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		// The error code goes to stdout and the licence message to stderr.
		assertTrue(out.toString().contains("ERROR : -3027"));
		assertTrue(err.toString().contains("A Licença do motor de reconhecimento (Audimus) expirou."));
	}

	@Test
	public void recognizeClosesTheFileItOpens() throws IOException {
		File audio = tmp.newFile("a.raw");
		asr.recognize(audio, null);
		asr.recognize(audio.toURI().toURL(), false);
		// /proc/self/fd lists this process's open descriptors on Linux. None may still point at
		// the audio file after both recognize calls.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(audio.getCanonicalPath(), fd.getCanonicalPath());
	}

	@Test
	public void architectureFileMustExist() throws IOException {
		// Only existence is checked: an empty file is accepted.
		assertEquals(JAudimus.AUDIMUS_FILE_NOT_FOUND, asr.audimus_setArchitectureFilePath(new File(tmp.getRoot(), "none.xml")));
		assertEquals(JAudimus.AUDIMUS_NO_ERROR, asr.audimus_setArchitectureFilePath(tmp.newFile("asr.xml")));
	}

	@Test
	public void registerTaskChecksFilesAndDescriptor() throws IOException {
		String srgs = tmp.newFile("g.srgs").getPath(), models = tmp.newFolder("models").getPath();
		// With the path form, the grammar file and the models folder must both exist. A null
		// descriptor gives a bare -1, and no failed call registers "t".
		assertEquals(JAudimus.AUDIMUS_FILE_NOT_FOUND, asr.audimus_registerTask("t", srgs + "x", models));
		assertEquals(JAudimus.AUDIMUS_FILE_NOT_FOUND, asr.audimus_registerTask("t", srgs, models + "x"));
		assertEquals(-1, asr.audimus_registerTask(null));
		assertFalse(asr.audimus_isTaskRegistered("t"));
	}

	@Test
	public void taskRegistry() throws IOException {
		String srgs = tmp.newFile("g.srgs").getPath(), models = tmp.newFolder("models").getPath();
		// A descriptor with no files still registers. Names come back as "one", "two".
		assertEquals(JAudimus.AUDIMUS_NO_ERROR, asr.audimus_registerTask(new TaskDescriptor("one")));
		assertEquals(JAudimus.AUDIMUS_NO_ERROR, asr.audimus_registerTask("two", srgs, models));
		assertTrue(asr.audimus_isTaskRegistered("two"));
		assertArrayEquals(new String[] { "one", "two" }, asr.audimus_getTasknames());

		assertEquals(JAudimus.AUDIMUS_NO_ERROR, asr.audimus_unregisterTask("one"));
		assertFalse(asr.audimus_isTaskRegistered("one"));
		// A second unregister of the same task reports TASK_NOT_FOUND, not NO_ERROR.
		assertEquals(JAudimus.AUDIMUS_TASK_NOT_FOUND, asr.audimus_unregisterTask("one"));
		assertArrayEquals(new String[] { "two" }, asr.audimus_getTasknames());
	}

	@Test
	public void emptyTaskNamesAreRefused() {
		// Empty or null names give AUDIMUS_ERROR for unregister, load and unload, but
		// INVALID_ARGUMENT for activate.
		assertEquals(JAudimus.AUDIMUS_ERROR, asr.audimus_unregisterTask(""));
		assertEquals(JAudimus.AUDIMUS_ERROR, asr.audimus_loadTask(""));
		assertEquals(JAudimus.AUDIMUS_ERROR, asr.audimus_unloadTask(null));
		assertEquals(JAudimus.AUDIMUS_INVALID_ARGUMENT, asr.audimus_activateTask(""));
	}

	@Test
	public void activateTasksNeedsOneWeightPerTask() {
		// Two task names with one weight is refused with -1. The weights array must match the list
		// in length.
		assertEquals(-1, asr.audimus_activateTasks(Arrays.asList("one", "two"), new float[] { 1f }));
	}

	@Test
	public void userRegistry() {
		assertEquals(JAudimus.AUDIMUS_NO_ERROR, asr.audimus_registerUser(new UserDescriptor("joe")));
		assertArrayEquals(new String[] { "joe" }, asr.audimus_getUserModels());
		assertEquals(JAudimus.AUDIMUS_NO_ERROR, asr.audimus_unregisterUser("joe"));
		assertEquals(0, asr.audimus_getUserModels().length);
		// Unregistering a user that is not there gives INVALID_ARGUMENT, where tasks give
		// TASK_NOT_FOUND.
		assertEquals(JAudimus.AUDIMUS_INVALID_ARGUMENT, asr.audimus_unregisterUser("joe"));
	}
}
