/*
 * Wraps an input or output stream so that each byte that really passes through is added to a
 * shared counter's read or written total, as an atomic add on its AtomicLong fields. In counts
 * bytes read or skipped, Out counts bytes written, and both forward every call to the wrapped
 * stream first.
 */
package com.cyrolor.orchid.connections;

import com.cyrolor.orchid.misc.TrafficCounter;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/** Streams that add the bytes passing through them to a {@link TrafficCounter}. */
public final class CountingStreams {

	public static final class In
	    extends FilterInputStream
	  {
	    public final TrafficCounter counter;

	    public In(InputStream stream, TrafficCounter counter)
	    {
	      super(stream);
	      this.counter = counter;
	    }

	    /**
	     * Reporting no mark support keeps callers from resetting and rereading, which would add
	     * the same bytes to the counter again.
	     */
	    public final boolean markSupported()
	    {
	      return false;
	    }

	    public final int read()
	      throws IOException
	    {
	      int i = this.in.read();
	      // End of stream (-1) adds nothing; a byte value from 0 to 255 adds one.
	      if (i >= 0) {
	        ((AtomicLong) this.counter.bytesRead).addAndGet(1L);
	      }
	      return i;
	    }

	    public final long skip(long count)
	      throws IOException
	    {
	      long l = this.in.skip(count);
	      // Only a positive skip is counted; a skip of 0 adds nothing.
	      if (l > 0L) {
	        ((AtomicLong) this.counter.bytesRead).addAndGet(l);
	      }
	      return l;
	    }

	    public final int read(byte[] buffer, int offset, int length)
	      throws IOException
	    {
	      int read = this.in.read(buffer, offset, length);
	      // A result of -1 (end of stream) or 0 leaves the counter unchanged; reading 512 bytes
	      // adds 512.
	      if (read > 0) {
	        ((AtomicLong) this.counter.bytesRead).addAndGet(read);
	      }
	      return read;
	    }
	  }

	public static final class Out
	    extends FilterOutputStream
	  {
	    public final TrafficCounter counter;

	    public Out(OutputStream stream, TrafficCounter counter)
	    {
	      super(stream);
	      this.counter = counter;
	    }

	    public final void write(int b)
	      throws IOException
	    {
	      // The count is added only after the write returns, so a write that throws adds nothing.
	      this.out.write(b);
	      ((AtomicLong) this.counter.bytesWritten).addAndGet(1L);
	    }

	    public final void write(byte[] buffer, int offset, int length)
	      throws IOException
	    {
	      this.out.write(buffer, offset, length);
	      // A zero-length write reaches the stream but adds nothing to the counter.
	      if (length > 0) {
	        ((AtomicLong) this.counter.bytesWritten).addAndGet(length);
	      }
	    }
	  }
}
