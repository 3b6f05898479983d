/*
 * Starts a DvsServer, builds the whole SView against it on the event thread, and finds the report
 * views in the frame's component tree; the tests drive the views and buttons on the event thread
 * and check the reports the server returns. Both tests share the one frame and server, so each
 * leaves the screen on a known report.
 */
package net.dalnono.dview.setup.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dvs.standin.DvsServer;
import net.dalnono.dview.backend.RDAServer;
import net.dalnono.sview.SView;
import net.dalnono.sview.SViewTest;

/**
 * The report setup screen through the controller as SView builds it, against the stand-in.
 */
public class ReportControllerTest {

	static DvsServer oDvs;
	static JFrame fra;
	static ListView oList;
	static CameraView oCameras;
	static PosCheckboxView oPos;
	static DigitalInputView oInputs;
	static EmailView oEmail;
	static MiscView oMisc;
	static SaveButtonView oSave;

	@BeforeAll
	static void start() throws Exception {
		oDvs = new DvsServer(0);
		// Built on the event thread as Swing requires; the frame title becomes "Report Test 1"
		// from the program name and version.
		SwingUtilities.invokeAndWait(() -> new SView("127.0.0.1:" + oDvs.getPort(), false, "1", false, "Report Test", "t", true));
		for (Frame o : Frame.getFrames()) {
			if ("Report Test 1".equals(o.getTitle())) fra = (JFrame) o;
		}
		oList = find(fra, ListView.class, null);
		oCameras = find(fra, CameraView.class, null);
		oPos = find(fra, PosCheckboxView.class, null);
		oInputs = find(fra, DigitalInputView.class, null);
		oEmail = find(fra, EmailView.class, null);
		oMisc = find(fra, MiscView.class, null);
		oSave = find(fra, SaveButtonView.class, null);
	}

	@AfterAll
	static void stop() throws Exception {
		SViewTest.close(fra);
		oDvs.stop();
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Container o, Class<T> c, String sText) {
		for (Component oChild : o.getComponents()) {
			// Depth-first, returning the first match; a text filter casts to AbstractButton, so
			// pass text only when c is a button type.
			if (c.isInstance(oChild) && (sText == null || sText.equals(((AbstractButton) oChild).getText()))) return (T) oChild;
			if (oChild instanceof Container) {
				T oFound = find((Container) oChild, c, sText);
				if (oFound != null) return oFound;
			}
		}
		return null;
	}

	static <T> T onEdt(Callable<T> o) throws Exception {
		AtomicReference<T> oResult = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			// Checked exceptions are wrapped in RuntimeException, which invokeAndWait passes back
			// as InvocationTargetException.
			try { oResult.set(o.call()); } catch (Exception e) { throw new RuntimeException(e); }
		});
		return oResult.get();
	}

	static void click(Container o, String sText) throws Exception {
		AbstractButton btn = find(o, AbstractButton.class, sText);
		assertNotNull(btn, sText);
		SwingUtilities.invokeAndWait(btn::doClick);
		// lets the command that opened a dialog finish after it closes
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Clicks a button whose action opens a modal dialog, and waits for that dialog */
	static JDialog clickToDialog(Container o, String sText, String sTitle) throws Exception {
		AbstractButton btn = find(o, AbstractButton.class, sText);
		// invokeLater, because the click opens a modal dialog and would block the test thread
		// inside invokeAndWait.
		SwingUtilities.invokeLater(btn::doClick);
		return dialog(sTitle);
	}

	static JDialog dialog(String sTitle) throws Exception {
		// Polls every 50 ms and gives up after 200 tries, about 10 seconds.
		for (int ix = 0; ix < 200; ix++) {
			for (Window o : Window.getWindows()) {
				if (o.isShowing() && o instanceof JDialog && sTitle.equals(((JDialog) o).getTitle())) return (JDialog) o;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + sTitle);
	}

	static void enter(JDialog o, String sText, String sButton) throws Exception {
		// Fills the dialog's first text field, then presses the given button.
		onEdt(() -> { find(o, JTextField.class, null).setText(sText); return null; });
		click(o, sButton);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Map<String, Object>> reports() throws Exception {
		Map<String, Map<String, Object>> rgh = new TreeMap<String, Map<String, Object>>();
		// Reads straight from the server through a new RDAServer, bypassing the controller's
		// cache; the TreeMap sorts by name, so key lists come out in order.
		for (Object o : (Object[]) new RDAServer("127.0.0.1:" + oDvs.getPort()).Query("report.getReports", "t")) {
			rgh.put((String) ((Map<String, Object>) o).get("sName"), (Map<String, Object>) o);
		}
		return rgh;
	}

	static void select(String sName) throws Exception {
		// Selecting through the list's combo goes the same way a user's choice does.
		onEdt(() -> { find(oList, JComboBox.class, null).setSelectedItem(sName); return null; });
	}

	@Test
	public void newSaveSwitchRestoreRenameDelete() throws Exception {
		// Adds "Weekly" through the New dialog; the controller reloads and selects it.
		enter(clickToDialog(oList, "New", "New"), "Weekly", "OK");
		assertEquals("Weekly", onEdt(oList::getReport));
		// the new report is shown: its views are enabled and hold its empty values
		assertEquals(true, onEdt(oSave.btnSave::isEnabled));
		assertEquals("", onEdt(oCameras::getCameras));

		// Sets every view on the event thread, so that Save then sends all of them to the server.
		onEdt(() -> {
			find(oInputs, JComboBox.class, null).setSelectedItem("Gate IO");
			oInputs.setInput("2C");
			oCameras.setCameras("1,3");
			oPos.setPos("5");
			oEmail.setEmail1("ops@example.com");
			oEmail.setMinimalText(true);
			oMisc.setKeep(500);
			oMisc.setDelay(5);
			return null;
		});
		click(oSave, "Save");
		Map<String, Object> oSaved = reports().get("Weekly");
		assertEquals("Gate IO", oSaved.get("sDevice"));
		assertEquals("2C", oSaved.get("sInput"));
		assertEquals("1,3", oSaved.get("sCamera"));
		assertEquals("5", oSaved.get("sPos"));
		assertEquals("ops@example.com", oSaved.get("sEmail1"));
		assertEquals(true, oSaved.get("fMinimalText"));
		assertEquals(500, oSaved.get("bKeep"));
		assertEquals(5, oSaved.get("bDelay"));

		// Switching away with nothing unsaved shows the other report without a prompt.
		select("Daily Tickets");
		assertEquals("1,2", onEdt(oCameras::getCameras));
		assertEquals("1O", onEdt(oInputs::getInput));
		select("Weekly");
		assertEquals("1,3", onEdt(oCameras::getCameras));
		assertEquals("2C", onEdt(oInputs::getInput));
		assertEquals(500, (int) onEdt(oMisc::getKeep));

		// Default clears the views, Keep back to 10000, without touching the server; Restore
		// brings back the last saved values.
		click(oSave, "Default");
		assertEquals("", onEdt(oCameras::getCameras));
		assertEquals(10000, (int) onEdt(oMisc::getKeep));
		click(oSave, "Restore");
		assertEquals("1,3", onEdt(oCameras::getCameras));
		assertEquals("ops@example.com", onEdt(oEmail::getEmail1));

		// leaving an edited report asks first; No restores it
		onEdt(() -> { oEmail.setEmail1("changed@example.com"); return null; });
		// invokeLater, since the change opens the modal Save prompt.
		SwingUtilities.invokeLater(() -> find(oList, JComboBox.class, null).setSelectedItem("Daily Tickets"));
		click(dialog("Save"), "No");
		assertEquals("Daily Tickets", onEdt(oList::getReport));
		assertEquals("ops@example.com", reports().get("Weekly").get("sEmail1"));

		select("Weekly");
		enter(clickToDialog(oList, "Rename", "Rename"), "Monthly", "OK");
		assertEquals("Monthly", onEdt(oList::getReport));
		assertEquals(List.of("Daily Tickets", "Monthly"), new ArrayList<String>(reports().keySet()));
		// Rename keeps the saved values under the new name.
		assertEquals("1,3", reports().get("Monthly").get("sCamera"));

		// Deleting the shown report leaves only "Daily Tickets", which the reloaded list then
		// shows.
		click(clickToDialog(oList, "Delete", "Delete"), "Yes");
		assertEquals(List.of("Daily Tickets"), new ArrayList<String>(reports().keySet()));
		assertEquals("Daily Tickets", onEdt(oList::getReport));
	}

	@Test
	public void aRefusedNameAndABadKeepChangeNothing() throws Exception {
		// Compares the server's reports before and after, so the outcome does not depend on what
		// the other test left.
		Map<String, Map<String, Object>> rghBefore = reports();
		select("Daily Tickets");

		// An existing name is refused, and the controller's error dialog titled "Reports" must be
		// closed.
		enter(clickToDialog(oList, "New", "New"), "Daily Tickets", "OK");
		click(dialog("Reports"), "OK");

		// A Keep that is not a whole number stops save before any server call and shows the Keep
		// error.
		onEdt(() -> { oMisc.entKeep.setText("abc"); return null; });
		// invokeLater, as the error dialog is modal.
		SwingUtilities.invokeLater(() -> oSave.btnSave.doClick());
		click(dialog("Reports"), "OK");

		assertEquals(rghBefore, reports());
		assertEquals("Daily Tickets", onEdt(oList::getReport));
		// Restores the saved Keep so the views no longer hold "abc" for the next test.
		click(oSave, "Restore");
	}
}
