package weblogic.server.channels;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import weblogic.protocol.Protocol;
import weblogic.protocol.ServerChannel;

/**
 * Stand-in for the host's server channel: a listen socket on the loopback address and a free
 * port, a TLS one from the JDK's default SSL factory when the protocol is secure.
 */
public class ServerChannelImpl implements ServerChannel {
  private final Protocol protocol;
  private final ServerSocket serverSocket;

  private ServerChannelImpl(Protocol protocol) throws IOException {
    this.protocol = protocol;
    ServerSocketFactory factory = protocol.isSecure()
      ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
    serverSocket = factory.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
  }

  public static ServerChannelImpl createDefaultServerChannel(Protocol protocol) {
    try {
      return new ServerChannelImpl(protocol);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public ServerSocket getServerSocket() {
    return serverSocket;
  }

  public Protocol getProtocol() {
    return protocol;
  }

  public String getPublicAddress() {
    return serverSocket.getInetAddress().getHostName();
  }

  public int getPublicPort() {
    return serverSocket.getLocalPort();
  }
}
