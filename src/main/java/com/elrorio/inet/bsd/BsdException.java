package com.elrorio.inet.bsd;

public class BsdException extends Exception
{
	// Opaque switch read by Rexec; always false.
	public static final boolean flag = false;

	/**
	 * Carries only a message; no cause can be attached.
	 */
	public BsdException (String message)
	{
		super (message);
	}
}
