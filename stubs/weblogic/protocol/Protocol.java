package weblogic.protocol;

/**
 * Stand-in for the host's protocol descriptor: a name, its abbreviation, whether it is secure, and
 * the handler that serves it.
 */
public class Protocol {
  private final String name;
  private final String abbreviation;
  private final boolean secure;
  private final ProtocolHandler handler;

  Protocol(String name, String abbreviation, boolean secure, ProtocolHandler handler) {
    this.name = name;
    this.abbreviation = abbreviation;
    this.secure = secure;
    this.handler = handler;
  }

  public boolean isSecure() {
    return secure;
  }

  public ProtocolHandler getHandler() {
    return handler;
  }

  public String toString() {
    return name + " (" + abbreviation + ")";
  }
}
