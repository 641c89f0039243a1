package weblogic.rmi.spi;

/**
 * Stand-in for the host's inbound response type: the return of an outbound call.
 */
public interface InboundResponse {
  Object getTxContext();

  Object unmarshalReturn() throws Throwable;
}
