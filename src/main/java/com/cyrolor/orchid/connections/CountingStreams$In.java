package com.cyrolor.orchid.connections;

import com.cyrolor.orchid.misc.TrafficCounter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public final class CountingStreams$In
    extends FilterInputStream
  {
    public final TrafficCounter counter;
    
    public CountingStreams$In(InputStream stream, TrafficCounter counter)
    {
      super(stream);
      this.counter = counter;
    }
    
    /**
     * Reporting no mark support keeps callers from rewinding and re-reading, which would add the
     * same bytes to the counter twice.
     */
    public final boolean markSupported()
    {
      return false;
    }
    
    public final int read()
      throws IOException
    {
      int i = this.in.read();
      // A result of -1 marks end of stream and is not counted.
      if (i >= 0) {
        ((AtomicLong) this.counter.bytesRead).addAndGet(1L);
      }
      return i;
    }
    
    public final long skip(long count)
      throws IOException
    {
      long l = this.in.skip(count);
      TrafficCounter trafficCounter = this.counter;
      if (l > 0L) {
        ((AtomicLong) trafficCounter.bytesRead).addAndGet(l);
      }
      return l;
    }
    
    public final int read(byte[] buffer, int offset, int length)
      throws IOException
    {
      int read = this.in.read(buffer, offset, length);
      TrafficCounter trafficCounter = this.counter;
      long l = read;
      // End of stream (-1) and zero-length reads add nothing; only bytes actually returned are
      // counted.
      if (l > 0L) {
        ((AtomicLong) trafficCounter.bytesRead).addAndGet(l);
      }
      return read;
    }
  }
