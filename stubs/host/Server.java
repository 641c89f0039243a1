package host;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import weblogic.jrmp.ProtocolHandlerJRMP;
import weblogic.jrmp.ProtocolHandlerJRMPS;
import weblogic.jrmp.RemoteReferenceWrapper;
import weblogic.protocol.ServerChannel;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.OutboundRequest;
import weblogic.socket.SocketAcceptor;

/**
 * Stand-in for the host's start: listens on the default channels of the JRMP and JRMPS handlers,
 * and binds a sample Echo as "echo" in the RMI registry on localhost at the port given (1099 when
 * none), through the transport. The listen threads go on serving.
 */
public class Server {
  public static void main(String[] args) throws Throwable {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
    for (ServerChannel channel : new ServerChannel[] {
           ProtocolHandlerJRMP.getProtocolHandler().getDefaultServerChannel(),
           ProtocolHandlerJRMPS.getProtocolHandler().getDefaultServerChannel() }) {
      SocketAcceptor.start(channel);
      System.out.println("listening for " + channel.getProtocol() + " on "
                         + channel.getPublicAddress() + ":" + channel.getPublicPort());
    }

    Echo sample = (text, times) -> text.repeat(times);
    RemoteReferenceWrapper registry =
      new RemoteReferenceWrapper(LocateRegistry.getRegistry("localhost", port));
    Method rebind = Registry.class.getMethod("rebind", String.class, Remote.class);
    OutboundRequest request =
      registry.getEndPoint().getOutboundRequest(registry, new RuntimeMethodDescriptor(rebind, false));
    request.marshalArgs(new Object[] {"echo", sample});
    request.sendReceive().unmarshalReturn();
    System.out.println("echo bound in the registry at localhost:" + port);
  }
}
