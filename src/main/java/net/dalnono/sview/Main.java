/*
 * Launches the viewer: sets up java.util.logging, reads command line options into static settings,
 * shows a splash image, then builds the SView window on the Swing event thread and closes the
 * splash once that returns. Logging is set up first because every later branch, including usage
 * output, writes through oLogger. Without a server option it prints usage and exits with status 0.
 * Startup exceptions show a fatal error dialog and exit with status 1, and other throwables also
 * exit with status 1.
 */
package net.dalnono.sview;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import net.dalnono.dview.SplashWindow;
import net.dalnono.dview.util.ParseArgs;

public class Main {

	// port used to detect an already running instance
	private final static int RUNNING_PORT = 9996;

	private static Logger oLogger = null;
	private static ConsoleHandler oConsoleHandler = null;
	private static boolean fLocal = false; 
	private static String sVersion = "6.0.90";
	private static boolean fEview = false;
	private static String sProgNameFull = "Scale Viewer";
	private static String sSession = "";
	private static boolean fDirect = true;


	public static void main(String[] args) {
		try {

			try {
				String sLogFile = System.getProperty("java.util.logging.config.file");
				if( sLogFile == null ) {
					// fetch it from inside the JAR; the stream is closed once read
					try(InputStream oConfig = net.dalnono.dview.Main.class.getResourceAsStream("common/logging-scale-viewer.properties")) {
						LogManager.getLogManager().readConfiguration(oConfig);
					} catch(Exception e) {
						System.err.println("Cannot load logging configuration.");
					}
				}
				// Adding the handler to the root logger sends records from every named logger to
				// the console.
				oLogger = Logger.getLogger("");
				oConsoleHandler = new ConsoleHandler();
				oLogger.addHandler( oConsoleHandler );
			} catch ( Exception e ) {
				System.err.println("Error initializing logging");
				System.exit(1);
			}

			// The short-circuit means the port probe runs only when fLocal is true.
			if ( fLocal == true && isRunning() ) {
				oLogger.info("Already running");
				System.exit(0);
			}

			Map<String,Object> rgsArgs = ParseArgs.Parse(args);

			if ( rgsArgs.containsKey("server") == false ) {
				Usage();
				System.exit(0);
			}

			final String sServer = (String)rgsArgs.get("server");

			if ( rgsArgs.containsKey("version") == true ) {
				sVersion = (String)rgsArgs.get("version");
			}

			if ( rgsArgs.containsKey("eview") == true ) {
				fEview = true;
				sProgNameFull = "Enterprise Viewer";
			}
			
			if ( rgsArgs.containsKey("session") == true )
				sSession = (String)rgsArgs.get("session");
			
			// With default settings the message ends "Scale Viewer starting, version-[6.0.90]
			// direct".
			String sMsg = "Acme "+sProgNameFull+" starting, version-["+sVersion+"]";
			if ( fDirect == true ) {
				sMsg += " direct";
			}
			oLogger.info(sMsg);

			Runnable oRunnable = new Runnable() {
				public void run() {
					new SView(sServer, fLocal, sVersion, fEview, sProgNameFull, sSession, fDirect);
				}
			};

			SplashWindow.splash( net.dalnono.dview.Splash.class.getResource("images/splash.gif") );

			try {
				// The splash stays on screen at least half a second before the window is built; an
				// interrupt just ends the wait early.
				Thread.sleep(500);
			} catch(InterruptedException ex) {
			}
			// invokeAndWait blocks until the SView constructor returns, so the splash is disposed
			// only afterwards; an exception from the constructor arrives wrapped and is handled by
			// the generic Exception branch.
			javax.swing.SwingUtilities.invokeAndWait(oRunnable);

			SplashWindow.disposeSplash();
		} catch (InterruptedException e) { 
			oLogger.severe("Caught interrupted Exception");
		} catch ( Exception e ) {
			oLogger.log(Level.SEVERE, "startup failed badly", e );

			String sMsg="Unable to start the Acme " + sProgNameFull + "!\n\n Possible cause(s) are:\n* DVS System is Offline\n* Not connected to the network\n\nIf this problem persists, please contact Acme Support at 555-555-0100.\n";
			javax.swing.JOptionPane.showMessageDialog(null,
					sMsg,
					"Fatal Error",
					javax.swing.JOptionPane.ERROR_MESSAGE);
			System.exit(1); 
		} catch ( Throwable t) {
			Writer s = new StringWriter();
			t.printStackTrace(new PrintWriter(s));

			// A missing X display is recognised by searching the printed stack trace text.
			if ( s.toString().contains("Can't connect to X11 window server")) {
				// remove the X11 display socket file
				oLogger.severe("X11 isn't running?");
				try {
					Runtime.getRuntime().exec("/bin/rm -f /tmp/.X11-unix/X1");
				} catch(IOException ie) {}

				System.exit(1);
			}

			oLogger.log(Level.SEVERE, "Caught throwable? This is not good.", t);
			System.exit(1);
		}
	}

	/**
	 * Check to see if DVS is already running via the port number
	 */
	private static boolean isRunning() throws IOException {
		ServerSocket oSocket;
		try{
			oSocket = new ServerSocket( RUNNING_PORT );
		} catch(java.net.BindException e) {
			// Any IOException other than BindException propagates to main.
			return true;
		}

		return false;
	}

	/**
	 * Usage for the command line to sview
	 */
	private static void Usage(){
		oLogger.info("Usage: sview --server=<server.example.com:port> --version=<3.0.0> (--eview)");
	}

}
