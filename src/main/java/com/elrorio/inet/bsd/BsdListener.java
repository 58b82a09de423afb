/*
 * Listener with one callback each for connect and disconnect events.
 */
package com.elrorio.inet.bsd;

import java.util.EventListener;

public interface BsdListener extends EventListener
{
	void connected (BsdConnectedEvent e);

	void disconnected (BsdDisconnectedEvent e);
}
