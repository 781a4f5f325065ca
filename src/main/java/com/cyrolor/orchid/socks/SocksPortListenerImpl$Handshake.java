package com.cyrolor.orchid.socks;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/** Marks one proxy client's request as read, cancelling its handshake timeout (a
 *  TorController$15 kind 4 task, which closes the socket unless {@link #done}). */
public final class SocksPortListenerImpl$Handshake implements Runnable {

	public final SocksPortListenerImpl this$0;
	public final AtomicBoolean done = new AtomicBoolean();
	public volatile Future timeout;

	public SocksPortListenerImpl$Handshake(SocksPortListenerImpl listener) {
		this.this$0 = listener;
	}

	@Override
	public void run() {
		if(done.compareAndSet(false, true)) {
			final Future f = timeout;
			if(f != null)
				f.cancel(false);
		}
	}
}
