/*
 * Runs a CameraStream inside a real window against a DvsServer and a local HTTP server that always
 * answers 500. play puts the stream in a frame and starts it. A listener records the frame count
 * of every UPDATE event in rgbShown, and waitFor polls that list to learn what has been displayed.
 * The tests then work on the stream's fields directly: the mouse handlers and rgbZoom for zoom,
 * bufVideo for hand-built frames carrying POS data, and seek for the disk buffer. close runs after
 * every test, so each test must call play first to set oStream and fra.
 */
package net.dalnono.dview.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import dvs.standin.DvsServer;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.stream.StreamState;
import net.dalnono.ffmpeg.B2_EXT_POS;

/**
 * CameraStream's own jobs, against the stand-in DVS server.
 */
public class CameraStreamTest {

	/**
	 * This is a static temporary folder shared by all tests, and start points the playback buffer
	 * path at it, so disk-buffer folders are created here and can be counted.
	 */
	@TempDir
	static File oTemp;
	static DvsServer oDvs;
	static HttpServer oHttp;
	/**
	 * Counts requests to the 500 server so a test can wait until the stream has asked at least
	 * once; the count rises only after the reply is closed.
	 */
	static AtomicInteger bAsked = new AtomicInteger();
	JFrame fra;
	CameraStream oStream;
	/**
	 * Synchronized because the listener may add entries from a thread other than the test thread
	 * that reads them.
	 */
	List<Integer> rgbShown = Collections.synchronizedList(new ArrayList<Integer>());

	@BeforeAll
	static void start() throws Exception {
		oDvs = new DvsServer(0);
		// a stream that answers 500: the parser takes it as a bad file and never fills the buffer
		oHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		oHttp.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); bAsked.incrementAndGet(); });
		oHttp.start();
		// Set in the shared Store before any stream is built, so every CameraStream in this class
		// buffers to disk under oTemp.
		Store.getInstance().put("sPlaybackBufferPath", new File(oTemp, "buffer").getPath());
	}

	@AfterAll
	static void stopServer() {
		oDvs.stop();
		oHttp.stop(0);
	}

	@AfterEach
	void close() throws Exception {
		// The stream is stopped before its window is disposed, both on the event thread. A test
		// that never called play would leave both fields null here.
		SwingUtilities.invokeAndWait(() -> { oStream.stop(); fra.dispose(); });
	}

	/**
	 * The callable's result is carried out of invokeAndWait through an AtomicReference. A checked
	 * exception is rethrown as a RuntimeException, so it still fails the test.
	 */
	static <T> T onEdt(Callable<T> o) throws Exception {
		AtomicReference<T> oResult = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try { oResult.set(o.call()); } catch (Exception e) { throw new RuntimeException(e); }
		});
		return oResult.get();
	}

	static void waitFor(BooleanSupplier o) throws InterruptedException {
		// Polls every 50 ms, up to 300 times (about 15 seconds), then checks once more so that a
		// timeout fails the assertion.
		for (int ix = 0; ix < 300 && !o.getAsBoolean(); ix++) Thread.sleep(50);
		assertTrue(o.getAsBoolean());
	}

	static String camera(int bCamera) {
		return "http://127.0.0.1:" + oDvs.getPort() + "/stream?camera=" + bCamera + "&session=t";
	}

	/**
	 * A stream in a window, playing sURL. One started paused shows its first frame and stays on
	 * it, so its buffer never runs dry.
	 */
	void play(CameraStream o, String sURL, boolean fPaused) throws Exception {
		oStream = o;
		// Only UPDATE events with a positive frame count are kept, so the list holds the frame
		// numbers in the order they were shown.
		oStream.addStreamChangeListener(e -> {
			if (e.getType() == StreamState.UPDATE && e.getFrameCount() > 0) rgbShown.add(e.getFrameCount());
		});
		onEdt(() -> {
			fra = new JFrame();
			oStream.setPreferredSize(new Dimension(640, 480));
			fra.getContentPane().add(oStream);
			fra.pack();
			fra.setVisible(true);
			// The URL is set before play, and pause follows in the same event-thread turn, so a
			// paused stream shows only its first frame.
			oStream.setURL(sURL);
			oStream.play();
			if (fPaused) oStream.pause(true);
			return null;
		});
	}

	int lastShown() {
		// Throws if nothing has been shown yet, so callers first wait for the list to be
		// non-empty.
		return rgbShown.get(rgbShown.size() - 1);
	}

	BufferedImage paint(int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		onEdt(() -> { Graphics2D g = img.createGraphics(); oStream.paintFrame(g, 0, 0, w, h); g.dispose(); return null; });
		return img;
	}

	static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	MouseEvent mouse(int bId, int x, int y) {
		// Events come from the render canvas with button 1 and a click count of one, and their
		// coordinates are in canvas pixels, not frame pixels.
		return new MouseEvent(oStream.oRenderCanvas, bId, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
	}

	@Test
	public void aDraggedBoxZoomsInAndTheNextPressZoomsOut() throws Exception {
		play(new CameraStream(false, false), camera(4), false);
		List<String> rgsZoom = Collections.synchronizedList(new ArrayList<String>());
		oStream.addZoomListener(e -> rgsZoom.add(e.getActionCommand()));
		waitFor(() -> rgbShown.size() > 2);
		// the display ticks run on the event thread, so after this one no new frame is shown
		onEdt(() -> { oStream.pause(true); return null; });

		// the stand-in's frames are 320x240, the size of the back buffer
		BufferedImage imgWhole = paint(320, 240);
		// The canvas has the window's size, not the frame's 320x240, so the drag points are given
		// in canvas units and the stream has to scale them.
		int w = oStream.oRenderCanvas.getWidth(), h = oStream.oRenderCanvas.getHeight();
		onEdt(() -> {
			oStream.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 10, 10));
			oStream.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, w / 4, h / 4));
			oStream.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, w / 2, h / 2));
			return null;
		});
		assertEquals(List.of("camera-zoom-in"), rgsZoom);
		int[] rgbZoom = oStream.rgbZoom.clone();
		// The box runs from the press point to the release point, scaled by 320/w. For example, if
		// the canvas were 640 wide, the press at x 10 would map to 10 * 0.5 = 5.
		assertEquals((int) (10 * 320.0 / w), rgbZoom[0]);
		assertEquals((int) (w / 2 * 320.0 / w), rgbZoom[2]);
		assertTrue(rgbZoom[3] > rgbZoom[1]);

		BufferedImage imgExpected = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = imgExpected.createGraphics();
		// The expected picture scales the zoom region of the unzoomed paint up to the full
		// 320x240, so the pixels match only if paintFrame draws that same source rectangle.
		g.drawImage(imgWhole, 0, 0, 320, 240, rgbZoom[0], rgbZoom[1], rgbZoom[2], rgbZoom[3], null);
		g.dispose();
		assertArrayEquals(pixels(imgExpected), pixels(paint(320, 240)), "only the region is painted");

		// Any press while zoomed in zooms out, wherever it lands, and resets every rgbZoom entry
		// to -1.
		onEdt(() -> { oStream.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 50, 50)); return null; });
		assertEquals(List.of("camera-zoom-in", "camera-zoom-out"), rgsZoom);
		assertArrayEquals(new int[] { -1, -1, -1, -1 }, oStream.rgbZoom);
		assertArrayEquals(pixels(imgWhole), pixels(paint(320, 240)), "the whole picture again");
	}

	/**
	 * Builds a decoded 320x240 image frame whose pts is one tenth of its count, carrying one
	 * B2_EXT_POS for each terminal given.
	 */
	static StreamFrame posFrame(int bCount, B2_EXT_POS... rgoPos) {
		StreamFrame oFrame = new StreamFrame();
		oFrame.img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		oFrame.setType(StreamFrame.TYPE_IMAGE_BUF);
		// The declared size is the RGB byte count: 320 * 240 * 3 = 230400.
		oFrame.setSize(320 * 240 * 3);
		oFrame.setFrameCount(bCount);
		oFrame.setPts(bCount / 10.0);
		for (B2_EXT_POS o : rgoPos) oFrame.setPos(o);
		return oFrame;
	}

	static B2_EXT_POS pos(int bPos, String sName, String... rgs) {
		return new B2_EXT_POS(bPos, sName, new ArrayList<String>(List.of(rgs)));
	}

	void feed(StreamFrame oFrame) throws Exception {
		// add must succeed, which means the buffer was not full, and then the test waits until
		// this exact frame has been shown.
		assertTrue(oStream.bufVideo.add(oFrame));
		waitFor(() -> rgbShown.contains(oFrame.getFrameCount()));
	}

	List<String> posTexts() throws Exception {
		return onEdt(() -> {
			List<String> rgs = new ArrayList<String>();
			// Collects each terminal's text area from the dialog in component order, walking down
			// through nested containers.
			collect(oStream.oPosDialog.getContentPane(), rgs);
			return rgs;
		});
	}

	static void collect(java.awt.Container o, List<String> rgs) {
		for (java.awt.Component oChild : o.getComponents()) {
			if (oChild instanceof JTextArea) rgs.add(((JTextArea) oChild).getText());
			else if (oChild instanceof java.awt.Container) collect((java.awt.Container) oChild, rgs);
		}
	}

	@Test
	public void posTerminalsOpenTheirLinesAndALeavingOneIsCleared() throws Exception {
		// The 500 server never supplies frames, so bufVideo holds only what feed puts in it.
		play(new CameraStream(false, false), "http://127.0.0.1:" + oHttp.getAddress().getPort() + "/bad?x=1", false);
		// the parser clears the buffer before it asks, and leaves it to the test's frames after
		waitFor(() -> bAsked.get() > 0);
		feed(posFrame(1, pos(1, "Scale 1", "TICKET 1"), pos(2, "Scale 2", "TICKET 7")));
		// Each line in a terminal's text ends with a newline.
		assertEquals(List.of("TICKET 1\n", "TICKET 7\n"), posTexts());
		onEdt(() -> { oStream.showPosDialog(); return null; });
		assertTrue(onEdt(oStream::isPosDialogVisible));

		feed(posFrame(2, pos(1, "Scale 1", "TICKET 1", "GROSS 100 LB"), pos(2, "Scale 2", "TICKET 7")));
		assertEquals(List.of("TICKET 1\nGROSS 100 LB\n", "TICKET 7\n"), posTexts());
		feed(posFrame(3, pos(2, "Scale 2", "TICKET 8")));
		// Terminal 1 is missing from frame 3, so its text area goes away and terminal 2's text is
		// replaced.
		assertEquals(List.of("TICKET 8\n"), posTexts());
	}

	@Test
	public void diskBufferSeeksWhilePausedAndGoesOnStop() throws Exception {
		// Built with the second flag set, this stream buffers into folders under oTemp, as the
		// folder count below shows. It starts paused, so it stays on its first frame.
		play(new CameraStream(false, true), camera(4), true);
		// At least 15 buffered frames are needed so that the seeks to frames 5 and 12 land inside
		// the buffer.
		waitFor(() -> oStream.bufVideo.getBufferEnd() >= 15 && !rgbShown.isEmpty());
		onEdt(() -> { oStream.seek("frame", 5); return null; });
		waitFor(() -> lastShown() == 5);
		// A step moves relative to the frame on show: from 5, +1 gives 6 and -1 brings it back to
		// 5.
		onEdt(() -> { oStream.seek("step", 1); return null; });
		waitFor(() -> lastShown() == 6);
		onEdt(() -> { oStream.seek("step", -1); return null; });
		waitFor(() -> lastShown() == 5);
		onEdt(() -> { oStream.seek("frame", 12); return null; });
		waitFor(() -> lastShown() == 12);
		int bShown = rgbShown.size(), bEnd = oStream.bufVideo.getBufferEnd();
		// Waits until five more frames have arrived, then checks that no new UPDATE was recorded
		// while paused.
		waitFor(() -> oStream.bufVideo.getBufferEnd() >= bEnd + 5);
		assertEquals(bShown, rgbShown.size(), "a paused stream stays on its frame while more arrives");

		// There is one buffer- folder each for video and audio, and stop must remove both.
		File[] rgoDir = oTemp.listFiles((d, s) -> s.startsWith("buffer-"));
		assertEquals(2, rgoDir.length, "video and audio folders");
		onEdt(() -> { oStream.stop(); return null; });
		assertEquals(0, oTemp.listFiles((d, s) -> s.startsWith("buffer-")).length);
	}
}
