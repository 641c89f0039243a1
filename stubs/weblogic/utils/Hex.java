package weblogic.utils;

/**
 * Stand-in for the host's hex dump: two hex digits a byte, sixteen bytes a line.
 */
public class Hex {
  public static String dump(byte[] b) {
    return dump(b, 0, b.length);
  }

  public static String dump(byte[] b, int off, int len) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < len; i++) {
      s.append(String.format("%02x", b[off + i])).append(i % 16 == 15 ? '\n' : ' ');
    }
    return s.toString();
  }
}
