/*
 * Lets the transport call a standard stub. The constructor reduces a proxy to its handler, and
 * getEndPoint turns the stub's live ref into a fresh EndPointImpl that holds a host and port.
 */
package weblogic.jrmp;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import sun.rmi.server.UnicastRef;
import sun.rmi.transport.tcp.TCPEndpoint;

import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.spi.EndPoint;

/**
 * A standard RMI stub, to be called through this transport.
 */
public class RemoteReferenceWrapper implements RemoteReference {
  private final RemoteObject stub;

  /**
   * stub is a RemoteObject, or a proxy whose invocation handler is one.
   */
  public RemoteReferenceWrapper(Remote stub) {
    // A stub or handler that is not a RemoteObject fails here with a ClassCastException.
    this.stub = (RemoteObject)
      (Proxy.isProxyClass(stub.getClass()) ? Proxy.getInvocationHandler(stub) : stub);
  }

  RemoteObject getRemoteStub() {
    return stub;
  }

  public EndPoint getEndPoint() throws RemoteException {
    // Builds a new EndPointImpl on every call, and each of its requests opens its own socket.
    TCPEndpoint ep = (TCPEndpoint) ((UnicastRef) stub.getRef()).getLiveRef().getChannel().getEndpoint();
    return new EndPointImpl(ep.getHost(), ep.getPort());
  }
}
