/*
 * Wraps the backend's "util." and "info." calls for the support utilities screen. Most methods
 * fetch the shared server object from the Store singleton on each call, send a method name with
 * the session id stored by setSession, and cast the reply; on a BackendException they log a
 * warning and return false, or an empty array. The network flag is shared state:
 * checkNetworkEnabled reads it once from the meta model and then returns the cached value, while
 * enableNetwork overwrites it with the backend's reply. The no-argument openSupport never contacts
 * the backend and only opens the support page in the system browser.
 */
package net.dalnono.dview.utilities.support;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dalnono.dview.backend.RDAServer;
import net.dalnono.dview.backend.config.MetaModel;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.error.BackendException;

public class UtilModel {
	private Logger oLogger;
	private MetaModel oMetaModel;
	private String sSess;
	private Store oStore;
	private boolean fNetworkEnabled = false;
	private boolean fLoaded = false;
	
	public UtilModel(){
		oLogger = Logger.getLogger(getClass().getName());
		oStore = Store.getInstance();
		// The meta model reference is captured once at construction; checkNetworkEnabled reads
		// through this reference rather than the store.
		oMetaModel = (MetaModel)oStore.get("oMetaModel");
	}
	
	public void setSession(String sSess){
		this.sSess = sSess;
	}
	
	public boolean forceUpdate(){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			// Only BackendException is caught, so any other failure, such as a reply that is not a
			// Boolean, propagates to the caller.
			return (Boolean)oServer.Query("util.forceUpdate", this.sSess);
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"Force Update ["+e.getMessage()+"]",e);
		}
		return false;
	}

	public boolean updateSoftware(){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			return (Boolean)oServer.Query("util.updateSoftware", this.sSess);
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"Update Software ["+e.getMessage()+"]",e);
		}
		return false;		
	}
	
	public boolean reverseSSH(){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			return (Boolean)oServer.Query("util.reverseSSH", this.sSess);
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"ReverseSSH ["+e.getMessage()+"]",e);
		}
		return false;		
	}
	
	public boolean openTerminal(){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			return (Boolean)oServer.Query("util.openTerminal", this.sSess);
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"Open Terminal ["+e.getMessage()+"]",e);
		}
		return false;
	}
	
	public boolean openBrowser(){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			return (Boolean)oServer.Query("util.openBrowser", this.sSess);
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"Open Browser ["+e.getMessage()+"]",e);
		}
		return false;
	}
	
	public boolean openSupport(String sName, String sProblem){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			// The name and problem text are sent positionally after the session id.
			return (Boolean)oServer.Query("util.openSupport", this.sSess, sName, sProblem);
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"Open Acme Support Client ["+e.getMessage()+"]",e);
		}
		return false;
	}
	
	public boolean openSupport(){
		try {
			// Before we can set the page we check if the Desktop API is supported on this platform.
			if (!Desktop.isDesktopSupported()) return false;
			// Now we create an instance of the Desktop class
			Desktop oDesktop = Desktop.getDesktop();
			// Then the desktop object checks if the browser action is supported
			if (!oDesktop.isSupported(Desktop.Action.BROWSE)) return false;
			// If yes, then a new URI is made to the support web site
			try {
				URI oSupport = new URI("http://support.acme.example/");
				oDesktop.browse(oSupport);
				return true;
			}
			catch (IOException ioe) {
				// An IOException from browse returns false at once, while a URISyntaxException
				// falls through to the false below; anything else lands in the outer catch.
				ioe.printStackTrace();
				return false;
			}
			catch (URISyntaxException use) {
				use.printStackTrace();
			}
			return false;
		} catch (Exception e){
			oLogger.log(Level.WARNING,"Open Acme Support Page ["+e.getMessage()+"]",e);
		}
		return false;
	}
	
	public boolean enableNetwork(boolean fEnable){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			// The cached flag takes the backend's reply, not the requested fEnable value, so a
			// later checkNetworkEnabled reports what the backend confirmed.
			fNetworkEnabled = (Boolean)oServer.Query("util.enableNetwork",this.sSess, fEnable);
			return fNetworkEnabled;
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"Enable Network ["+e.getMessage()+"]",e);
		}
		return false;
	}
	
	public boolean checkNetworkEnabled(){
		try {
			// fLoaded is set only after a successful read, so a failed read is retried on the next
			// call.
			if ( !fLoaded ){
				fNetworkEnabled = (Boolean)oMetaModel.get("util.checkNetworkEnabled");
				fLoaded = true;
				return fNetworkEnabled;
			} else {
				return fNetworkEnabled;
			}
		} catch (Exception e){
			oLogger.log(Level.WARNING,"Check Enable Network ["+e.getMessage()+"]",e);
		}
		// Any failure while reading the flag, such as a missing or non-Boolean meta model entry,
		// reports the network as enabled.
		return true;
	}
	
	public void reloadBackend(){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			// The reply is ignored; a failure is only logged and never reported to the caller.
			oServer.Query("util.reloadBackend",this.sSess);
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"Reloading rda-backend ["+e.getMessage()+"]",e);
		}	
	}

	public String[] getInfoPretty() {
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			Object[] rgo = (Object[])oServer.Query("info.getInfoPretty", this.sSess);
			// Each element is cast to String; a backend failure yields an empty array, never null.
			String[] rgs = new String[rgo.length];
			for ( int ix = 0; ix < rgo.length; ix++ ) {
				rgs[ix] = (String)rgo[ix];
			}
			return rgs;
		} catch (BackendException e) {
			this.oLogger.log(Level.WARNING,"getInfoPretty ["+e.getMessage()+"]",e);
		}
		return new String[0];
	}
	
	public boolean printTicket(int bPort, int bTicket){
		try {
			RDAServer oServer = (RDAServer)oStore.get("oServer");
			// Both ints are autoboxed and sent after the session id.
			return (Boolean)oServer.Query("util.printTicket", this.sSess, bPort, bTicket);
		} catch (BackendException e){
			oLogger.log(Level.WARNING,"Print Ticket ["+e.getMessage()+"]",e);
		}
		return false;
	}
}
