package com.cyrolor.orchid.directory.downloader;

import com.cyrolor.orchid.directory.DirectoryImpl;

/**
 * Runs in its own thread: keeps the consensus, the authority certificates and the
 * microdescriptors current, sleeping on {@link #sleepLock} between checks and while dormant.
 */
public final class DirectoryDownloadTask implements Runnable {

	public final DirectoryDownloaderImpl downloader;
	public final DirectoryImpl directory;
	public final DescriptorProcessor descriptorProcessor;
	public final Object sleepLock = new Object();
	public boolean isDormant;
	public volatile boolean isStopped;

	public DirectoryDownloadTask(DirectoryDownloaderImpl downloader, DirectoryImpl directory) {
		this.downloader = downloader;
		this.directory = directory;
		this.descriptorProcessor = new DescriptorProcessor(directory);
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("step 3");
	}

	public void stop() {
		synchronized(sleepLock) {
			isStopped = true;
			sleepLock.notifyAll();
		}
	}
}
