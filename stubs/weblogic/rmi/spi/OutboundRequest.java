package weblogic.rmi.spi;

import java.rmi.MarshalException;

/**
 * Stand-in for the host's outbound request type: a call to a remote object.
 */
public interface OutboundRequest {
  void marshalArgs(Object[] args) throws MarshalException;

  InboundResponse sendReceive() throws Throwable;
}
