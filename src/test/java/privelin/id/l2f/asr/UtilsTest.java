/*
 * Covers the Utils file helpers. Base names lose only their last extension, copy and move keep
 * content that equalContent then compares byte by byte, saveStreamToFile reports failures as
 * false, and temporary folders keep their suffix.
 */
package privelin.id.l2f.asr;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileBasenameDropsLastExtension() {
		// Only the last dot starts the extension, so "model.v2.xml" keeps "model.v2".
		assertEquals("model.v2", Utils.getFileBasename("model.v2.xml"));
	}

	@Test
	public void copyAndMoveKeepContent() throws IOException {
		File src = tmp.newFile("src");
		Files.write(src.toPath(), "some audio".getBytes());
		File copy = new File(tmp.getRoot(), "copy");
		File moved = new File(tmp.getRoot(), "moved");

		assertTrue(Utils.copyFile(src, copy));
		assertTrue(Utils.equalContent(src, copy));
		assertTrue(Utils.moveFile(copy, moved));
		assertFalse(copy.exists());
		assertTrue(Utils.equalContent(src, moved));

		Files.write(moved.toPath(), "other audio".getBytes());
		assertFalse(Utils.equalContent(src, moved));

		// 0x80 and 0x81 are both negative as signed bytes and differ only in the low bit, so the
		// comparison must not lose high-bit bytes.
		Files.write(src.toPath(), new byte[] { (byte) 0x80 });
		Files.write(moved.toPath(), new byte[] { (byte) 0x81 });
		assertFalse(Utils.equalContent(src, moved));
	}

	@Test
	public void saveStreamToFile() throws IOException {
		File target = new File(tmp.getRoot(), "out");
		assertTrue(Utils.saveStreamToFile(new ByteArrayInputStream("data".getBytes()), target));
		assertEquals("data", new String(Files.readAllBytes(target.toPath())));

		ByteArrayInputStream in = new ByteArrayInputStream(new byte[5000]);
		// With a null target the result is false, yet the stream is still read to its end, as the
		// -1 after it shows.
		assertFalse(Utils.saveStreamToFile(in, null));
		assertEquals(-1, in.read());

		// A stream whose read throws gives false rather than passing the IOException on.
		assertFalse(Utils.saveStreamToFile(new InputStream() {
			public int read() throws IOException { throw new IOException("read fails"); }
		}, target));
	}

	@Test
	public void createsTempDirectory() {
		File dir = Utils.createTempDirectory(".t");
		assertTrue(dir.isDirectory());
		assertTrue(dir.getName().endsWith(".t"));
		// The folder is empty, so delete removes it.
		dir.delete();
	}
}
