/*
 * Registers the plain JRMP protocol and recognizes JRMP connections on a shared listening port.
 * claimSocket accepts a connection whose first buffered bytes match the characters of
 * PROTOCOL_NAME, and createSocket wraps the accepted socket in a MuxableSocketJRMP. A single
 * shared handler instance backs PROTOCOL_JRMP. The default server channel is created through a
 * holder class when it is first requested.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.net.Socket;

import weblogic.protocol.Protocol;
import weblogic.protocol.ProtocolHandler;
import weblogic.protocol.ProtocolManager;
import weblogic.protocol.ServerChannel;
import weblogic.server.channels.ServerChannelImpl;
import weblogic.socket.MuxableSocket;
import weblogic.utils.Debug;
import weblogic.utils.io.Chunk;

public class ProtocolHandlerJRMP implements ProtocolHandler
{

  private static boolean DEBUG = Debug.getCategory("weblogic.jrmp.transport").isEnabled();

  /**
   * theOne must be declared before PROTOCOL_JRMP, because static initializers run in textual
   * order. Otherwise getProtocolHandler would pass null to createProtocol.
   */
  private static final ProtocolHandler theOne = new ProtocolHandlerJRMP();

  
  /*
   * PROTOCOL_JRMP is a Protocol object for jrmp connections that can be passed
   * around distributed object systems. The jrmp protocol handler simply makes
   * use of this object (and delegates responsibility for it).
   * 
   */
  private final static String PROTOCOL_NAME = "JRMI";
  private final static int PROTOCOL_LENGTH = PROTOCOL_NAME.length();

  public final static Protocol PROTOCOL_JRMP =
    ProtocolManager.createProtocol((byte)0x08, "jrmp", "rmi", false, getProtocolHandler());

  
  private static void p(String s) {
    System.out.println("<ProtocolHandlerJRMP>: " + s);
  }
  
  
  public static ProtocolHandler getProtocolHandler() {
    return theOne;
  }

  /**
   * The holder class delays creating the channel until getDefaultServerChannel is first called, by
   * which time PROTOCOL_JRMP exists.
   */
  private final static class ChannelInitializer {	
    private static final ServerChannel CHANNEL = ServerChannelImpl.createDefaultServerChannel(PROTOCOL_JRMP);
  }	

  public ServerChannel getDefaultServerChannel() {
    return ChannelInitializer.CHANNEL;
  }
			

  public int getHeaderLength() {
    return PROTOCOL_LENGTH;
  }
  
  
  public int getPriority() {
    return 1;
  }
  
  
  public Protocol getProtocol() {
    return PROTOCOL_JRMP;
  }
  
  
  /*
   * Claims the socket if the first bytes spell the protocol name.
   */
  public boolean claimSocket(Chunk chunk) {
    if (DEBUG) p("In claimSocket");

    // With fewer bytes than the name's length, the name cannot be matched, so the socket is not
    // claimed. For example, 3 buffered bytes against the 4-character name return false.
    if (chunk.end < PROTOCOL_LENGTH)
      return false;

    if (DEBUG) p("In claimSocket.. length ok");

    byte[] buf = chunk.buf;
    for (int i = 0; i < PROTOCOL_LENGTH; i++) {
      // Each byte is compared with one character: a chunk whose first four bytes are
      // 'J','R','M','I' is claimed, and the first mismatch rejects it.
      if (buf[i] != PROTOCOL_NAME.charAt(i))
        return false;
    }

    if (DEBUG) p("In claimSocket.. name ok");

    return true;
  }
  
  
  public MuxableSocket createSocket(Chunk chunk, Socket s, ServerChannel channel)
    throws IOException {
    
    return  new MuxableSocketJRMP(chunk, s, channel);
  }
}
