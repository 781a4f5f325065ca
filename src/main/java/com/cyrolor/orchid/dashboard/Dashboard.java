package com.cyrolor.orchid.dashboard;

import com.cyrolor.orchid.logging.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tellerex.rakkyo.PostedTask;

/**
 * A text view of the client on a loopback port: a PostedTask kind 2 task accepts
 * sessions, each a WorkerTask redrawing the renderables every second. Flags: 1 and 2
 * (key 'c') show circuits, 4 (key 'p') more detail.
 */
public final class Dashboard {

	public static final Logger logger = new Logger(Dashboard.class);

	public final List<DashboardRenderable> renderables = new CopyOnWriteArrayList<>();
	public final ExecutorService executor = Executors.newCachedThreadPool();
	public int flags;
	public ServerSocket serverSocket;
	public boolean isListening;

	public void addRenderable(DashboardRenderable renderable) {
		renderables.add(renderable);
	}

	public synchronized void enableFlag(int flag) {
		flags |= flag;
	}

	public synchronized boolean isEnabled(int flag) {
		return (flags & flag) != 0;
	}

	public synchronized void startListening(int port) throws IOException {
		if(isListening)
			return;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		isListening = true;
		executor.execute(new PostedTask(this, serverSocket, 2));
	}

	public synchronized void stopListening() {
		if(!isListening)
			return;
		isListening = false;
		try {
			serverSocket.close();
		} catch(IOException ignored) {
		}
		executor.shutdownNow();
	}
}
