/*
 * Builds and sends one JRMP invoke message for a remote call. The constructor writes the invoke
 * tag, the target's object ID, an int -1 and the method hash into a chunked buffer through a
 * MuxableObjectOutputStream. marshalArgs then appends the arguments, and send flushes the whole
 * buffer to the socket's output stream in one synchronized write. sendReceive prepares the
 * response stream on the same socket before sending, then passes the response's transaction
 * context to the transaction interceptor. sendOneWay refuses a call that has a transaction unless
 * the method descriptor allows it as a transactional one-way call.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.MarshalException;
import java.rmi.RemoteException;

import sun.rmi.server.UnicastRef;

import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.AsyncCallback;
import weblogic.rmi.spi.EndPoint;
import weblogic.rmi.spi.InboundResponse;
import weblogic.rmi.spi.MsgOutput;
import weblogic.rmi.spi.OutboundRequest;
import weblogic.transaction.TransactionInterceptor;
import weblogic.transaction.TxHelper;
import weblogic.transaction.internal.PropagationContext;
import weblogic.utils.Debug;
import weblogic.utils.Hex;
import weblogic.utils.io.Chunk;
import weblogic.utils.io.ChunkedDataOutputStream;
import weblogic.utils.io.UnsyncByteArrayInputStream;
import weblogic.utils.io.UnsyncByteArrayOutputStream;

class OutboundRequestJRMP implements OutboundRequest {
  private static boolean DEBUG = Debug.getCategory("weblogic.JRMPdebugOutbound").isEnabled();
  
  private void p(String s) {
    System.out.println("<OutboundRequestJRMP: " + getRequestID() + ">: " + s);
  }

  /*
   * request IDs are taken from InboundRequestJRMP
   */
  private static int nextRequestID = 0;
  /**
   * Request IDs come from the same counter as inbound requests and are taken from
   * InboundRequestJRMP when this object is created.
   */
  private int requestID = InboundRequestJRMP.getNextRequestID();

  private RemoteReferenceWrapper rrw;
  private RuntimeMethodDescriptor md;
  private EndPointImpl endPoint;
  private MuxableSocketJRMP muxableSocket;
  private ChunkedDataOutputStream cout;
  private MuxableObjectOutputStream muxableObjectOutputStream;
  private ContextInfoList customCallInfo;
  private Object txContext;
  private int timeOut;



  
  public OutboundRequestJRMP(RemoteReference rr,
                             RuntimeMethodDescriptor md,
                             EndPointImpl endPoint,
                             MuxableSocketJRMP muxableSocket) 
    throws    IOException {
    
    // rr must be a RemoteReferenceWrapper whose stub's ref is a UnicastRef; otherwise one of the
    // casts throws ClassCastException.
    this.rrw = (RemoteReferenceWrapper)rr;
    this.md = md;
    this.endPoint = endPoint;
    this.muxableSocket = muxableSocket;


    cout = new ChunkedDataOutputStream();
    // invoke tag
    cout.write(80);
    this.muxableObjectOutputStream =
      new MuxableObjectOutputStream(cout, null, muxableSocket.getChannel());


    /*
     * marshal the remote ref and method
     */
    UnicastRef uRef = (UnicastRef)rrw.getRemoteStub().getRef();

    if (DEBUG) p("invoke on UnicastRef: " + uRef.remoteToString());
    if (DEBUG) p("uRef is a" + uRef);

    // The object ID is reached by a round trip: writeExternal serializes the UnicastRef into a
    // byte array, and BaseRemoteRef.readExternal reads those bytes back, which exposes the LiveRef
    // and its ObjID.
    UnsyncByteArrayOutputStream rawByteStream =
      new UnsyncByteArrayOutputStream();

    ObjectOutputStream oos = new ObjectOutputStream(rawByteStream);
    uRef.writeExternal(oos);
    oos.flush();

    byte[] buf = rawByteStream.toRawBytes();
    if (DEBUG) p("marshaled form: " + buf.length);
    if (DEBUG) p("... looks like:\n" + Hex.dump(buf));

    ObjectInputStream ois =
      new ObjectInputStream(new UnsyncByteArrayInputStream(buf));

    BaseRemoteRef ref = new BaseRemoteRef();
    try {
      ref.readExternal(ois);
    } catch (ClassNotFoundException cnf) {
      // A missing class is raised as an AssertionError with the cause attached, not as an
      // IOException.
      throw (Error)new AssertionError("Live ref class not found").initCause(cnf);
    }

    ref.getLiveRef().getObjID().write(muxableObjectOutputStream);

    /*
     * mux info
     */
    muxableObjectOutputStream.writeInt(-1);

    // The method is identified by a hash computed from its Method object and written after the
    // ObjID and the -1.
    muxableObjectOutputStream.writeLong(Utils.computeMethodHash(md.getMethod()));
  }

  public void marshalCustomCallData()
    throws IOException {

    if (customCallInfo != null) {
      customCallInfo.marshalCustomCallData(muxableObjectOutputStream);
    }
  }

  int getRequestID() {
    return requestID;
  }
  
  public void marshalArgs(Object[] args) throws MarshalException {
    try {


      if (customCallInfo != null) {
        customCallInfo.marshalCustomCallData(muxableObjectOutputStream);
      }

      getMsgOutput();


      /*
       * Parameters
       */
      Class[] parameterTypes = md.getParameterTypes();
      // args must be exactly as long as the parameter type list. A longer array runs past
      // parameterTypes, and a null array throws NullPointerException once there are parameters.
      if (parameterTypes.length == 0) return;
      md.getParameterTypeAbbrevs();
      
      for (int i=0; i<args.length; i++) {
        marshalValue(parameterTypes[i], args[i]);
      }
    }
    catch (IOException ioe) {
      // Any IOException is rethrown as a MarshalException that names the method signature.
      throw new MarshalException("failed to marshal " + md.getSignature(), ioe);
    }
  }

  void marshalValue(Class clazz, Object obj) throws IOException {

    // Primitive arguments arrive boxed and are written as raw data, not as objects. For example,
    // an int parameter holding Integer 7 writes the four bytes 0,0,0,7. The wrong wrapper type
    // throws ClassCastException, and null throws NullPointerException.
    if (clazz.isPrimitive()) {
      if (clazz == int.class) {
	muxableObjectOutputStream.writeInt(((Integer)obj).intValue());
      } else if (clazz == boolean.class) {
	muxableObjectOutputStream.writeBoolean(((Boolean)obj).booleanValue());
      } else if (clazz == byte.class) {
	muxableObjectOutputStream.writeByte(((Byte)obj).byteValue());
      } else if (clazz == char.class) {
	muxableObjectOutputStream.writeChar(((Character)obj).charValue());
      } else if (clazz == short.class) {
	muxableObjectOutputStream.writeShort(((Short)obj).shortValue());
      } else if (clazz == long.class) {
	muxableObjectOutputStream.writeLong(((Long)obj).longValue());
      } else if (clazz == float.class) {
	muxableObjectOutputStream.writeFloat(((Float)obj).floatValue());
      } else if (clazz == double.class) {
	muxableObjectOutputStream.writeDouble(((Double)obj).doubleValue());
      } else {
	// void.class is the only primitive that reaches this branch.
	throw new Error("Unrecognized primitive type: " + clazz);
      }
    } else {
      muxableObjectOutputStream.writeObject(obj);
    }
  }

  /*
   * Tell TransactionManager of the transaction status of a completed request.
   */
  void receivedTxResponse(Object propCtx) {
    TransactionInterceptor interceptor =
      TxHelper.getTransactionManager().getInterceptor();
    
    try {
      // A RemoteException from the interceptor is discarded, so a call still completes normally.
      interceptor.receiveResponse(propCtx);
    } catch (java.rmi.RemoteException re) {
      // ignore.
    }
  }

  public MsgOutput getMsgOutput()  throws RemoteException {
    return muxableObjectOutputStream;
  }
  
  public EndPoint getEndPoint() {
    return endPoint;
  }


  public void sendOneWay() throws RemoteException{

    if (txContext != null) {

      // Before throwing, the interceptor is told the call has completed, and nothing is written to
      // the socket.
      if (!md.isOnewayTransactionalRequest()) {
        // DO NOT MARSHAL CALL
        receivedTxResponse(txContext);
        String msg = "One-way calls are prohibited when a transaction is associated with the calling thread";
        throw new MarshalException(msg);
      }
    }

    send();
  }

  public InboundResponse sendReceive() throws Throwable {

    AugmentableChunkedInputStream rawIn =
      new AugmentableChunkedInputStream(Chunk.getChunk(), 0, muxableSocket);
    // timeOut is 0 unless setTimeOut was called first.
    rawIn.setTimeOut(timeOut);
    
    send();

    InboundResponse r = new InboundResponseJRMP(endPoint, md, rawIn);

    // The interceptor sees the response's transaction context before the response is returned to
    // the caller.
    receivedTxResponse(r.getTxContext());

    return r;
  }

  public void sendAsync(AsyncCallback c) throws RemoteException {

    send();
    
  }
  
  public void transferThreadLocalContext() throws IOException {
  }

  public void setTimeOut(int timeOut) {
    this.timeOut = timeOut;
  }

  public void setTxContext(Object ctx) throws RemoteException {
    this.txContext = ctx;
    if (customCallInfo != null) {
      // When customCallInfo is present, ctx must be a PropagationContext, or the cast fails.
      customCallInfo.setTransactionContextInfo((PropagationContext)ctx);
    }
  }

  public void setReplicaInfo(Object replicaInfo) throws IOException {
    if (customCallInfo != null) {
      customCallInfo.setReplicationContextInfo(replicaInfo);
    }
  }

  public void setActivationID(Object activationID) throws IOException {
    if (customCallInfo != null) {
      customCallInfo.setActivationContextInfo(activationID);
    }
  }
  public void setContext(int contextID, Object context) throws IOException {
    // Only context ID 4, the trace context, is kept, and its value must be a byte array. All other
    // IDs are dropped.
    switch (contextID) {

    // trace context
    case 4:
      if (customCallInfo != null) {
        customCallInfo.setTraceContextInfo((byte [])context);
      }
      break;

    default:
    }
  }


  public void setRuntimeMethodDescriptor(RuntimeMethodDescriptor md) throws IOException {
    // ignore this, since we know the md already.
  }

  /*
   * where all outbound requests come together
   */
  void send() throws MarshalException {

    try {
      // Flushing the object stream first moves its buffered block data into cout; without this,
      // the last primitive writes would be missing from the bytes sent.
      muxableObjectOutputStream.flush();
      OutputStream os = muxableSocket.getSocketOutputStream();
      if (os == null) throw new IOException("socket closed");
      
      // Locking the socket's output stream keeps this message contiguous with respect to other
      // writers that lock the same stream, such as OutboundResponseJRMP on this socket.
      synchronized (os) {
	cout.writeTo(os);

	os.flush();
      }

      if (DEBUG) p("... sent");
    } catch (IOException ioException) {
      if (DEBUG) { p("send throws..."); ioException.printStackTrace(); }
      // Any IOException, including a closed socket, is rethrown as a MarshalException.
      throw new MarshalException("Error marshaling request", ioException);
    }
  }

}
