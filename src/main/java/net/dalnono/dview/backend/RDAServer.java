/*
 * Wraps an Apache XML-RPC client bound to one server; Query forwards a method name and its
 * arguments and turns any failure into BackendException.
 */
package net.dalnono.dview.backend;

import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import net.dalnono.dview.error.BackendException;

/**
 * XML-RPC connection to the DVS server at "host:port". Arrays come back as Object[] and structs
 * as Map; every failure of a call is thrown as a BackendException.
 */
public class RDAServer
{
	private XmlRpcClient oClient;

	public RDAServer(String sServer)
	{
		try {
			XmlRpcClientConfigImpl oConfig = new XmlRpcClientConfigImpl();
			oConfig.setServerURL(new URL("http://" + sServer + "/RPC2"));
			// Timeouts are in milliseconds: 15 seconds to connect, 60 seconds to wait for a reply.
			oConfig.setConnectionTimeout(15000);
			oConfig.setReplyTimeout(60000);
			oClient = new XmlRpcClient();
			oClient.setConfig(oConfig);
		}
		catch (Exception e) {
			// A malformed address surfaces as an unchecked exception, so callers need no try
			// block.
			throw new IllegalArgumentException("Bad server address [" + sServer + "]", e);
		}
	}

	public Object Query(String sMethod, Object... rgo) throws BackendException
	{
		try {
			return oClient.execute(sMethod, rgo);
		}
		catch (Exception e) {
			throw new BackendException("Query [" + sMethod + "] failed: " + e.getMessage(), e);
		}
	}
}
