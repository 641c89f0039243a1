package weblogic.rmi.spi;

/**
 * Stand-in for the host's outbound response type: the return of an inbound call.
 */
public interface OutboundResponse {
}
