/*
 * Wraps a multiplexed socket that carries JRMP traffic and hands each batch of received bytes to a
 * Dispatcher. An inbound socket gets its dispatcher from the EndPointManager when it is
 * constructed. An outbound socket made by createMuxableSocketJRMP starts without one, so
 * setDispatcher must be called before dispatch or cleanup can run. cleanup removes the socket from
 * the EndPointManager and cancels its dispatcher.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import weblogic.protocol.ServerChannel;
import weblogic.protocol.ServerChannelManager;
import weblogic.socket.AbstractMuxableSocket;
import weblogic.utils.Debug;
import weblogic.utils.Hex;
import weblogic.utils.io.Chunk;

class MuxableSocketJRMP extends AbstractMuxableSocket {

  private final static String PROTOCOL_NAME = "JRMP";

  private static boolean DEBUG = Debug.getCategory("weblogic.JRMPtransport").isEnabled();
  
  private Dispatcher dispatcher;

  private static void p(String s) {
    System.out.println("<MuxableSocketJRMP>: " + s);
  }
  
  
  static void initialize() {
  }
  
  
  MuxableSocketJRMP(Chunk chunk, Socket socket, ServerChannel channel)
    throws IOException {

    super(chunk, socket, channel);
    if (DEBUG) p("\n\n\nconstructor(1)...");
      
    dispatcher = EndPointManager.getEndPointManager().findOrCreateEndPointImpl(this);
  }

  
  /*
   * Used for outbound connections; see createMuxableSocketJRMP.
   */
  private MuxableSocketJRMP(ServerChannel channel)
  {
    super(channel);
    if (DEBUG) p("\n\n\nconstructor(2)...");
  }

  	
  public void setDispatcher(Dispatcher dispatcher) {
    this.dispatcher = dispatcher;

    if (DEBUG) p("Dispatcher set to " + dispatcher);
  }
  
  public boolean isMessageComplete() {
    if (DEBUG) p("isMessageComplete, availBytes = " + availBytes);
    
    // Any buffered byte counts as a complete message, so message framing is not checked at this
    // level.
    return availBytes > 0;
  }

  public void dispatch() {
    if (DEBUG) p("dispatch at availBytes = " + availBytes);
    if (DEBUG) p("dispatch chunk =\n" + Hex.dump(head.buf, 0, 40));
    // The filled chain is detached and replaced by one empty chunk, and the counters are reset
    // before the dispatcher runs. The dispatcher then owns the old chain, and later reads start
    // from an empty buffer.
    Chunk chunk = head;
    head = tail = Chunk.getChunk();
    availBytes = 0;
    msgLength = -1;
    dispatcher.dispatch(chunk, this);
  }

  protected final void cleanup() {
    super.cleanup();

    EndPointManager.getEndPointManager().cleanup(this);
    dispatcher.cancel();
  }

  
  /**
   * Create a new MuxableSocketJRMP connected to given host and port.
   */
  static MuxableSocketJRMP createMuxableSocketJRMP(InetAddress address, int port) throws IOException {

    // The outbound channel for the JRMP protocol is looked up and the new socket is connected
    // through it. No dispatcher is set here.
    ServerChannel channel =
      ServerChannelManager.findOutboundServerChannel(ProtocolHandlerJRMP.PROTOCOL_JRMP);
    MuxableSocketJRMP socket = 
      new MuxableSocketJRMP(channel);

    socket.connect(address, port);

    if (DEBUG) p("created outbound MuxableSocketJRMP to: " + socket);
    return socket;
  }
}
