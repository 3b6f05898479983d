/*
 * Runs Parser over HTTP against DvsServer and three handlers on a local HttpServer, each sending a
 * multipart reply that the parser must read or refuse. The handlers store what the parser sent
 * (the Authorization header, the request URI, the request count) in static atomics, which the
 * tests poll through waitFor. start opens the video buffer, adds a LiveBuffer for audio, sets the
 * credentials and runs the parser on a separate thread. Every test stops its parser in finally,
 * and the /avi reply stays open until stop counts oRelease down.
 */
package net.dalnono.dview.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dvs.standin.DvsServer;

/**
 * Parser over HTTP, against the stand-in DVS server and a few replies of the test's own.
 */
public class ParserHttpTest {

	static DvsServer oDvs;
	static HttpServer oHttp;
	/**
	 * These are written by handler threads and read by the test thread, hence the atomic holders.
	 */
	static AtomicReference<String> sAuth = new AtomicReference<String>();
	static AtomicReference<String> sNoBoundary = new AtomicReference<String>();
	static AtomicInteger bNoBoundary = new AtomicInteger();
	static AtomicReference<String> sEnd = new AtomicReference<String>();
	static AtomicInteger bAvi = new AtomicInteger();
	/**
	 * Keeps every /avi reply open until the class finishes.
	 */
	static CountDownLatch oRelease = new CountDownLatch(1);

	@BeforeAll
	static void start() throws Exception {
		oDvs = new DvsServer(0);
		oHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// a reply held open does not hold up the next request
		oHttp.setExecutor(Executors.newCachedThreadPool());
		// one JPEG part, then a text/plain part
		oHttp.createContext("/end", ex -> {
			sAuth.set(ex.getRequestHeaders().getFirst("Authorization"));
			sEnd.set(ex.getRequestURI().toString());
			ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
			// A length of 0 sends the body chunked, so the parts can be streamed without a total
			// length.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			// Each part declares a Content-Length of 4, matching its four-byte body exactly.
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 4\r\nframe: 1\r\n\r\nJPEG\r\n"
				+ "--frame\r\nContent-Type: text/plain\r\nContent-Length: 4\r\n\r\nDONE\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// Keeps the connection open for five seconds, so the end of the stream must come from
			// the text part, not from the socket closing.
			try { Thread.sleep(5000); } catch (InterruptedException e) { }
			ex.close();
		});
		oHttp.createContext("/noboundary", ex -> {
			bNoBoundary.incrementAndGet();
			sNoBoundary.set(ex.getRequestURI().toString());
			// The content type has no boundary parameter, which the parser must refuse.
			ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace");
			ex.sendResponseHeaders(200, 0);
			ex.close();
		});
		// an AVI stream whose preload packet has no content type, held open
		oHttp.createContext("/avi", ex -> {
			bAvi.incrementAndGet();
			ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
			ex.getResponseHeaders().set("frame-total", "10");
			ex.getResponseHeaders().set("avi-preload", "yes");
			ex.sendResponseHeaders(200, 0);
			// This part carries only a Content-Length and no Content-Type.
			ex.getResponseBody().write("--frame\r\nContent-Length: 4\r\n\r\nAVI!\r\n".getBytes(StandardCharsets.US_ASCII));
			ex.getResponseBody().flush();
			try { oRelease.await(); } catch (InterruptedException e) { }
			ex.close();
		});
		oHttp.start();
	}

	@AfterAll
	static void stop() {
		oRelease.countDown();
		oDvs.stop();
		oHttp.stop(0);
	}

	static void waitFor(BooleanSupplier o) throws InterruptedException {
		// Polls every 50 ms, up to 200 times (about 10 seconds), then asserts once more.
		for (int ix = 0; ix < 200 && !o.getAsBoolean(); ix++) Thread.sleep(50);
		assertTrue(o.getAsBoolean());
	}

	static Parser start(Buffer bufVideo, String sURL) {
		bufVideo.open();
		Parser oParser = new Parser("test", bufVideo, new LiveBuffer(10), new Object());
		// The user and password here are what the /end handler later sees as Basic authentication.
		oParser.setURL(sURL, "user", "pass");
		new Thread(oParser).start();
		return oParser;
	}

	@Test
	public void framesReachTheBufferWithTheirHeaders() throws Exception {
		Buffer buf = new PlaybackBufferMemory();
		Parser oParser = start(buf, "http://127.0.0.1:" + oDvs.getPort() + "/stream?camera=1&session=t");
		try {
			// Waiting for three frames makes sure the first two are complete before they are read.
			waitFor(() -> buf.getBufferEnd() >= 3);
			StreamFrame f1 = buf.getNext(), f2 = buf.getNext();
			assertEquals(1, f1.getFrameCount());
			assertEquals(2, f2.getFrameCount());
			assertTrue(f2.getPts() > f1.getPts());
			assertEquals("Scale House", f1.getCamName());
			// The timestamp must be exactly 14 digits; the message shows the value on failure.
			assertTrue(f1.getTimestamp().matches("\\d{14}"), f1.getTimestamp());
			assertEquals(3, f1.getOverlay().length);
			assertTrue(f1.getOverlay()[0].startsWith("TICKET "));
			assertEquals(StreamFrame.TYPE_IMAGE_JPEG, f1.getType());
			// The payload is the raw JPEG, whose first byte is 0xFF, and the recorded size equals
			// its byte length.
			assertEquals(0xFF, f1.bytes[0] & 0xFF);
			assertEquals(f1.bytes.length, f1.getSize());
			assertTrue(oParser.getFrameSize() > 0);
		} finally {
			oParser.stop();
		}
	}

	@Test
	public void aTextPartEndsTheStreamAndAuthIsBase64() throws Exception {
		Buffer buf = new PlaybackBufferMemory();
		Parser oParser = start(buf, "http://127.0.0.1:" + oHttp.getAddress().getPort() + "/end?camera=1");
		try {
			// The text part sets the buffer's sentinel, which comes after the JPEG part has been
			// stored.
			waitFor(() -> buf.checkSentinal());
			assertArrayEquals("JPEG".getBytes(StandardCharsets.US_ASCII), buf.getNext().bytes);
			// The header must be "Basic " followed by the base64 of "user:pass".
			assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8)), sAuth.get());
			// the parser is idle after the end; a seek asks for the same URL again
			oParser.requestSeek("pos", 50, 0);
			// The seek is appended to the original query as &seek=pos&value=50.
			waitFor(() -> sEnd.get().endsWith("&seek=pos&value=50"));
		} finally {
			oParser.stop();
		}
	}

	@Test
	public void aReplyWithoutBoundaryIsRefusedAndRetried() throws Exception {
		Buffer buf = new PlaybackBufferMemory();
		Parser oParser = start(buf, "http://127.0.0.1:" + oHttp.getAddress().getPort() + "/noboundary?x=1");
		try {
			// A second request shows the parser retried, and the buffer stays empty because
			// nothing was accepted.
			waitFor(() -> bNoBoundary.get() >= 2);
			assertEquals(0, buf.getBufferEnd());
			// The retried URL carries &reconnect=1 after the original query.
			assertTrue(sNoBoundary.get().endsWith("&reconnect=1"), sNoBoundary.get());
		} finally {
			oParser.stop();
		}
	}

	@Test
	public void anAviPreloadWithoutContentTypeIsRefusedAndRetried() throws Exception {
		Buffer buf = new PlaybackBufferMemory();
		buf.open();
		Parser oParser = new ParserAVI("test", buf, new LiveBuffer(10), new Object());
		oParser.setURL("http://127.0.0.1:" + oHttp.getAddress().getPort() + "/avi?x=1");
		new Thread(oParser).start();
		try {
			// the reply stays open, so only a refused preload asks again within the wait
			waitFor(() -> bAvi.get() >= 2);
			// The refused preload leaves the buffer's getFfm result null.
			assertEquals(null, buf.getFfm());
		} finally {
			oParser.stop();
		}
	}
}
