/*
 * query fetches the shared RDAServer from Store on every call and prepends the session given to
 * setSession, so setSession must come first; the public methods cast each reply to an array or a
 * Boolean.
 */
package net.dalnono.dview.setup.report;

import java.util.Map;

import net.dalnono.dview.backend.RDAServer;
import net.dalnono.dview.backend.config.Pos;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.error.BackendException;

/**
 *  Report Model - every backend call of the report setup screen. A failed call throws
 *  BackendException, which the controller reports to the user.
 */

public class ReportModel
{
	private String sSess;

	public void setSession(String sSess)
	{
		this.sSess = sSess;
	}

	private Object query(String sMethod, Object... rgo)
		throws BackendException
	{
		// Store must already hold "oServer", which SView puts there; otherwise this is null and
		// the call throws NullPointerException.
		RDAServer oServer = (RDAServer)Store.getInstance().get("oServer");
		Object[] rgoArgs = new Object[rgo.length + 1];
		rgoArgs[0] = this.sSess;
		// For renameReport("A", "B") the server receives [session, "A", "B"].
		System.arraycopy(rgo, 0, rgoArgs, 1, rgo.length);
		return oServer.Query(sMethod, rgoArgs);
	}

	/**
	 * Structs of {bCamera, sName}
	 */
	public Object[] getCameras()
		throws BackendException
	{
		return (Object[])query("camera.getCameras");
	}

	/**
	 * Structs of {sName, bNumInput}
	 */
	public Object[] getDevices()
		throws BackendException
	{
		return (Object[])query("device.getDevices");
	}

	@SuppressWarnings("unchecked")
	public Pos[] getPosList()
		throws BackendException
	{
		Object[] rgo = (Object[])query("pos.getPosList");
		Pos[] rgoPos = new Pos[rgo.length];
		for( int ix=0; ix<rgo.length; ix++ ){
			// Each struct becomes a Pos holding its bID and sName.
			rgoPos[ix] = new Pos( (Map<String,Object>)rgo[ix] );
		}
		return rgoPos;
	}

	/**
	 * Structs of {sName, sDevice, sInput, sCamera, sPos, sEmail1, sEmail2, sEmail3,
	 * fMinimalText, bKeep, bDelay}
	 */
	public Object[] getReports()
		throws BackendException
	{
		return (Object[])query("report.getReports");
	}

	public boolean addReport(String sName)
		throws BackendException
	{
		// A reply that is not a Boolean throws ClassCastException, which is not wrapped in
		// BackendException.
		return (Boolean)query("report.addReport", sName);
	}

	public boolean deleteReport(String sName)
		throws BackendException
	{
		return (Boolean)query("report.deleteReport", sName);
	}

	public boolean renameReport(String sName, String sNewName)
		throws BackendException
	{
		return (Boolean)query("report.renameReport", sName, sNewName);
	}

	public boolean saveReport(Map<String,Object> oReport)
		throws BackendException
	{
		return (Boolean)query("report.saveReport", oReport);
	}
}

/* END */
