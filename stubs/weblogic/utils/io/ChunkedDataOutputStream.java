package weblogic.utils.io;

import java.io.ByteArrayOutputStream;

import weblogic.utils.Hex;

/**
 * Stand-in for the host's chunked output buffer: bytes are kept in memory until writeTo.
 */
public class ChunkedDataOutputStream extends ByteArrayOutputStream {
  public void writeByte(int b) {
    write(b);
  }

  public String dumpBuf() {
    return Hex.dump(toByteArray());
  }
}
