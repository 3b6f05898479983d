/*
 * Builds SView on the Swing thread against a DvsServer on a free loopback port, then checks that
 * its window holds four playing CameraStream components, at least one of which reports a frame
 * update within 20 seconds. The other test points SView at a port just freed and expects
 * construction to fail. The finally block stops the streams, disposes the window and stops the
 * server, even when an assertion fails.
 */
package net.dalnono.sview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import dvs.standin.DvsServer;
import net.dalnono.dview.stream.CameraStream;
import net.dalnono.dview.stream.StreamState;

public class SViewTest {

	/**
	 * Depth-first walk that adds every descendant of the given class to rgo, at any depth; the
	 * container o itself is never tested.
	 */
	static void collect(Container o, Class<?> c, List<Component> rgo) {
		for (Component oChild : o.getComponents()) {
			if (c.isInstance(oChild)) rgo.add(oChild);
			if (oChild instanceof Container) collect((Container) oChild, c, rgo);
		}
	}

	static JFrame frame(String sTitle) {
		for (Frame o : Frame.getFrames()) {
			// Returns the first displayable frame with exactly this title, or null when there is
			// none, so a missing window fails at the caller's first use of it.
			if (o.isDisplayable() && sTitle.equals(o.getTitle())) return (JFrame) o;
		}
		return null;
	}

	/** Stops the streams that SView started and closes its window, as closing the window does */
	public static void close(JFrame fra) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			List<Component> rgo = new ArrayList<Component>();
			collect(fra.getContentPane(), CameraStream.class, rgo);
			for (Component o : rgo) ((CameraStream) o).stop();
			fra.dispose();
		});
	}

	@Test
	public void startsOnePlayingStreamPerCamera() throws Exception {
		DvsServer oDvs = new DvsServer(0);
		JFrame fra = null;
		try {
			SwingUtilities.invokeAndWait(() -> new SView("127.0.0.1:" + oDvs.getPort(), false, "1.2.3", false, "Scale Viewer", "t", true));
			fra = frame("Scale Viewer 1.2.3");
			List<Component> rgo = new ArrayList<Component>();
			collect(fra.getContentPane(), CameraStream.class, rgo);
			assertEquals(4, rgo.size());
			CountDownLatch oShown = new CountDownLatch(1);
			for (Component o : rgo) {
				CameraStream oStream = (CameraStream) o;
				assertTrue(oStream.isPlaying());
				oStream.addStreamChangeListener(e -> {
					if (e.getType() == StreamState.UPDATE && e.getFrameCount() > 0) oShown.countDown();
				});
			}
			assertTrue(oShown.await(20, TimeUnit.SECONDS), "a frame is shown");
		} finally {
			if (fra != null) close(fra);
			oDvs.stop();
		}
	}

	@Test
	public void aClosedPortEndsTheStart() throws Exception {
		int bPort;
		// Opens a socket on a free port and closes it at once, so nothing should be listening on
		// that port when SView connects.
		try (ServerSocket o = new ServerSocket(0)) {
			bPort = o.getLocalPort();
		}
		// invokeAndWait wraps anything thrown by the constructor in an InvocationTargetException,
		// so the test unwraps it and checks that the cause is unchecked.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> SwingUtilities.invokeAndWait(
			() -> new SView("127.0.0.1:" + bPort, false, "1", false, "Scale Viewer", "t", true)));
		assertTrue(e.getCause() instanceof RuntimeException);
	}
}
