/*
 * Immutable holder of four byte counters, set once in the constructor.
 */
package com.cyrolor.orchid;

/** Traffic information. */
public final class TrafficInfo {
	
	public final long bytesRead, bytesWritten;
	public final long streamBytesRead, streamBytesWritten;
	
	public TrafficInfo(final long bytesRead, final long bytesWritten, final long streamBytesRead, final long streamBytesWritten) {
		this.bytesRead = bytesRead;
		this.bytesWritten = bytesWritten;
		this.streamBytesRead = streamBytesRead;
		this.streamBytesWritten = streamBytesWritten;
	}
	
	@Override
	public String toString() {
		// Gives, for example, "[TrafficInfo read=10 written=20 streamRead=5 streamWritten=7]".
		return "[TrafficInfo" +
				" read=" + this.bytesRead +
				" written=" + this.bytesWritten +
				" streamRead=" + this.streamBytesRead +
				" streamWritten=" + this.streamBytesWritten + "]";
	}
}
