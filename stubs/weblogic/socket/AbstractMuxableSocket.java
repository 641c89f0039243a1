package weblogic.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import weblogic.protocol.ServerChannel;
import weblogic.utils.io.Chunk;

/**
 * Stand-in for the host's multiplexed socket: run() reads the connection into the chunk chain
 * head..tail and calls dispatch() whenever isMessageComplete() says so, and cleanup() at end of
 * stream or on error.
 */
public abstract class AbstractMuxableSocket implements MuxableSocket, Runnable {
  protected Chunk head;
  protected Chunk tail;
  protected int availBytes;
  protected int msgLength = -1;

  private final ServerChannel channel;
  private Socket socket;
  private OutputStream out;

  /**
   * An accepted connection; chunk holds the bytes already read from it.
   */
  protected AbstractMuxableSocket(Chunk chunk, Socket socket, ServerChannel channel)
    throws IOException {
    this.channel = channel;
    head = tail = chunk;
    availBytes = chunk.end;
    setSocket(socket);
  }

  protected AbstractMuxableSocket(ServerChannel channel) {
    this.channel = channel;
    head = tail = Chunk.getChunk();
  }

  private void setSocket(Socket socket) throws IOException {
    this.socket = socket;
    out = socket.getOutputStream();
  }

  public void connect(InetAddress address, int port) throws IOException {
    setSocket(new Socket(address, port));
    new Thread(this, "reader " + socket).start();
  }

  public ServerChannel getChannel() {
    return channel;
  }

  public Socket getSocket() {
    return socket;
  }

  public OutputStream getSocketOutputStream() {
    return out;
  }

  public MuxableSocket getSocketFilter() {
    return this;
  }

  public void close() {
    out = null;
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  protected void cleanup() {
    close();
  }

  public void run() {
    try {
      InputStream in = socket.getInputStream();
      while (true) {
        if (isMessageComplete()) dispatch();
        if (tail.end == tail.buf.length) tail = tail.next = Chunk.getChunk();
        int n = in.read(tail.buf, tail.end, tail.buf.length - tail.end);
        if (n < 0) break;
        tail.end += n;
        availBytes += n;
      }
    } catch (IOException ignored) {
      // a broken connection ends like end of stream
    } finally {
      cleanup();
    }
  }
}
