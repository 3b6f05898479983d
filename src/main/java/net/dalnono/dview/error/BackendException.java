/*
 * Checked exception carrying a message and the underlying cause.
 */
package net.dalnono.dview.error;

/**
 * A call to the backend server failed.
 */
public class BackendException extends Exception
{
	public BackendException(String sMessage, Throwable oCause)
	{
		super(sMessage, oCause);
	}
}
