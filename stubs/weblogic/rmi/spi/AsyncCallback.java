package weblogic.rmi.spi;

/**
 * Stand-in for the host's callback type for asynchronous calls.
 */
public interface AsyncCallback {
}
