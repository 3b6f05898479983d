/*
 * Fetches from the backend server in the shared Store the events for the given cameras between a
 * start and an end timestamp. It caches them as Event objects and remembers the range that
 * produced them. A successful load replaces list, range and flag together. A backend failure
 * resets all of them before throwing.
 */
package net.dalnono.dview.utilities.export;

import java.util.Map;
import java.util.logging.Logger;

import net.dalnono.dview.backend.Event;
import net.dalnono.dview.backend.RDAServer;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.error.BackendException;
import net.dalnono.dview.error.OfflineError;

/**
 *  Event Model - This class contains all data accessed by the class.
 *  All interaction with the backend is handled here.
 */

public class EventTimeModel
{
	private Logger oLogger;
	private Event[] rgoEvent;
	private String sSess;
	private String sTimestampStart;
	private String sTimestampEnd;
	private boolean fLoaded;

	private static final Event[] EMPTY_LIST = new Event[0];

	public EventTimeModel()
	{
		this.oLogger = Logger.getLogger(this.getClass().getName());

		this.reset();
	}

	public boolean load(Integer[] rgbCamera, String sTimestampStart, String sTimestampEnd)
	{
		try {
			Store oStore = Store.getInstance();
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			Object[] events = (Object[])oServer.Query(
				"event.getEventsByTime",
				this.sSess,
				rgbCamera,
				sTimestampStart,
				sTimestampEnd
			);
	
			this.rgoEvent = new Event[events.length];
			for( int ix=0; ix<events.length; ix++ ){
				this.rgoEvent[ix] = new Event( (Map)events[ix] );
				this.rgoEvent[ix].setAuth(this.sSess);
			}
	
			// The range is stored only once every event has been built from the reply.
			this.sTimestampStart = sTimestampStart;
			this.sTimestampEnd = sTimestampEnd;
	
			this.fLoaded = true;
	
		} catch (BackendException e) {
			// Clearing here leaves the list empty, the range blank and fLoaded false, so
			// checkIsLoaded reports false after the OfflineError.
			reset();
			
			throw new OfflineError("Backend not available getting event list by time", e);
		}
		
		return this.fLoaded;
	}

	public void reset()
	{
		this.rgoEvent = EMPTY_LIST;
		this.sTimestampStart = "";
		this.sTimestampEnd = "";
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

	public Event[] getList()
	{
		return this.rgoEvent;
	}

	public Event getEvent(int bID)
		throws Exception
	{
		for( int ix=0; ix<this.rgoEvent.length; ix++ ){
			if( this.rgoEvent[ix].getID() == bID ){
				return this.rgoEvent[ix];
			}
		}
		throw new Exception("unknown event id-["+bID+"]");
	}

	/**
	 * Holds an empty string until a load succeeds, and again after reset.
	 */
	public String getTimestampStart()
	{
		return this.sTimestampStart;
	}

	public String getTimestampEnd()
	{
		return this.sTimestampEnd;
	}
}

/* END */
