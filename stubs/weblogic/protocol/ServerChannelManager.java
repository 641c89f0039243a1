package weblogic.protocol;

/**
 * Stand-in for the host's channel registry: a protocol's outbound channel is its handler's default
 * channel.
 */
public class ServerChannelManager {
  public static ServerChannel findOutboundServerChannel(Protocol protocol) {
    return protocol.getHandler().getDefaultServerChannel();
  }
}
