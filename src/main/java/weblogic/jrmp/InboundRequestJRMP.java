/*
 * The constructor reads the call header and looks up the target at once. getMethod resolves the
 * method only when it is called, by hashing every method of the target's remote interfaces and
 * comparing each hash with the one read.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.io.ObjectInput;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.ObjID;

import weblogic.rmi.spi.InboundRequest;

/**
 * One call that came in: the header names the exported object and the method, by its hash.
 */
class InboundRequestJRMP implements InboundRequest {
  private static int nextRequestID = 0;
  private int requestID = getNextRequestID();

  private ObjID id;
  private long methodHash;
  private Object target;

  /**
   * The class-wide lock gives concurrent requests distinct ids; past Integer.MAX_VALUE the count
   * wraps to negative values.
   */
  static synchronized int getNextRequestID() {
    return nextRequestID++;
  }

  InboundRequestJRMP(ObjectInput in) throws IOException {
    id = ObjID.read(in);
    // op is -1 for calls by method hash, and the hash alone is used
    in.readInt();
    methodHash = in.readLong();
    // Null when nothing is exported under id; the NoSuchObjectException comes only from getMethod.
    target = JRMPReplacer.getJRMPReplacer().getExportedObject(id);
  }

  int getRequestID() {
    return requestID;
  }

  public Object getTxContext() {
    return null;
  }

  Object getTarget() {
    return target;
  }

  Method getMethod() throws RemoteException {
    if (target == null) throw new NoSuchObjectException("no object exported as " + id);
    // The first match in getRemoteInterfaces order wins. For example, Registry.list's hash sent to
    // an exported Echo matches nothing and ends in an UnmarshalException.
    for (Class<?> i : JRMPReplacer.getRemoteInterfaces(target.getClass())) {
      for (Method m : i.getMethods()) {
        if (Utils.computeMethodHash(m) == methodHash) return m;
      }
    }
    throw new UnmarshalException("unrecognized method hash " + methodHash);
  }
}
