package weblogic.rmi.spi;

/**
 * Stand-in for the host's inbound request type: a call that came in.
 */
public interface InboundRequest {
  Object getTxContext();
}
