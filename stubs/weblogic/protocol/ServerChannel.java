package weblogic.protocol;

/**
 * Stand-in for the host's server channel type: where a protocol listens.
 */
public interface ServerChannel {
  Protocol getProtocol();

  String getPublicAddress();

  int getPublicPort();
}
