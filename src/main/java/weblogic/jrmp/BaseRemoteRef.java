/*
 * Exposes UnicastRef's protected static value codecs to this package. The type passed in picks the
 * encoding, so the writer and the reader must pass the same declared type for each value.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import sun.rmi.server.UnicastRef;

/**
 * UnicastRef that this package reads refs into, and whose value format (primitives raw, objects
 * by writeObject) it reads and writes calls in.
 */
class BaseRemoteRef extends UnicastRef {

  protected static void marshalValue(Class<?> type, Object value, ObjectOutput out)
    throws IOException {
    UnicastRef.marshalValue(type, value, out);
  }

  protected static Object unmarshalValue(Class<?> type, ObjectInput in)
    throws IOException, ClassNotFoundException {
    return UnicastRef.unmarshalValue(type, in);
  }
}
