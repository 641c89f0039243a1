package weblogic.protocol;

/**
 * Stand-in for the host's protocol registry: it only makes the Protocol objects.
 */
public class ProtocolManager {
  public static Protocol createProtocol(byte id, String name, String abbreviation, boolean secure,
                                        ProtocolHandler handler) {
    return createProtocol(name, abbreviation, secure, handler);
  }

  public static Protocol createProtocol(String name, String abbreviation, boolean secure,
                                        ProtocolHandler handler) {
    return new Protocol(name, abbreviation, secure, handler);
  }
}
