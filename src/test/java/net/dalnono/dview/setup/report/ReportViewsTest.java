/*
 * Checks the report setup views and the report list on the Swing event thread, making sure each
 * value set is read back in the view's own form. Every test runs inside onEdt, so each setter,
 * getter and assertion runs on the event dispatch thread, and the test thread waits until the
 * block has finished.
 */
package net.dalnono.dview.setup.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.dalnono.dview.backend.config.Pos;

public class ReportViewsTest {

	/**
	 * invokeAndWait blocks until the block has run, and any error thrown inside it, including a
	 * failed assertion, comes back wrapped in an InvocationTargetException that fails the test.
	 */
	static void onEdt(Runnable o) throws Exception {
		SwingUtilities.invokeAndWait(o);
	}

	@Test
	public void digitalInputMapRoundTripsAndStopsAtABadEntry() throws Exception {
		onEdt(() -> {
			DigitalInputView oView = new DigitalInputView();
			oView.setDeviceList(new String[] { "A", "B" });
			oView.setDevice("B");
			assertEquals("B", oView.getDevice());
			oView.setNumInput(4);
			// The empty entry between the two inputs is skipped rather than treated as bad, so
			// both "1O" and "3C" survive.
			oView.setInput("1O,,3C");
			assertEquals("1O,3C", oView.getInput());
			// "x" cannot be read, so reading stops there: "2C" is kept and "4O", which comes after
			// it, is dropped.
			oView.setInput("2C,x,4O");
			assertEquals("2C", oView.getInput());
			// Input 9 lies past the four inputs given to setNumInput, so it counts as a bad entry
			// and cuts the list after "1O".
			oView.setInput("1O,9C,2O");
			assertEquals("1O", oView.getInput());
			oView.reset();
			assertEquals("", oView.getInput());
		});
	}

	@Test
	public void cameraAndPosSelectionsReadBackInOrder() throws Exception {
		onEdt(() -> {
			CameraView oCameras = new CameraView();
			oCameras.setNumcams(10, new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" });
			// Selections read back in camera order, not in the order they were given: "9,1,3"
			// returns "1,3,9".
			oCameras.setCameras("9,1,3");
			assertEquals("1,3,9", oCameras.getCameras());
			// Each pair is an enabled flag and a camera number, and only camera 1 is marked true.
			// So 3, which is marked false, and 9, which is not listed, both drop out of the
			// selection.
			oCameras.setEnabledCams(new Object[] { new Object[] { Boolean.TRUE, 1 }, new Object[] { Boolean.FALSE, 3 } });
			assertEquals("1", oCameras.getCameras(), "a camera that is not allowed is cleared");
			oCameras.setCameras("");
			assertEquals("", oCameras.getCameras());

			PosCheckboxView oPos = new PosCheckboxView();
			oPos.setPosList(new Pos[] { pos(7, "Scale 1"), pos(3, "Scale 2") });
			// The result follows the order of the list given to setPosList, 7 then 3, and 99 is
			// ignored because it matches no listed Pos.
			oPos.setPos("3,7,99");
			assertEquals("7,3", oPos.getPos());
			oPos.setPos("");
			assertEquals("", oPos.getPos());
		});
	}

	/**
	 * Builds a Pos from the key map its constructor reads, holding only an id and a name.
	 */
	static Pos pos(int bID, String sName) {
		Map<String, Object> rgo = new HashMap<String, Object>();
		rgo.put("bID", bID);
		rgo.put("sName", sName);
		return new Pos(rgo);
	}

	@Test
	public void reportListKeepsTheSelectionAndRefillsSilently() throws Exception {
		onEdt(() -> {
			ListView oView = new ListView();
			AtomicInteger bEvents = new AtomicInteger();
			oView.addActionListener(e -> bEvents.incrementAndGet());

			// An empty list leaves only the None entry, and getReport returns null for it.
			oView.setReportList(new String[0]);
			assertNull(oView.getReport(), "the None placeholder reads as no report");
			oView.setReportList(new String[] { "A", "B" });
			assertEquals("A", oView.getReport());
			assertEquals(0, bEvents.get(), "refilling fires no command");

			// The user-style selection reaches the listener exactly once, which shows the listener
			// was detached only while the list was being refilled.
			oView.setReport("B");
			assertEquals(1, bEvents.get(), "the listener is back after the refill");
			// "B" is still in the new list, so the selection is kept.
			oView.setReportList(new String[] { "C", "B" });
			assertEquals("B", oView.getReport());
			// "B" is gone now, so the first entry, "C", becomes the selection, and the event count
			// stays at one.
			oView.setReportList(new String[] { "C", "D" });
			assertEquals("C", oView.getReport());
			assertEquals(1, bEvents.get());
		});
	}
}
