/*
 * An EventObject holding only its source; BsdListener.connected receives it.
 */
package com.elrorio.inet.bsd;

import java.util.EventObject;

public class BsdConnectedEvent extends EventObject
{
	public BsdConnectedEvent (Object source, String host)
	{
		super (source);
	}
}
