/*
 * The two roles share no state: socket and input are set only by the first constructor, and host
 * and port only by the second. On the accepted side, the socket fills input by dispatch, and run
 * reads the opening and each message byte from it. serveCall reads the call header and arguments
 * from the same stream, invokes the target by reflection and writes the return through
 * OutboundResponseJRMP. On the outbound side, getOutboundRequest does the client half of the
 * opening on a new socket before it builds the request.
 */
package weblogic.jrmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.server.UID;

import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.EndPoint;
import weblogic.rmi.spi.OutboundRequest;
import weblogic.utils.Debug;
import weblogic.utils.io.Chunk;

/**
 * The far end of JRMP connections. For an accepted connection, a thread of its own answers the
 * opening and serves the calls that come in on it; for a stub's host and port, each outbound
 * request opens a connection of its own.
 */
class EndPointImpl implements EndPoint, Dispatcher, Runnable {
  private static boolean DEBUG = Debug.getCategory("weblogic.jrmp.transport").isEnabled();

  private MuxableSocketJRMP socket;
  private AugmentableChunkedInputStream input;
  private String host;
  private int port;

  private void p(String s) {
    System.out.println("<EndPointImpl>: " + s);
  }

  /**
   * An accepted connection.
   */
  EndPointImpl(MuxableSocketJRMP socket) {
    this.socket = socket;
    input = new AugmentableChunkedInputStream(Chunk.getChunk(), 0, socket);
    // input is set before start, and Thread.start makes the constructor's writes visible to the
    // new thread.
    new Thread(this, "JRMP " + socket.getSocket()).start();
  }

  /**
   * A stub's host and port.
   */
  EndPointImpl(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public void dispatch(Chunk chunk, MuxableSocketJRMP s) {
    input.dispatch(chunk, s);
  }

  public void cancel() {
    input.cancel();
  }

  public void run() {
    try {
      DataInputStream in = new DataInputStream(input);
      // "JRMI", version, protocol
      in.readInt();
      in.readShort();
      in.readByte();
      Socket s = socket.getSocket();
      DataOutputStream out = new DataOutputStream(socket.getSocketOutputStream());
      // Acknowledges with the address and port the client connected from, as this side sees them.
      out.writeByte(0x4e);
      out.writeUTF(s.getInetAddress().getHostAddress());
      out.writeInt(s.getPort());
      out.flush();
      // the client's own host and port, unused
      in.readUTF();
      in.readInt();

      // -1 comes only after cancel, once every received byte has been read. Each call is served to
      // its end before the next byte is read, so calls on one connection never overlap.
      for (int op; (op = in.read()) != -1; ) {
        if (DEBUG) p("message " + op);
        if (op == 0x50) {
          serveCall();
        } else if (op == 0x52) {
          out.writeByte(0x53);
          out.flush();
        } else if (op == 0x54) {
          // The UID is read and dropped; nothing is written back.
          UID.read(in);
        } else {
          break;
        }
      }
    } catch (IOException e) {
      if (DEBUG) { p("connection failed"); e.printStackTrace(); }
    }
    // Reached after the loop ends or after an IOException, so the socket is closed whether the
    // peer left cleanly or not.
    socket.close();
  }

  private void serveCall() throws IOException {
    // A fresh ObjectInputStream for each call reads the stream header that begins that call, so no
    // back-references carry over from one call to the next.
    ObjectInputStream in = new ObjectInputStream(input);
    InboundRequestJRMP request = new InboundRequestJRMP(in);
    OutboundResponseJRMP response = new OutboundResponseJRMP(request, socket, null);
    response.transferThreadLocalContext(request);

    Method m;
    Object[] args;
    try {
      m = request.getMethod();
      Class<?>[] types = m.getParameterTypes();
      args = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        // Arguments are read in parameter order, each by its declared type.
        args[i] = BaseRemoteRef.unmarshalValue(types[i], in);
      }
    } catch (Exception e) {
      // What is left of the call is unread, so the connection ends after this return.
      response.sendThrowable(e);
      socket.close();
      return;
    }

    try {
      Object result = m.invoke(request.getTarget(), args);
      if (m.getReturnType() != void.class) {
        try {
          BaseRemoteRef.marshalValue(m.getReturnType(), result, response.getMsgOutput());
        } catch (IOException e) {
          // For example, a method that returns new Object() fails here, because Object is not
          // Serializable, and the caller gets a MarshalException.
          response.sendThrowable(new MarshalException("error marshalling return", e));
          return;
        }
      }
      response.send();
    } catch (InvocationTargetException e) {
      // The method's own exception is unwrapped, so the caller sees what the method threw, for
      // example the IllegalArgumentException from String.repeat with a negative count.
      response.sendThrowable(e.getCause());
    } catch (IllegalAccessException e) {
      response.sendThrowable(e);
    }
  }

  public OutboundRequest getOutboundRequest(RemoteReference rr, RuntimeMethodDescriptor md)
    throws IOException {
    MuxableSocketJRMP s =
      MuxableSocketJRMP.createMuxableSocketJRMP(InetAddress.getByName(host), port);
    DataInputStream in = new DataInputStream(new AugmentableChunkedInputStream(Chunk.getChunk(), 0, s));
    DataOutputStream out = new DataOutputStream(s.getSocketOutputStream());
    // An int, a short and a byte, which is what run reads on the accepting side.
    out.writeBytes("JRMI");
    out.writeShort(2);
    out.writeByte(0x4b);
    out.flush();
    // acknowledgement, then our host and port as the server sees them
    in.readByte();
    in.readUTF();
    in.readInt();
    // run, on the accepting side, reads this address and port and does not use them.
    out.writeUTF(s.getSocket().getLocalAddress().getHostAddress());
    out.writeInt(0);
    out.flush();
    return new OutboundRequestJRMP(rr, md, this, s);
  }

  public String toString() {
    return host + ":" + port;
  }
}
