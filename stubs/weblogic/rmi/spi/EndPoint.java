package weblogic.rmi.spi;

import java.io.IOException;

import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;

/**
 * Stand-in for the host's endpoint type: where outbound requests to a remote object are made.
 */
public interface EndPoint {
  OutboundRequest getOutboundRequest(RemoteReference ref, RuntimeMethodDescriptor md)
    throws IOException;
}
