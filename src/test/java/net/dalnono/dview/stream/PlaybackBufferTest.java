/*
 * Holds both playback buffers to the same rules through parameterized tests fed by buffers(): the
 * disk-backed PlaybackBuffer and PlaybackBufferMemory. filled opens a buffer and adds frames 1 to
 * 10 with pts 0 to 9. The tests then read with getNext, move the cursor with seek and check
 * getCurrentIndex; the two buffers differ only on seeks out of range. Each test closes its buffer,
 * and the disk buffer removes its folder on close.
 */
package net.dalnono.dview.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The rules of both playback buffers: the disk one through a real DiskBackedMap folder.
 */
public class PlaybackBufferTest {

	@TempDir
	static Path oTemp;

	/**
	 * Called for each parameterized test, so every test gets new buffers.
	 */
	static Stream<Buffer> buffers() {
		return Stream.of(new PlaybackBuffer("video", oTemp.resolve("disk").toString()), new PlaybackBufferMemory());
	}

	static StreamFrame frame(int bCount, double bPts, int bSize) {
		StreamFrame oFrame = new StreamFrame();
		// The one-byte payload equals the frame count, so reading it back shows which frame came
		// out; counts up to 10 fit in a byte.
		oFrame.bytes = new byte[] { (byte) bCount };
		oFrame.setFrameCount(bCount);
		oFrame.setPts(bPts);
		// Fullness is judged by this declared size, not by the payload length, which is always one
		// byte here.
		oFrame.setSize(bSize);
		oFrame.setType(StreamFrame.TYPE_IMAGE_JPEG);
		return oFrame;
	}

	/** Frames 1..10 with pts 0..9 */
	static Buffer filled(Buffer buf) {
		buf.open();
		for (int ix = 1; ix <= 10; ix++) {
			// Frame ix gets pts ix - 1, so frame 5 has pts 4.
			assertTrue(buf.add(frame(ix, ix - 1, 100)));
		}
		return buf;
	}

	@ParameterizedTest
	@MethodSource("buffers")
	public void framesComeBackInOrderUntilTheEnd(Buffer buf) {
		assertFalse(buf.seek(Buffer.SeekType.FRAME_EXACT, 1), "seek on an empty buffer");
		filled(buf);
		assertEquals(1, buf.getBufferStart());
		assertEquals(10, buf.getBufferEnd());
		for (int ix = 1; ix <= 10; ix++) {
			StreamFrame oFrame = buf.getNext();
			assertEquals(ix, oFrame.getFrameCount());
			assertEquals(ix, oFrame.bytes[0]);
		}
		// After the last frame, getNext returns null, but the stream counts as finished only once
		// setSentinal has been called; clear resets that.
		assertNull(buf.getNext());
		assertFalse(buf.isStreamFinished());
		buf.setSentinal();
		assertTrue(buf.isStreamFinished());
		buf.clear();
		assertFalse(buf.isStreamFinished());
		assertNull(buf.getNext());
		buf.close();
	}

	@ParameterizedTest
	@MethodSource("buffers")
	public void seeksLandOnTheAskedFrameAndStayInRange(Buffer buf) {
		filled(buf);
		buf.getNext();
		buf.getNext();
		buf.getNext();

		// step 1 leaves the next frame as it was, step -1 shows the previous one again
		assertTrue(buf.seek(Buffer.SeekType.STEP_FRAME, 1));
		assertEquals(4, buf.getNext().getFrameCount());
		assertTrue(buf.seek(Buffer.SeekType.STEP_FRAME, -1));
		assertEquals(3, buf.getNext().getFrameCount());

		assertTrue(buf.seek(Buffer.SeekType.FRAME_EXACT, 7));
		assertEquals(7, buf.getNext().getFrameCount());
		assertTrue(buf.seek(Buffer.SeekType.FRAME_EXACT, 2));
		assertEquals(2, buf.getNext().getFrameCount());
		// past the end: the disk buffer clamps to the last frame, the memory buffer refuses
		boolean fDisk = buf instanceof PlaybackBuffer;
		assertEquals(fDisk, buf.seek(Buffer.SeekType.FRAME_EXACT, 50));
		assertEquals(fDisk ? 10 : 11, buf.getCurrentIndex());

		assertTrue(buf.seek(Buffer.SeekType.TIME_EXACT, 4));
		// TIME_EXACT 4 lands on frame 5, whose pts is 4.0.
		assertEquals(4.0, buf.getCurrentPts());
		assertTrue(buf.seek(Buffer.SeekType.TIME_EXACT, 9), "the last frame's time");
		assertTrue(buf.seek(Buffer.SeekType.TIME_EXACT, 0), "the first frame's time");
		// Time 0 is the pts of frame 1.
		assertEquals(1, buf.getCurrentIndex());
		assertFalse(buf.seek(Buffer.SeekType.TIME_EXACT, 30), "a time past the buffer");

		assertTrue(buf.seek(Buffer.SeekType.FRAME_EXACT, 2));
		// From frame 2 (pts 1), an offset of 3 reaches pts 4, which is frame 5.
		assertTrue(buf.seek(Buffer.SeekType.TIME_OFFSET, 3));
		assertEquals(5, buf.getNext().getFrameCount());
		assertEquals(fDisk, buf.seek(Buffer.SeekType.TIME_OFFSET, -100));
		// Far before the start, the disk buffer clamps to frame 1, while the memory buffer refuses
		// and reads index 0.
		assertEquals(fDisk ? 1 : 0, buf.getCurrentIndex());
		buf.seek(Buffer.SeekType.FRAME_EXACT, 1);

		assertTrue(buf.seek(Buffer.SeekType.PERCENTAGE, 50));
		// A percentage seek needs a frame total, so the cursor stays on frame 1.
		assertEquals(1, buf.getCurrentIndex(), "no frame total, no move");
		buf.setFrameTotal(10);
		// 50 percent of a total of 10 is frame 5.
		assertTrue(buf.seek(Buffer.SeekType.PERCENTAGE, 50));
		assertEquals(5, buf.getNext().getFrameCount());
		// 200 percent of 10 would be frame 20, past the last frame.
		assertFalse(buf.seek(Buffer.SeekType.PERCENTAGE, 200), "far past the end fails");
		assertEquals(6, buf.getNext().getFrameCount(), "and leaves the cursor where it was");
		buf.close();
	}

	@ParameterizedTest
	@MethodSource("buffers")
	public void aFullBufferRefusesUntilPlayedFramesArePurged(Buffer buf) {
		buf.open();
		// Integer.MAX_VALUE / 2 is declared as the size of this single frame, enough to fill
		// either buffer on its own.
		int bHuge = Integer.MAX_VALUE / 2;
		assertTrue(buf.add(frame(1, 0, bHuge)));
		assertTrue(buf.isBufferFull());
		assertFalse(buf.add(frame(2, 1, 100)), "nothing played yet, nothing to purge");
		assertEquals(1, buf.getNext().getFrameCount());
		// Reading frame 1 marks it as played, so the next add can purge it and succeed.
		assertFalse(buf.isBufferFull());
		assertTrue(buf.add(frame(2, 1, 100)));
		assertEquals(2, buf.getBufferStart(), "the played frame was purged");
		assertEquals(2, buf.getNext().getFrameCount());
		buf.close();
	}

	@Test
	public void diskBufferFolderGoesOnClose() {
		File oDir = oTemp.resolve("disk").toFile();
		Buffer buf = filled(new PlaybackBuffer("video", oDir.getPath()));
		assertTrue(oDir.isDirectory());
		buf.setSentinal();
		// With no setFrameTotal, the sentinel lets 100 percent resolve to frame 10.
		assertTrue(buf.seek(Buffer.SeekType.PERCENTAGE, 100), "the sentinel makes the last frame the total");
		assertEquals(10, buf.getNext().getFrameCount());
		buf.close();
		// Closing the disk buffer deletes its folder.
		assertFalse(oDir.exists());
	}
}
