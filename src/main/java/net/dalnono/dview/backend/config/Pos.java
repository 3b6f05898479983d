/*
 * Copies the ID and name out of one backend struct; a missing or non-Integer bID throws from the
 * constructor.
 */
package net.dalnono.dview.backend.config;

import java.util.Map;

/**
 * One POS terminal, built from the backend's map with keys "bID" and "sName".
 */
public class Pos
{
	private int bID;
	private String sName;

	public Pos(Map<String,Object> rgo)
	{
		this.bID = ((Integer) rgo.get("bID")).intValue();
		this.sName = (String) rgo.get("sName");
	}

	public int getID()
	{
		return bID;
	}

	public String getName()
	{
		return sName;
	}
}
