package com.cyrolor.orchid.connections;

import com.cyrolor.orchid.misc.TrafficCounter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public final class CountingStreams$Out
    extends FilterOutputStream
  {
    public final TrafficCounter counter;
    
    public CountingStreams$Out(OutputStream stream, TrafficCounter counter)
    {
      super(stream);
      this.counter = counter;
    }
    
    public final void write(int b)
      throws IOException
    {
      // The count is added only after the underlying write returns, so a write that throws adds
      // nothing.
      this.out.write(b);
      ((AtomicLong) this.counter.bytesWritten).addAndGet(1L);
    }
    
    public final void write(byte[] buffer, int offset, int length)
      throws IOException
    {
      // Delegates the whole array in one call, so each byte is counted once, by length and not per
      // byte.
      this.out.write(buffer, offset, length);
      long l = length;
      TrafficCounter trafficCounter = this.counter;
      if (l > 0L) {
        ((AtomicLong) trafficCounter.bytesWritten).addAndGet(l);
      }
    }
  }
