/*
 * The constructor connects to the server, stores the RDAServer in Store for other classes, loads
 * the camera list, starts one CameraStream per camera in a grid, adds the report tab and shows the
 * frame; closing the frame stops every stream and exits.
 */
package net.dalnono.sview;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.dalnono.dview.backend.RDAServer;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.error.BackendException;
import net.dalnono.dview.setup.report.ReportController;
import net.dalnono.dview.stream.CameraStream;

/**
 * The main window: a "Live" tab with one playing stream per camera of the server, and a
 * "Reports" tab with the report setup screen.
 */
public class SView {

	private Logger oLogger;
	private ArrayList<CameraStream> rgoStream = new ArrayList<CameraStream>();

	/**
	 * Any failure to reach the server ends the constructor with an unchecked exception, which
	 * Main reports as "Unable to start".
	 */
	public SView(String sServer, boolean fLocal, String sVersion, boolean fEview, String sProgNameFull, String sSession, boolean fDirect) {
		oLogger = Logger.getLogger(getClass().getName());

		RDAServer oServer = new RDAServer(sServer);
		// Stored before ReportController is built, since its ReportModel takes the server from
		// Store.
		Store.getInstance().put("oServer", oServer);

		Object[] rgoCamera;
		try {
			rgoCamera = (Object[])oServer.Query("camera.getCameras", sSession);
		} catch (BackendException e) {
			throw new IllegalStateException("Cannot load cameras from [" + sServer + "]", e);
		}
		oLogger.info("Found [" + rgoCamera.length + "] cameras");

		// Live tab: the cameras in a grid as near to square as it gets
		int bCols = (int)Math.ceil(Math.sqrt(rgoCamera.length));
		// At least one column, because GridLayout refuses zero rows and zero columns together,
		// which would happen with no cameras.
		JPanel tblLive = new JPanel(new GridLayout(0, Math.max(bCols, 1), 2, 2));
		for (Object o : rgoCamera) {
			Map<?,?> oCamera = (Map<?,?>)o;
			CameraStream oStream = new CameraStream(false, false);
			// each cell keeps its camera, so the popup offers no camera assignment
			oStream.setAssignCameraMenuItem(false);
			// Each stream URL carries the camera's bCamera and the session.
			oStream.setURL("http://" + sServer + "/stream?camera=" + oCamera.get("bCamera") + "&session=" + sSession);
			oStream.setLiveOverlay(true, "MM/DD/YYYY HH:MM:SS");
			oStream.setPreferredSize(new Dimension(320, 240));
			tblLive.add(oStream);
			oStream.playAll();
			rgoStream.add(oStream);
		}

		JTabbedPane tabMain = new JTabbedPane();
		tabMain.addTab("Live", tblLive);
		tabMain.addTab("Reports", new ReportController(sSession).getView());

		final JFrame fraMain = new JFrame(sProgNameFull + " " + sVersion);
		// The close is handled in windowClosing so the streams are stopped before the JVM exits.
		fraMain.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		fraMain.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				for (CameraStream oStream : rgoStream) {
					oStream.stop();
				}
				fraMain.dispose();
				// Ends the whole process, not just this window.
				System.exit(0);
			}
		});
		fraMain.getContentPane().add(tabMain);
		fraMain.pack();
		fraMain.setLocationRelativeTo(null);
		fraMain.setVisible(true);
	}
}
