package weblogic.utils.io;

import java.io.ByteArrayInputStream;

/**
 * Stand-in for the host's unsynchronized byte array input stream.
 */
public class UnsyncByteArrayInputStream extends ByteArrayInputStream {
  public UnsyncByteArrayInputStream(byte[] buf) {
    super(buf);
  }
}
