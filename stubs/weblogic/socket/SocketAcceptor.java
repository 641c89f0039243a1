package weblogic.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import weblogic.protocol.ProtocolHandler;
import weblogic.protocol.ServerChannel;
import weblogic.server.channels.ServerChannelImpl;
import weblogic.utils.io.Chunk;

/**
 * Stand-in for the host's listen thread: accepts on a channel and gives each connection whose
 * header its protocol handler claims to that handler's socket, which then reads it.
 */
public class SocketAcceptor {
  public static void start(ServerChannel channel) {
    ServerSocket serverSocket = ((ServerChannelImpl) channel).getServerSocket();
    new Thread(() -> {
      try {
        while (true) {
          Socket s = serverSocket.accept();
          new Thread(() -> claim(s, channel), "reader " + s).start();
        }
      } catch (IOException e) {
        System.out.println("<SocketAcceptor>: stopped accepting: " + e);
      }
    }, "acceptor " + serverSocket).start();
  }

  private static void claim(Socket s, ServerChannel channel) {
    ProtocolHandler handler = channel.getProtocol().getHandler();
    Chunk chunk = Chunk.getChunk();
    try {
      InputStream in = s.getInputStream();
      int n = 0;
      while (chunk.end < handler.getHeaderLength()
             && (n = in.read(chunk.buf, chunk.end, chunk.buf.length - chunk.end)) > 0) {
        chunk.end += n;
      }
      if (handler.claimSocket(chunk)) {
        ((AbstractMuxableSocket) handler.createSocket(chunk, s, channel)).run();
        return;
      }
    } catch (IOException ignored) {
    }
    try {
      s.close();
    } catch (IOException ignored) {
    }
  }
}
