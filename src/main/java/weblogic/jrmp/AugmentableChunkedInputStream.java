/*
 * Turns chunks that the socket pushes in into a blocking byte stream. dispatch links each new
 * chunk after the tail and wakes readers, read walks the chain from pos and waits when it runs
 * dry, and cancel says that no more will come. The socket's thread and the reader's thread meet
 * only through these synchronized methods.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import weblogic.utils.io.Chunk;

/**
 * Input stream over a chunk chain that grows as the socket dispatches. A read waits for bytes,
 * and ends once the connection is cancelled.
 */
class AugmentableChunkedInputStream extends InputStream implements Dispatcher {
  private Chunk chunk;
  private int pos;
  private boolean cancelled;
  private int timeOut;
  private final MuxableSocketJRMP socket;

  /**
   * Reads from chunk at pos, and becomes the socket's dispatcher.
   */
  AugmentableChunkedInputStream(Chunk chunk, int pos, MuxableSocketJRMP socket) {
    this.chunk = chunk;
    this.pos = pos;
    this.socket = socket;
    socket.setDispatcher(this);
  }

  /**
   * Bounds each wait for bytes, in milliseconds; past it the connection is closed. 0 waits on.
   */
  void setTimeOut(int timeOut) {
    this.timeOut = timeOut;
  }

  public synchronized void dispatch(Chunk c, MuxableSocketJRMP s) {
    Chunk last = chunk;
    while (last.next != null) last = last.next;
    last.next = c;
    notifyAll();
  }

  public synchronized void cancel() {
    cancelled = true;
    notifyAll();
  }

  public synchronized int read() throws IOException {
    while (pos == chunk.end) {
      // Chunks that are already linked are read out before a cancel is seen, so bytes that arrived
      // before the close are never lost to the -1.
      if (chunk.next != null) {
        chunk = chunk.next;
        pos = 0;
      } else if (cancelled) {
        return -1;
      } else {
        try {
          wait(timeOut);
          // A bounded wait that ends with no new chunk and no cancel counts as the timeout;
          // dispatch and cancel each set one of these before they wake the reader, so the loop
          // goes on instead.
          if (timeOut > 0 && chunk.next == null && !cancelled) {
            close();
            throw new SocketTimeoutException("no reply in " + timeOut + " ms");
          }
        } catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
      }
    }
    return chunk.buf[pos++] & 0xff;
  }

  /**
   * Closes the connection.
   */
  public void close() {
    socket.close();
  }
}
