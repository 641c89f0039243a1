package weblogic.socket;

/**
 * Stand-in for the host's multiplexed socket type: the read loop asks whether the buffered bytes
 * make a message and hands them on.
 */
public interface MuxableSocket {
  boolean isMessageComplete();

  void dispatch();
}
