/*
 * Fetches Apex log records from the backend server kept in the shared Store and caches them for
 * lookup. Call setSession first, then load with a time range and two bounds; getList and
 * getApexLog then read the cached array until reset empties it again.
 */
package net.dalnono.dview.utilities.export;

import java.util.Map;
import java.util.logging.Logger;

import net.dalnono.dview.backend.RDAServer;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.error.BackendException;
import net.dalnono.dview.error.OfflineError;
import net.dalnono.dview.utilities.apex.ApexLog;

/**
 *  ApexLog Model - This class contains all data accessed by the class.
 *  All interaction with the backend is handled here.
 */

public class ApexLogModel
{
	private Logger oLogger;
	private ApexLog[] rgoApexLog;
	private String sSess;
	private boolean fLoaded;

	private static final ApexLog[] EMPTY_LIST = new ApexLog[0];

	public ApexLogModel()
	{
		this.oLogger = Logger.getLogger(this.getClass().getName());

		this.reset();
	}

	/**
	 * Returns true whenever it returns normally, and a BackendException becomes an OfflineError.
	 * On that failure the earlier list and flag are left as they were.
	 */
	public boolean load(String sTimestampStart, String sTimestampEnd, int bApexLogFrom, int bApexLogTo)
	{
		try {
			Store oStore = Store.getInstance();
			RDAServer oServer = (RDAServer)oStore.get("oServer");

			Object data[] = (Object[])oServer.Query(
				"ticket.getTickets",
				this.sSess,
				0, 0,
				sTimestampStart, sTimestampEnd, bApexLogFrom, bApexLogTo
			);

			// The reply is an array whose third element holds the record maps, and one ApexLog is
			// built from each map.
			Object events[] = (Object[])data[2];
			this.rgoApexLog = new ApexLog[events.length];
			for( int ix=0; ix<events.length; ix++ ){
				this.rgoApexLog[ix] = new ApexLog( (Map)events[ix] );
			}
	
			this.fLoaded = true;
	
		} catch (BackendException e) {
			throw new OfflineError("Backend not available loading Apex tickets.", e);
		}
		
		return this.fLoaded;
	}

	public void reset()
	{
		this.rgoApexLog = EMPTY_LIST;
		this.fLoaded = false;
	}

	public void setSession(String sSess)
	{
		this.sSess = sSess;
	}

	public boolean checkIsLoaded()
	{
		return this.fLoaded;
	}

	public ApexLog[] getList()
	{
		return this.rgoApexLog;
	}

	/**
	 * Scans in order and returns the first record with a matching ID, so with duplicate IDs the
	 * earliest wins. It throws when nothing matches, which is every time before a load.
	 */
	public ApexLog getApexLog(int bID)
		throws Exception
	{
		for( int ix=0; ix<this.rgoApexLog.length; ix++ ){
			if( this.rgoApexLog[ix].getID() == bID ){
				return this.rgoApexLog[ix];
			}
		}
		throw new Exception("unknown apex log id-["+bID+"]");
	}
}

/* END */
