/*
 * Runs the transport end to end in one JVM. start makes a self-signed key store for TLS, then
 * starts the JRMP channel's acceptor and a standard registry on a free port. The tests drive both
 * directions: standard clients call objects exported by JRMPReplacer, and transport requests call
 * the standard registry. Some tests write the wire format by hand to check the opening, ping, a
 * peer that hangs up and a call that never returns. The channel and registry are static and
 * shared, so names bound by one test stay bound for the rest.
 */
package weblogic.jrmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.Echo;
import host.Server;
import weblogic.protocol.ServerChannel;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.OutboundRequest;
import weblogic.socket.SocketAcceptor;
import weblogic.transaction.internal.PropagationContext;
import weblogic.utils.io.Chunk;

public class JRMPTransportTest {
  @ClassRule public static TemporaryFolder folder = new TemporaryFolder();

  private static final Echo echo = (text, times) -> text.repeat(times);
  private static ServerChannel channel;
  private static int registryPort;

  @BeforeClass
  public static void start() throws Exception {
    // a key store for the secure channel, which the client trusts too
    String store = folder.getRoot() + "/test.jks";
    // keytool comes from the running JDK; a non-zero exit fails the setup.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
      "-genkeypair", "-keystore", store, "-storepass", "changeit", "-keyalg", "RSA",
      "-dname", "CN=localhost", "-alias", "jrmp").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // One store serves as both key store and trust store, so the client side trusts the server's
    // self-signed key.
    for (String kind : new String[] {"keyStore", "trustStore"}) {
      System.setProperty("javax.net.ssl." + kind, store);
      System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
    }

    channel = ProtocolHandlerJRMP.getProtocolHandler().getDefaultServerChannel();
    SocketAcceptor.start(channel);
    try (ServerSocket free = new ServerSocket(0)) {
      registryPort = free.getLocalPort();
    }
    LocateRegistry.createRegistry(registryPort);
  }

  private static Echo export(ServerChannel channel) {
    // replaceObject never reads its ContextInfoList, so null is enough here.
    return (Echo) JRMPReplacer.getJRMPReplacer().replaceObject(echo, null, channel);
  }

  /**
   * getOutboundRequest already does the opening, so an unreachable port fails while the request is
   * being built, before any call is made.
   */
  private static OutboundRequest registryRequest(int port, String method, Class... types)
    throws Exception {
    RemoteReferenceWrapper ref =
      new RemoteReferenceWrapper(LocateRegistry.getRegistry("localhost", port));
    RuntimeMethodDescriptor md =
      new RuntimeMethodDescriptor(Registry.class.getMethod(method, types), false);
    return ref.getEndPoint().getOutboundRequest(ref, md);
  }

  private static Object callRegistry(String method, Class[] types, Object... args)
    throws Throwable {
    OutboundRequest request = registryRequest(registryPort, method, types);
    request.marshalArgs(args);
    return request.sendReceive().unmarshalReturn();
  }

  private static boolean claims(String header) {
    // Copies the header bytes into a fresh chunk, sets end to their count, then asks the handler
    // whether it would take the connection.
    Chunk chunk = Chunk.getChunk();
    chunk.end = header.length();
    System.arraycopy(header.getBytes(), 0, chunk.buf, 0, chunk.end);
    return ProtocolHandlerJRMP.getProtocolHandler().claimSocket(chunk);
  }

  @Test
  public void claimsOnlyJRMIHeaders() {
    // The full seven-byte header is claimed. Three bytes, too few for the header, are not claimed,
    // and neither is another protocol's header.
    assertTrue(claims("JRMI\0\2K"));
    assertFalse(claims("JRM"));
    assertFalse(claims("HTTP"));
  }

  @Test
  public void standardClientCallsExportedObject() throws Exception {
    Echo stub = export(channel);
    assertEquals("ababab", stub.echo("ab", 3));
    try {
      // String.repeat throws IllegalArgumentException for a negative count on the server, and the
      // client gets that same type back.
      stub.echo("ab", -1);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  public interface Source extends Remote {
    Object get() throws RemoteException;
  }

  @Test
  public void unmarshalableResultComesBackAsException() throws Exception {
    // Object is not Serializable, so marshalling the result fails on the server.
    Source source = () -> new Object();
    try {
      ((Source) JRMPReplacer.getJRMPReplacer().replaceObject(source, null, channel)).get();
      fail();
    } catch (MarshalException expected) {
    }
  }

  @Test
  public void unknownObjectOrMethodIsRefused() throws Exception {
    try {
      // replaceObject never handed out the registry's ObjID, so the channel has no target for it.
      LocateRegistry.getRegistry("localhost", channel.getPublicPort()).list();
      fail();
    } catch (NoSuchObjectException expected) {
    }
    // A Registry proxy over an exported Echo's handler: the ObjID resolves, but list's hash
    // matches no Echo method.
    Registry wrongInterface = (Registry) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] {Registry.class}, Proxy.getInvocationHandler(export(channel)));
    try {
      wrongInterface.list();
      fail();
    } catch (UnmarshalException expected) {
    }
  }

  @Test
  public void serverCodeCallsStandardRegistry() throws Throwable {
    assertNull(callRegistry("rebind", new Class[] {String.class, Remote.class}, "outbound", echo));
    Echo found = (Echo) callRegistry("lookup", new Class[] {String.class}, "outbound");
    assertEquals("abab", found.echo("ab", 2));
    try {
      // The registry's NotBoundException comes back through unmarshalReturn as it was thrown.
      callRegistry("lookup", new Class[] {String.class}, "missing");
      fail();
    } catch (NotBoundException expected) {
    }
  }

  @Test
  public void serverObjectArrivesAsStandardStub() throws Throwable {
    callRegistry("rebind", new Class[] {String.class, Remote.class}, "replaced", echo);
    Echo stub = (Echo) LocateRegistry.getRegistry("localhost", registryPort).lookup("replaced");
    // The registry holds a proxy, not the lambda, so the object was replaced on its way out.
    assertTrue(Proxy.isProxyClass(stub.getClass()));
    assertEquals("ababab", stub.echo("ab", 3));
  }

  @Test
  public void oneWayCallInTransactionIsRefused() throws Exception {
    // A one-way send with a transaction context must fail before rebind reaches the registry, and
    // the list check afterwards confirms that it did.
    OutboundRequestJRMP request = (OutboundRequestJRMP)
      registryRequest(registryPort, "rebind", String.class, Remote.class);
    request.setTxContext(new PropagationContext());
    request.marshalArgs(new Object[] {"oneway", echo});
    try {
      request.sendOneWay();
      fail();
    } catch (MarshalException expected) {
    }
    Registry registry = LocateRegistry.getRegistry("localhost", registryPort);
    assertFalse(Arrays.asList(registry.list()).contains("oneway"));
  }

  @Test(timeout = 20000)
  public void closedConnectionEndsAwaitedReturn() throws Throwable {
    // A loopback peer answers the opening like a JRMP server and then closes. The request gets
    // through the opening and loses its connection while it awaits the return.
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try {
          while (true) {
            Socket s = server.accept();
            new Thread(() -> answerOpeningAndClose(s)).start();
          }
        } catch (IOException closed) {
        }
      }).start();
      OutboundRequest request = registryRequest(server.getLocalPort(), "list");
      request.marshalArgs(new Object[0]);
      try {
        // Must end in an IOException instead of blocking; the 20 s test limit catches a hang.
        request.sendReceive();
        fail();
      } catch (IOException expected) {
      }
    }
  }

  @Test(timeout = 20000)
  public void unansweredCallTimesOut() throws Throwable {
    // An Echo that never returns, exported by standard RMI on an anonymous port.
    Echo silent = (text, times) -> { while (true) LockSupport.park(); };
    RemoteReferenceWrapper ref =
      new RemoteReferenceWrapper(UnicastRemoteObject.exportObject(silent, 0));
    OutboundRequestJRMP request = (OutboundRequestJRMP) ref.getEndPoint().getOutboundRequest(ref,
      new RuntimeMethodDescriptor(Echo.class.getMethod("echo", String.class, int.class), false));
    // The wait for a reply is bounded at 500 ms, well inside the 20 s test limit, so the call must
    // end by timeout.
    request.setTimeOut(500);
    request.marshalArgs(new Object[] {"ab", 1});
    try {
      request.sendReceive();
      fail();
    } catch (SocketTimeoutException expected) {
    }
  }

  /**
   * A peer that answers the opening, reads the first byte of a call, and closes.
   */
  private static void answerOpeningAndClose(Socket s) {
    try (s) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      in.readFully(new byte[7]);
      // Acknowledgement, host and port, in the order that EndPointImpl.run writes them.
      out.writeByte(0x4e);
      out.writeUTF("localhost");
      out.writeInt(0);
      in.readUTF();
      in.readInt();
      // Reads one byte of the call; leaving the try block then closes the socket with the call
      // unanswered.
      in.readByte();
    } catch (IOException ignored) {
    }
  }

  @Test
  public void standardClientCallsOverTls() throws Exception {
    // On the secure channel, replaceObject builds a UnicastRef2 with an SSL client socket factory,
    // so this call goes over TLS using the key store made in start.
    ServerChannel secure = ProtocolHandlerJRMPS.getProtocolHandler().getDefaultServerChannel();
    SocketAcceptor.start(secure);
    assertEquals("ababab", export(secure).echo("ab", 3));
  }

  @Test
  public void startBindsEcho() throws Throwable {
    // Server.main starts the acceptors of both channels and binds echo in the test registry
    // through the transport.
    Server.main(new String[] {String.valueOf(registryPort)});
    Registry registry = LocateRegistry.getRegistry("localhost", registryPort);
    assertEquals("ababab", ((Echo) registry.lookup("echo")).echo("ab", 3));
  }

  @Test
  public void methodHashesMatchTheJdk() throws Exception {
    // Standard RMI puts these hashes on the wire for these methods; on any mismatch, calls in
    // either direction find no method.
    assertEquals(-7538657168040752697L,
      Utils.computeMethodHash(Registry.class.getMethod("lookup", String.class)));
    assertEquals(-8381844669958460146L,
      Utils.computeMethodHash(Registry.class.getMethod("rebind", String.class, Remote.class)));
    assertEquals(2571371476350237748L, Utils.computeMethodHash(Registry.class.getMethod("list")));
  }

  @Test
  public void pingIsAnswered() throws Exception {
    // Speaks the client side of the opening by hand. The acknowledgement and address come first,
    // then the client sends its own address and one ping byte.
    try (Socket s = new Socket("localhost", channel.getPublicPort())) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      out.writeBytes("JRMI");
      out.writeShort(2);
      out.writeByte(0x4b);
      assertEquals(0x4e, in.read());
      in.readUTF();
      in.readInt();
      out.writeUTF("localhost");
      out.writeInt(0);
      out.writeByte(0x52);
      assertEquals(0x53, in.read());
    }
  }
}
