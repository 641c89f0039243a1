package weblogic.protocol;

import java.io.IOException;
import java.net.Socket;

import weblogic.socket.MuxableSocket;
import weblogic.utils.io.Chunk;

/**
 * Stand-in for the host's protocol handler type, with the methods that the accept loop calls.
 */
public interface ProtocolHandler {
  ServerChannel getDefaultServerChannel();

  int getHeaderLength();

  boolean claimSocket(Chunk chunk);

  MuxableSocket createSocket(Chunk chunk, Socket s, ServerChannel channel) throws IOException;
}
