/*
 * Builds and sends the JRMP response for one inbound request. The constructor writes the response
 * tag into a chunked buffer. getOutputStream creates a MuxableObjectOutputStream over that buffer
 * only when none exists yet, and writes the return-state byte and a UID. The caller writes a
 * normal result through getMsgOutput, and send then appends custom call data and writes the buffer
 * to the socket. transferThreadLocalContext must run before send for the transaction context it
 * fetches to be included in that custom call data.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.UID;

import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.MsgOutput;
import weblogic.rmi.spi.OutboundResponse;
import weblogic.transaction.TxHelper;
import weblogic.transaction.internal.PropagationContext;
import weblogic.utils.Debug;
import weblogic.utils.io.ChunkedDataOutputStream;

class OutboundResponseJRMP implements OutboundResponse {
    private static boolean DEBUG = Debug.getCategory("weblogic.jrmp.transport").isEnabled();
    private static boolean debugMarshal = Debug.getCategory("weblogic.jrmp.marshal").isEnabled();
    private InboundRequestJRMP inboundRequest;
    private MuxableSocketJRMP socket;
    private ChunkedDataOutputStream cout;
    private MuxableObjectOutputStream muxableObjectOutputStream;

    private void p(String s) {
      System.out.println("<OutboundResponseJRMP: " + inboundRequest.getRequestID() + ">: " + s);
    }

    /**
     * The UID is created along with this object and is written right after the state byte in the
     * response header.
     */
    private UID uid = new UID();
    private ContextInfoList customCallInfo;

    OutboundResponseJRMP(InboundRequestJRMP r, MuxableSocketJRMP s,
                         ContextInfoList customCallInfo) {
        inboundRequest = r;
        socket = s;
        this.customCallInfo = customCallInfo;

        cout = new ChunkedDataOutputStream();
        // response tag
        cout.writeByte(81);
    }

    public MsgOutput getMsgOutput() throws RemoteException {
        if (DEBUG) p("returns muxableObjectOutputStream");
        return (MsgOutput)getOutputStream((byte) 1);
    }

    /*
     * responseState is 1 for a normal return and 2 for an exception
     */
    private ObjectOutputStream getOutputStream(byte responseState) throws RemoteException {

      // The stream and its header are written once, and the first caller's responseState stays.
      // sendThrowable drops a return begun through getMsgOutput, so it goes out under state 2.
      if (muxableObjectOutputStream == null) {
        try {
          muxableObjectOutputStream =
            new MuxableObjectOutputStream(cout, customCallInfo, socket.getChannel());

          // response state marker
          muxableObjectOutputStream.writeByte(responseState);
      
          uid.write(muxableObjectOutputStream);
        } catch (IOException io) {
          // A failure while setting up the stream is rethrown as an UnmarshalException.
          throw new UnmarshalException(io.getMessage(), io);
        }
      }

      return muxableObjectOutputStream;
    }

    public void send() throws RemoteException {
      if (DEBUG) p("send(" + (customCallInfo == null?"null)":"customCallInfo)"));

      try {
        ObjectOutputStream oos = getOutputStream((byte) 1);

        // Custom call data goes after the return value, at the end of the message.
        if (customCallInfo != null) {
          customCallInfo.marshalCustomCallData(oos);
        }


        oos.flush();

        if (debugMarshal) p("Sending:\n " + cout.dumpBuf());

        OutputStream os = socket.getSocketOutputStream();
        if (os == null) throw new IOException("socket closed");
        // This locks the same socket stream that outbound requests lock, so this response is not
        // interleaved with their bytes.
        synchronized (os) {
          cout.writeTo(os);

          os.flush();
        }
      } catch (IOException ex) {
        if (DEBUG) { p("send throws: "); ex.printStackTrace(); }
        throw new UnmarshalException("Error marshaling response", ex);
      }
    }
    
    public void sendThrowable(Throwable t) {
        if (DEBUG)
            p("sendThrowable(" + t.getClass().getName() + ")");
        if (muxableObjectOutputStream != null) {
          // The new buffer has to begin with the same response tag that the constructor writes.
          cout = new ChunkedDataOutputStream();
          cout.writeByte(81);
          muxableObjectOutputStream = null;
        }
        try {
            ObjectOutputStream oos = getOutputStream((byte) 2);
            oos.writeObject(t);

	    oos.flush();

            OutputStream os = socket.getSocketOutputStream();
            if (os == null)
                // This means that the socket closed.  There is nothing
                // that we can do, so just throw an exception and deal
                // with it below.
                throw new java.io.IOException("socket closed");

            if (debugMarshal) p("Sending throwable: " + t.getClass().getName() + "\n " + cout.dumpBuf());

	    synchronized (os) {
                cout.writeTo(os);

                os.flush();
            }
        } catch (IOException ex) {
	  if (DEBUG) { p("sendThrowable throws: "); ex.printStackTrace(); }
	  // The failure is not passed back to the caller; the socket is closed instead, whereas send
	  // throws.
	  socket.close();
        }
    }

    public void close() throws IOException {
    }

  private boolean responseSet = false;

  public void transferThreadLocalContext(InboundRequest request)
    throws IOException
  {
    // Only the first call does the work, so the interceptor's sendResponse runs at most once for
    // each response.
    if (responseSet) return;
    
    responseSet = true;

    PropagationContext ctx = (PropagationContext)
    			 TxHelper.getTransactionManager()
    			     .getInterceptor().sendResponse(request.getTxContext());
    // If the interceptor returns null, customCallInfo keeps its earlier transaction context.
    if (ctx != null && customCallInfo != null) {
      customCallInfo.setTransactionContextInfo(ctx);
    }
    

  }

  public void setTxContext(Object propCtx) throws RemoteException {
    // ignore. The tx info is retrieved inside transferThreadLocalContext()
  }

  public void setReplicaInfo(Object replicaInfo) throws IOException {
    // ignored on outbound responses.
  }

  public void setContext(int contextId, Object contextInfo) throws IOException {
    // ignored on outbound responses.
  }
}
