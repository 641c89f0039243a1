/*
 * Computes the 64-bit method hash that InboundRequestJRMP matches incoming calls against.
 */
package weblogic.jrmp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Utils {

  /**
   * The JRMP method hash: the first 8 bytes, lowest first, of the SHA-1 digest of the method's
   * name and descriptor as writeUTF writes them.
   */
  static long computeMethodHash(Method m) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // For example, Registry.list gives list()[Ljava/lang/String;, which writeUTF prefixes with
      // its two-byte length.
      new DataOutputStream(bytes).writeUTF(m.getName() + MethodType.methodType(
        m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString());
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes.toByteArray());
      long hash = 0;
      for (int i = 0; i < 8; i++) {
        // digest[i] fills bits 8i to 8i+7. The mask stops a negative byte from sign-extending over
        // the higher bits.
        hash |= (long) (digest[i] & 0xff) << (i * 8);
      }
      return hash;
    } catch (IOException | NoSuchAlgorithmException e) {
      // Unreachable in practice: a byte array stream does not throw, and every Java platform must
      // provide SHA-1.
      throw new AssertionError(e);
    }
  }
}
