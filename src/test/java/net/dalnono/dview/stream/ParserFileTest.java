/*
 * Records a 20-frame MPEG-4 and AAC clip once, then runs a Parser on its file: URL in a separate
 * thread and checks what lands in the buffers. The assertions rely on the recording settings
 * (160x120 at 10 fps, with 8000 Hz mono audio), so changing the recording changes the expected
 * values. A second test points the parser at a file that does not exist and waits for its
 * connect-failure flag.
 */
package net.dalnono.dview.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dalnono.ffmpeg.FFmpeg;

/**
 * Parser with file: URLs, decoded through the FFmpeg stand-in, on a video the test records.
 */
public class ParserFileTest {

	@TempDir
	static Path oTemp;
	static File oVideo;

	@BeforeAll
	static void record() throws Exception {
		oVideo = oTemp.resolve("clip.mp4").toFile();
		// The last argument is the audio channel count, 1, which is why the parser's format is
		// later expected to be mono.
		FFmpegFrameRecorder oRec = new FFmpegFrameRecorder(oVideo, 160, 120, 1);
		oRec.setFormat("mp4");
		oRec.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		oRec.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
		oRec.setFrameRate(10);
		oRec.setSampleRate(8000);
		oRec.start();
		for (int ix = 0; ix < 20; ix++) {
			Frame oFrame = new Frame(160, 120, Frame.DEPTH_UBYTE, 3);
			java.nio.ByteBuffer buf = (java.nio.ByteBuffer) oFrame.image[0];
			// Each frame is filled with a single byte value that rises by 10 per frame, so
			// consecutive frames differ.
			for (int ib = 0; ib < buf.capacity(); ib++) buf.put(ib, (byte) (ix * 10));
			oRec.record(oFrame);
			// 800 samples at 8000 Hz last 0.1 s, which is one frame's time at 10 fps, so the audio
			// keeps pace with the video.
			short[] rgs = new short[800];
			for (int is = 0; is < rgs.length; is++) rgs[is] = (short) (Math.sin(is / 4.0) * 8000);
			oRec.recordSamples(ShortBuffer.wrap(rgs));
		}
		oRec.stop();
		oRec.release();
	}

	static void waitFor(BooleanSupplier o) throws InterruptedException {
		for (int ix = 0; ix < 300 && !o.getAsBoolean(); ix++) Thread.sleep(50);
		assertTrue(o.getAsBoolean());
	}

	@Test
	public void aFileFillsTheBuffersWithVideoAndAudio() throws Exception {
		// Checks that the native library is present, since without it nothing could be decoded.
		assertEquals(1, FFmpeg.HAS_LIBRARY);
		Buffer bufVideo = new PlaybackBufferMemory(), bufAudio = new PlaybackBufferMemory();
		bufVideo.open();
		bufAudio.open();
		Parser oParser = new Parser("test", bufVideo, bufAudio, new Object());
		oParser.setAudioPlay(true);
		oParser.setURL(oVideo.toURI().toString());
		new Thread(oParser).start();
		try {
			// Waits for ten video frames and three audio frames, so the reads below never find the
			// buffers empty.
			waitFor(() -> bufVideo.getBufferEnd() >= 10 && bufAudio.getBufferEnd() >= 3);
			double bPts = -1;
			for (int ix = 1; ix <= 10; ix++) {
				StreamFrame oFrame = bufVideo.getNext();
				// Frame counts start at 1 and rise by one per frame, and pts must strictly
				// increase.
				assertEquals(ix, oFrame.getFrameCount());
				assertEquals(StreamFrame.TYPE_IMAGE_BUF, oFrame.getType());
				assertEquals(160, oFrame.img.getWidth());
				assertTrue(oFrame.getPts() > bPts);
				bPts = oFrame.getPts();
			}
			StreamFrame oAudio = bufAudio.getNext();
			assertEquals(StreamFrame.TYPE_AUDIO_FFMPEG, oAudio.getType());
			assertTrue(oAudio.bytes.length > 0);
			assertTrue(oParser.checkHasAudio());
			// The format must match the recording: 8000 Hz, one channel, 16-bit samples,
			// little-endian.
			assertEquals(8000f, oParser.getFormat().getSampleRate());
			assertEquals(1, oParser.getFormat().getChannels());
			assertEquals(16, oParser.getFormat().getSampleSizeInBits());
			assertTrue(!oParser.getFormat().isBigEndian());
		} finally {
			// The parser is stopped in finally so its thread ends even when an assertion fails.
			oParser.stop();
		}
	}

	@Test
	public void aMissingFileIsAnEngineFailure() throws Exception {
		Buffer bufVideo = new LiveBuffer();
		Parser oParser = new Parser("test", bufVideo, new LiveBuffer(), new Object());
		oParser.setURL(oTemp.resolve("missing.mp4").toUri().toString());
		new Thread(oParser).start();
		try {
			// A missing file is reported as a connect failure, with the same engine error text
			// used for any failure to open the input.
			waitFor(() -> oParser.isConnectFailure());
			assertEquals("Streaming Engine Failed", oParser.getErrorMsg());
		} finally {
			oParser.stop();
		}
	}
}
