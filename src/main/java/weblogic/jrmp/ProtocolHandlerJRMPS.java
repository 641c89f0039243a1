/*
 * Secure variant of the JRMP handler. It inherits claimSocket and the header length, but registers
 * its own protocol marked secure and its own lazily created default channel. For each accepted
 * socket it returns the socket filter of a MuxableSocketJRMPS.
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
import weblogic.utils.io.Chunk;

public class ProtocolHandlerJRMPS extends ProtocolHandlerJRMP {
    /**
     * As in the parent, theOne must come before PROTOCOL_JRMPS. The static getProtocolHandler here
     * hides the parent's, so it hands this class's instance to createProtocol.
     */
    private final static ProtocolHandler theOne = new ProtocolHandlerJRMPS();
    public final static Protocol PROTOCOL_JRMPS =
        ProtocolManager.createProtocol("jrmps", /* secure ssl protocol name */
				       "rmis", /* protocol abbreviation */
                                       true,   /* secure ? */
                                       getProtocolHandler());

    public static ProtocolHandler getProtocolHandler() {
        return theOne;
    }

    private ProtocolHandlerJRMPS() {
    }

    private final static class ChannelInitializer {
        private static final ServerChannel CHANNEL = 
	    ServerChannelImpl.createDefaultServerChannel(PROTOCOL_JRMPS);
    }

    public final ServerChannel getDefaultServerChannel() {
        return ChannelInitializer.CHANNEL;
    }

    public MuxableSocket createSocket(Chunk chunk, Socket s,
				      ServerChannel channel) throws IOException {
        // The caller gets the filter returned by getSocketFilter, not the MuxableSocketJRMPS
        // itself.
        return  new MuxableSocketJRMPS(chunk, s, channel).getSocketFilter();
    }

    public Protocol getProtocol() {
        return PROTOCOL_JRMPS;
    }
}
