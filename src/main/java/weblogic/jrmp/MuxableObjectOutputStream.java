/*
 * Serializes JRMP call and response data, sending every written object through the shared
 * JRMPReplacer and writing an annotation object for each class and proxy class descriptor. The
 * constructor fixes stream protocol version 2 and turns on replacement, so replaceObject runs for
 * each object before it is written. The custom call info and channel given at construction go to
 * the replacer on every call.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import weblogic.protocol.ServerChannel;
import weblogic.rmi.spi.MsgOutput;
import weblogic.utils.Debug;

class MuxableObjectOutputStream
  extends ObjectOutputStream
  implements MsgOutput
{

  private static boolean DEBUG = Debug.getCategory("weblogic.jrmp.marshal").isEnabled();
  private ContextInfoList customCallInfo;
  private ServerChannel channel;

  private static void p(String s) {
    System.out.println("<MuxableObjectOutputStream>: " + s);
  }


  /*
   * Create an ObjectOutputStream which annotates classes and replaces objects
   * through the JRMPReplacer for the given channel.
   */
  MuxableObjectOutputStream(final OutputStream out, 
                            ContextInfoList customCallInfo, 
                            ServerChannel channel) 
    throws    IOException {

    super(out);
    useProtocolVersion(ObjectOutputStream.PROTOCOL_VERSION_2);
    enableReplaceObject(true);
    this.customCallInfo = customCallInfo;
    this.channel = channel;
  }


  protected void annotateClass(Class cl) throws IOException {
    // The annotation is written as an object into this same stream, so it also passes through
    // replaceObject.
    writeObject(JRMPReplacer.getJRMPReplacer().getAnnotation(cl, channel));
  }

  protected Object replaceObject(Object o) throws IOException {
    if (DEBUG) p("replacing: " + (o==null?null:(o.getClass().getName() + " loaded by " + o.getClass().getClassLoader())));
    Object r = JRMPReplacer.getJRMPReplacer().replaceObject(o, customCallInfo, channel);
    if (DEBUG) p("... with: " + (r==null?null:(r.getClass().getName())));
    return r;
  }

  protected void annotateProxyClass(Class cl) throws IOException {
    annotateClass(cl);
  }

  /**
   * The declared type plays no part here; the result is the same as writeObject(obj).
   */
  public void writeObject(Object obj, Class type) throws IOException {
    writeObject(obj);
  }
}
