/*
 * Lazily created singleton holding a thread-safe map from key to shared object, preset with a
 * playback buffer path under the system temporary directory.
 */
package net.dalnono.dview.config;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide settings and shared objects, such as "oServer", "sUserAgent" and
 * "sPlaybackBufferPath".
 */
public class Store
{
	private static Store oInstance = null;
	private ConcurrentHashMap<String,Object> rgoValues;

	private Store()
	{
		rgoValues = new ConcurrentHashMap<String,Object>();
		rgoValues.put("sPlaybackBufferPath", System.getProperty("java.io.tmpdir") + File.separator + "dview-playback");
	}

	public static synchronized Store getInstance()
	{
		if ( oInstance == null ) oInstance = new Store();
		return oInstance;
	}

	public Object get(String sKey)
	{
		return rgoValues.get(sKey);
	}

	public void put(String sKey, Object oValue)
	{
		// ConcurrentHashMap refuses null, so a null key or value throws NullPointerException.
		rgoValues.put(sKey, oValue);
	}
}
