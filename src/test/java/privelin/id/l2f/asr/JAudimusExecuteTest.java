/*
 * Runs JAudimusExecute on a generated tone and checks three things: every registered listener gets
 * the same endpoint events, the audio comes back out unchanged in whole frames, and a bad config
 * file fails in the constructor.
 */
package privelin.id.l2f.asr;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class JAudimusExecuteTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The list is synchronized so that the engine can fill it from a thread other than the test's
	 * own.
	 */
	static class Endpoints extends AudimusEventListenerAdapter {
		List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void eventEndpointSOS(int hnsamples, float htime) {
			events.add("SOS " + hnsamples);
		}

		@Override
		public void eventEndpointEOS(int hnsamples, float htime) {
			events.add("EOS " + hnsamples);
		}
	}

	private File config(String content) throws IOException {
		File f = tmp.newFile();
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	@Test
	public void passesAudioOnAndFindsSpeech() throws Exception {
		// 0.5 s of silence, a tone from sample 8000 to 12800, 0.5 s of silence and half a frame.
		byte[] audio = new byte[2 * 20800 + 160];
		// Each sample is 16-bit little-endian, low byte at 2i, which matches the signed,
		// little-endian format below.
		for (int i = 8000; i < 12800; i++) {
			short v = (short) (8000 * Math.sin(i * 0.1));
			audio[2 * i] = (byte) v;
			audio[2 * i + 1] = (byte) (v >> 8);
		}
		AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
		// A single empty element is enough config for the engine to pass audio through.
		JAudimusExecute engine = new JAudimusExecute(config("<component/>"));
		// The length is given in frames of two bytes: 41760 / 2 = 20880 samples.
		engine.setSourceInputStream(new AudioInputStream(new ByteArrayInputStream(audio), format, audio.length / 2));
		engine.connectIO();
		Endpoints first = new Endpoints(), second = new Endpoints();
		engine.registerListener(first);
		engine.registerListener(second);
		engine.start();
		engine.waitForFinish();

		assertEquals(Arrays.asList("SOS 8000", "EOS 12800"), first.events);
		assertEquals(first.events, second.events);
		InputStream result = engine.getResultStream();
		byte[] out = new byte[result.available()];
		result.read(out);
		// Frames are 160 samples, so 20800 samples make exactly 130 frames. The trailing 80
		// samples (160 bytes) are not output.
		assertArrayEquals(Arrays.copyOf(audio, 2 * 20800), out);
		engine.deallocate();
	}

	@Test(expected = IOException.class)
	public void missingConfigFile() throws Exception {
		new JAudimusExecute(new File(tmp.getRoot(), "none.xml"));
	}

	@Test(expected = SAXException.class)
	public void configThatIsNotXML() throws Exception {
		new JAudimusExecute(config("not xml"));
	}
}
