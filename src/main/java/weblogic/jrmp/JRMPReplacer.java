/*
 * Keeps two maps under this object's lock: ids gives each server object one ObjID, and exported
 * lets InboundRequestJRMP find the object again from that id. replaceObject fills both maps and
 * builds the outgoing stub, a dynamic proxy over a UnicastRef or a UnicastRef2 that points at the
 * channel's public address. getAnnotation asks RMIClassLoader and never uses its channel.
 */
package weblogic.jrmp;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.server.ObjID;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.rmi.ssl.SslRMIClientSocketFactory;

import sun.rmi.server.UnicastRef;
import sun.rmi.server.UnicastRef2;
import sun.rmi.transport.LiveRef;
import sun.rmi.transport.tcp.TCPEndpoint;

import weblogic.protocol.ServerChannel;
import weblogic.utils.Debug;

/**
 * Annotates classes and replaces server objects by standard stubs on the way out, and keeps the
 * objects so exported by their ObjID.
 */
class JRMPReplacer {
  private static boolean DEBUG = Debug.getCategory("weblogic.jrmp.marshal").isEnabled();

  private static final JRMPReplacer theOne = new JRMPReplacer();

  /**
   * Keyed by identity, so two distinct objects that are equal still get their own ObjIDs.
   */
  private final Map<Object, ObjID> ids = new IdentityHashMap<>();
  private final Map<ObjID, Object> exported = new HashMap<>();

  private static void p(String s) {
    System.out.println("<JRMPReplacer>: " + s);
  }

  static JRMPReplacer getJRMPReplacer() {
    return theOne;
  }

  Object getAnnotation(Class cl, ServerChannel channel) {
    return RMIClassLoader.getClassAnnotation(cl);
  }

  /**
   * A server object is exported, once, and goes as a proxy over a ref to that ObjID at the
   * channel's public address and port, with TLS on a secure channel. Anything else passes.
   */
  Object replaceObject(Object o, ContextInfoList customCallInfo, ServerChannel channel) {
    // Stubs, RemoteObjects and proxies pass through as they are, so a stub that comes back through
    // here is not wrapped a second time.
    if (!(o instanceof Remote) || o instanceof RemoteObject || Proxy.isProxyClass(o.getClass()))
      return o;

    ObjID id;
    synchronized (this) {
      // A second export of the same object reuses its ObjID.
      id = ids.computeIfAbsent(o, k -> new ObjID());
      exported.put(id, o);
    }
    if (DEBUG) p("exported " + o + " as " + id);

    boolean secure = channel.getProtocol().isSecure();
    LiveRef ref = new LiveRef(id, new TCPEndpoint(channel.getPublicAddress(),
      channel.getPublicPort(), secure ? new SslRMIClientSocketFactory() : null, null), false);
    return Proxy.newProxyInstance(o.getClass().getClassLoader(),
      getRemoteInterfaces(o.getClass()).toArray(new Class[0]),
      new RemoteObjectInvocationHandler(secure ? new UnicastRef2(ref) : new UnicastRef(ref)));
  }

  synchronized Object getExportedObject(ObjID id) {
    return exported.get(id);
  }

  /**
   * Climbs the superclasses but not the superinterfaces, and keeps only the Remote interfaces that
   * each class names directly, in first-seen order and without repeats. For example, the Echo
   * lambda gives just Echo.
   */
  static Set<Class<?>> getRemoteInterfaces(Class<?> c) {
    Set<Class<?>> interfaces = new LinkedHashSet<>();
    for (; c != null; c = c.getSuperclass()) {
      for (Class<?> i : c.getInterfaces()) {
        if (Remote.class.isAssignableFrom(i)) interfaces.add(i);
      }
    }
    return interfaces;
  }
}
