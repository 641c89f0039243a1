package weblogic.utils.io;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the host's unsynchronized byte array output stream; toRawBytes hands out its
 * buffer without a copy.
 */
public class UnsyncByteArrayOutputStream extends ByteArrayOutputStream {
  public byte[] toRawBytes() {
    return buf;
  }
}
