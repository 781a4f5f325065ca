package com.cyrolor.orchid.socks;

import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.logging.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tellerex.rakkyo.PostedTask;
import org.tellerex.rakkyo.WorkerTask;

/**
 * Serves the proxy sockets handed to it: each accepted client is a SocksRequest (SOCKS 4, 4a,
 * 5) or an HttpTunnelClientTask (HTTP CONNECT), run by a WorkerTask that releases its
 * slot; a client that sends no complete request in time is closed.
 */
public final class SocksPortListenerImpl {

	public static final Logger logger = new Logger(SocksPortListenerImpl.class);

	public final TorConfigImpl config;
	public final CircuitManagerImpl circuitManager;
	/** Requests by profile (Timestamp kind 3). */
	public final Timestamp counters = new Timestamp(3);
	public final Semaphore clientSlots = new Semaphore(256);
	public final ExecutorService executor = Executors.newCachedThreadPool();
	public final ScheduledExecutorService timeouts = Executors.newSingleThreadScheduledExecutor();
	public final List<ServerSocket> sockets = new CopyOnWriteArrayList<>();
	public volatile boolean isStopped;

	public SocksPortListenerImpl(TorConfigImpl config, CircuitManagerImpl circuitManager) {
		this.config = config;
		this.circuitManager = circuitManager;
	}

	/** Accepts clients on the bound socket: HTTP CONNECT if isHttp, otherwise SOCKS. */
	public void addSocket(final ServerSocket serverSocket, final boolean isHttp) {
		if(isStopped)
			throw new TorException("Proxy listener is stopped");
		sockets.add(serverSocket);
		final Thread thread = new Thread(() -> acceptLoop(serverSocket, isHttp), "Proxy listener " + serverSocket.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	public void acceptLoop(ServerSocket serverSocket, boolean isHttp) {
		try {
			while(!isStopped) {
				final Socket socket = serverSocket.accept();
				// After stop the port may be kept (and refused or served by another thread).
				if(isStopped) {
					socket.close();
					return;
				}
				clientSlots.acquire();
				final Handshake handshake = new Handshake(this);
				final long limit = config.socksTimeout > 0 ? Math.min(config.socksTimeout, 10000L) : 10000L;
				handshake.timeout = timeouts.schedule(new PostedTask(handshake, socket, 4), limit, TimeUnit.MILLISECONDS);
				final Runnable task = isHttp
						? new HttpTunnelClientTask(config, socket, circuitManager, handshake, counters)
						: new SocksRequest(config, socket, circuitManager, handshake, counters);
				executor.execute(new WorkerTask(this, task, handshake, 2));
			}
		} catch(IOException e) {
			if(!isStopped && !serverSocket.isClosed())
				logger.warn("Error accepting proxy clients: " + e, e);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Stops serving; the sockets stay open (their owner closes them). */
	public void stop() {
		isStopped = true;
		// Wakes each accept thread, which then leaves the port to its next user.
		for(final ServerSocket serverSocket : sockets) {
			try(Socket wake = new Socket(serverSocket.getInetAddress(), serverSocket.getLocalPort())) {
			} catch(IOException ignored) {
			}
		}
		executor.shutdownNow();
		timeouts.shutdownNow();
	}

	/** Marks one proxy client's request as read, cancelling its handshake timeout (a
	 *  PostedTask kind 4 task, which closes the socket unless {@link #done}). */
	public static final class Handshake implements Runnable {

		public final SocksPortListenerImpl listener;
		public final AtomicBoolean done = new AtomicBoolean();
		public volatile Future timeout;

		public Handshake(SocksPortListenerImpl listener) {
			this.listener = listener;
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
}
