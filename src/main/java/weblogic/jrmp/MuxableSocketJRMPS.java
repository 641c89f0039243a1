/*
 * Adds nothing to MuxableSocketJRMP. The secure channel gets its own socket class, while TLS comes
 * from the socket it is handed.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.net.Socket;

import weblogic.protocol.ServerChannel;
import weblogic.utils.io.Chunk;

/**
 * JRMP connection on the secure channel, whose socket is a TLS socket already.
 */
class MuxableSocketJRMPS extends MuxableSocketJRMP {
  MuxableSocketJRMPS(Chunk chunk, Socket socket, ServerChannel channel) throws IOException {
    super(chunk, socket, channel);
  }
}
