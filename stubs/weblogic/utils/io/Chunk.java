package weblogic.utils.io;

/**
 * Stand-in for the host's buffer chunk: a byte buffer filled up to end, and the next chunk of a
 * chain.
 */
public class Chunk {
  public byte[] buf = new byte[4096];
  public int end;
  public Chunk next;

  public static Chunk getChunk() {
    return new Chunk();
  }
}
