/*
 * The constructor reads the fixed part of the return right away, so a missing or wrong tag fails
 * the call before any value is asked for. unmarshalReturn then reads the value or the throwable
 * with the same object stream.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.UnmarshalException;
import java.rmi.server.UID;

import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.InboundResponse;

/**
 * The return of an outbound call: the return tag, a state byte (1 normal, 2 exception) and a UID,
 * then the value or the throwable. The connection is closed once it is read.
 */
class InboundResponseJRMP implements InboundResponse {
  private final RuntimeMethodDescriptor md;
  private final AugmentableChunkedInputStream in;
  private final ObjectInputStream ois;
  private final byte state;

  InboundResponseJRMP(EndPointImpl endPoint, RuntimeMethodDescriptor md,
                      AugmentableChunkedInputStream in) throws IOException {
    this.md = md;
    this.in = in;
    int tag = in.read();
    // Any other byte fails the call with an UnmarshalException, which is an IOException. This
    // includes -1, when the connection closed before replying.
    if (tag != 81) {
      in.close();
      throw new UnmarshalException("no return from " + endPoint + ", got " + tag);
    }
    ois = new ObjectInputStream(in);
    state = ois.readByte();
    UID.read(ois);
  }

  public Object getTxContext() {
    return null;
  }

  public Object unmarshalReturn() throws Throwable {
    try {
      // Any state other than 2 is read as a normal return. A sent throwable is rethrown as it
      // came, for example a registry's NotBoundException.
      if (state == 2) throw (Throwable) ois.readObject();
      Class<?> type = md.getMethod().getReturnType();
      return type == void.class ? null : BaseRemoteRef.unmarshalValue(type, ois);
    } finally {
      // Closes on both paths, so each connection carries one call and its return.
      in.close();
    }
  }
}
