/*
 * Fetches from the backend server in the shared Store the events that carry the EXPORT flag for
 * the given cameras, and caches them as Event objects. Call setSession before load, since the
 * session is both sent with the query and stamped onto each event. getList and getEvent then read
 * the cache until reset.
 */
package net.dalnono.dview.utilities.export;

import java.util.Map;
import java.util.logging.Logger;

import net.dalnono.dview.backend.Event;
import net.dalnono.dview.backend.EventFlags;
import net.dalnono.dview.backend.RDAServer;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.error.BackendException;
import net.dalnono.dview.error.OfflineError;

/**
 *  Event Model - This class contains all data accessed by the class.
 *  All interaction with the backend is handled here.
 */

public class EventFlagModel
{
	private Logger oLogger;
	private Event[] rgoEvent;
	private String sSess;
	private boolean fLoaded;

	private static final Event[] EMPTY_LIST = new Event[0];

	public EventFlagModel()
	{
		this.oLogger = Logger.getLogger(this.getClass().getName());

		this.reset();
	}

	/**
	 * Replaces the whole array with one Event per map in the reply. It returns true on success and
	 * turns a BackendException into an OfflineError.
	 */
	public boolean load(Integer[] rgbCamera)
	{
		try {
			Store oStore = Store.getInstance();
			RDAServer oServer = (RDAServer)oStore.get("oServer");

			Object[] events = (Object[])oServer.Query(
				"event.getEventsByFlag",
				this.sSess,
				rgbCamera,
				EventFlags.EXPORT
			);

			this.rgoEvent = new Event[events.length];
			for( int ix=0; ix<events.length; ix++ ){
				this.rgoEvent[ix] = new Event( (Map)events[ix] );
				this.rgoEvent[ix].setAuth(this.sSess);
			}
	
			this.fLoaded = true;
	
		} catch (BackendException e) {
			throw new OfflineError("Backend not available to get event list by flag", e);
		}
		
		return this.fLoaded;
	}

	public void reset()
	{
		this.rgoEvent = EMPTY_LIST;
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

	/**
	 * Returns the first event whose ID matches, scanning in reply order. After reset the list is
	 * empty, so every ID throws.
	 */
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
}

/* END */
