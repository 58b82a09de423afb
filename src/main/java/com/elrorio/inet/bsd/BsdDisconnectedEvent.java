/*
 * An EventObject holding only its source; BsdListener.disconnected receives it.
 */
package com.elrorio.inet.bsd;

import java.util.EventObject;

public class BsdDisconnectedEvent extends EventObject
{
	public BsdDisconnectedEvent (Object source, String host)
	{
		super (source);
	}
}
