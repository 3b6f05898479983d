package net.dalnono.dview.utilities.stats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.logging.Logger;

import net.dalnono.dview.Messages;
import net.dalnono.dview.backend.RDAServer;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.error.BackendException;

/**
 * Statistics model used for loading and storing statistics information
 * of the backend system and relaying the model to the view to display.
 * 
 */
public class StatsModel extends Observable {

	private Logger oLogger;
	private String sSess;
	private ArrayList<CameraStat> rgoCameraStat;
	private int bCpuLoad;
	private boolean fLoaded;

	private String sCommand = "";
	public String[] rgsLine = EMPTY_STRING;

	/**
	 * Shared zero-length array that marks "no lines". It is public and not final, so it can be
	 * reassigned from outside.
	 */
	public static String[] EMPTY_STRING = new String[0];

	/**
	 * Default constructor for the Stats Model.  Sets up the object
	 * related information for storing the model.
	 */
	public StatsModel() {
		this.rgoCameraStat = new ArrayList<CameraStat>();
		oLogger = Logger.getLogger(getClass().getName());
		bCpuLoad = 0;
	}

	/**
	 * Load the Camera Stats from the backend and the System Stats.
	 */
	public void load() {
		// Camera stats load on the calling thread before the system stats thread is started.
		loadCameraStats();
		
		//Load system stats without blocking
		loadSystemStats(false);
	}

	/**
	 * Load the Camera Stats from the backend.
	 */
	public void loadCameraStats() {
		try {
			Store oStore = Store.getInstance();
			RDAServer oServer = (RDAServer)oStore.get("oServer");

			Object[] rgoResult;
			rgoResult = (Object[])oServer.Query("stats.getCameraStats", this.sSess);

			// Entries are appended to the existing list, and refresh() clears it first. Query
			// throws before the loop, so a failed load leaves the list and fLoaded as they were.
			for ( int ix = 0; ix < rgoResult.length; ix++ ) {
				this.rgoCameraStat.add( new CameraStat((Map)rgoResult[ix]) );
			}
			this.fLoaded = true;
			this.setChanged();
			this.notifyObservers("CameraStats");
		} catch ( BackendException e ) {
			this.oLogger.info("Load Camera Stats ["+e.getMessage()+"]");
			Messages.getInstance().showMessage("Notify","Could not load camera stats.  Is recording engine running?");
		}
	}

	/**
	 * Load the System Stats from the backend.  Optionally wait
	 * for the system stats thread to quit running.
	 * 
	 * @param fWait If the thread should blockingly wait for the thread 
	 *              to finish running
	 */
	public void loadSystemStats(Boolean fWait) {
		// The system stats query runs on its own thread named "SystemStatsThread". Observers get
		// "SystemStats" on that thread, not on the caller's, and bCpuLoad is written from it.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Store oStore = Store.getInstance();
					RDAServer oServer = (RDAServer) oStore.get("oServer");

					@SuppressWarnings("unchecked")
					Map<String, Object> rgoResult = (Map<String, Object>) oServer.Query("stats.getSystemStats", StatsModel.this.sSess);

					Iterator<String> iter = rgoResult.keySet().iterator();
					while (iter.hasNext()) {
						String sKey = iter.next();
						// Only the "bCpuLoad" key is used and other keys are ignored. Its value
						// must be an Integer or the cast throws.
						if (sKey.equals("bCpuLoad"))
							StatsModel.this.bCpuLoad = (Integer) rgoResult.get(sKey);
					}
					StatsModel.this.setChanged();
					StatsModel.this.notifyObservers("SystemStats");
				} catch (BackendException e) {
					StatsModel.this.oLogger.info("Load System Stats ["+ e.getMessage() + "]");
					Messages.getInstance().showMessage("Notify",
							"Backend not available to query system stat");
				}

			}
		}, "SystemStatsThread");
		t.start();
		// load() passes false, so this method returns before the stats arrive. With true it blocks
		// until the thread ends. fWait is unboxed here, so it must not be null. An interrupt while
		// waiting only prints the trace and stops waiting.
		if ( fWait ) {
			try {
				t.join();
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reload Camera Stats and System Stats from the backend.
	 */
	public void refresh() {
		// The list is cleared first because loadCameraStats() appends; without this a reload would
		// list each camera twice.
		this.rgoCameraStat.clear();
		this.load();
	}

	/**
	 * Clear the list of Camera Stats.
	 */
	public void reset() {
		this.rgoCameraStat.clear();
		this.fLoaded = false;
		this.setChanged();
		// This notifies with a null argument, unlike the "CameraStats" and "SystemStats" tags used
		// when loading.
		this.notifyObservers();
	}

	/**
	 * Return the list of Camera Stats in an array.
	 * 
	 * @return Array of camera stats
	 */
	public CameraStat[] getCameraStatList() {
		// An empty list yields a zero-length array, never null.
		CameraStat[] rgo = new CameraStat[this.rgoCameraStat.size()];
		return this.rgoCameraStat.toArray(rgo);
	}

	/**
	 * Return the CPU Load for the system.
	 * 
	 * @return The CPU Load
	 */
	public int getCpuLoad() {
		return bCpuLoad;
	}

	/**
	 * Check if the statistics have been loaded.
	 * 
	 * @return True if the statistics have been loaded
	 */
	public boolean checkIsLoaded() {
		return this.fLoaded;
	}

	/**
	 * Set the system session id for interaction with the backend.
	 * 
	 * @param sSess The session id
	 */
	public void setSession(String sSess) {
		this.sSess = sSess;
	}

	/**
	 * Initiate a speed test on the DVR.
	 * 
	 * @return True if the process went through successfully
	 */
	public boolean runSpeedTest() {
		try {
			Store oStore = Store.getInstance();
			RDAServer oServer = (RDAServer)oStore.get("oServer");

			Object[] rgoResult = (Object[])oServer.Query("stats.runSpeedTest", this.sSess);
			// The reply is expected as [status, command]. The command string is kept so
			// getCommandUpdate() and getCommandReturn() can refer to the same run.
			boolean fStatus = (Boolean)rgoResult[0];
			this.sCommand = (String)rgoResult[1];
			return fStatus;

		} catch ( BackendException e ) {
			this.oLogger.info("Run Speed Test ["+e.getMessage()+"]");
			Messages.getInstance().showMessage("Notify","Error running speed test on DVR");
		}
		return false;
	}

	/**
	 * Initiate a ping test on the DVR.
	 * 
	 * @return True if the process went through successfully
	 */
	public boolean runPingTest() {
		try {
			Store oStore = Store.getInstance();
			RDAServer oServer = (RDAServer)oStore.get("oServer");

			Object[] rgoResult = (Object[])oServer.Query("stats.runPingTest", this.sSess);
			boolean fStatus = (Boolean)rgoResult[0];
			this.sCommand = (String)rgoResult[1];
			return fStatus;
		} catch ( BackendException e ) {
			this.oLogger.info("Run Ping Test ["+e.getMessage()+"]");
			Messages.getInstance().showMessage("Notify","Error running ping test on DVR");
		}
		return false;
	}

	/**
	 * Update general information about the currently running
	 * command.
	 * 
	 * @return True if the update was a success
	 */
	public boolean getCommandUpdate() {
		try {
			Store oStore = Store.getInstance();
			RDAServer oServer = (RDAServer)oStore.get("oServer");

			Object[] rgoResult = (Object[])oServer.Query("stats.getCommandUpdate", this.sSess, this.sCommand);
			boolean fStatus = (Boolean)rgoResult[0];

			// Copies the reply's line array into a String[] of the same length. Each element must
			// be a String, or the copy throws ArrayStoreException.
			this.rgsLine = Arrays.asList((Object[])rgoResult[1]).toArray( new String [((Object[])rgoResult[1]).length] );

			return fStatus;
		} catch ( BackendException e ) {
			this.oLogger.info("Get Command Update ["+e.getMessage()+"]");
			Messages.getInstance().showMessage("Notify","Error getting command update");
		}
		return false;
	}

	/**
	 * Returns an array of lines returned from the ping/speed test.
	 * 
	 * @return Return an array of string lines
	 */
	public String[] getLines() {
		return rgsLine;
	}

	/**
	 * Get the return of a ping/speedtest command from the backend, and
	 * clear the current commands lines.
	 * 
	 * @return The return status of the ping/speed test command
	 */
	public boolean getCommandReturn() {
		try {
			Store oStore = Store.getInstance();
			RDAServer oServer = (RDAServer) oStore.get("oServer");
			boolean fStatus = (Boolean) oServer.Query("stats.getCommandReturn", this.sSess, this.sCommand);
			// Clearing the command and lines ends the run. Later updates send an empty command
			// until a new test starts.
			this.sCommand = "";
			rgsLine = EMPTY_STRING;
			return fStatus;
		} catch (BackendException e) {
			oLogger.info("Get Command Return [" + e.getMessage() + "]");
			Messages.getInstance().showMessage("Notify",
			"Error getting command return status");
		}
		return false;
	}
}
