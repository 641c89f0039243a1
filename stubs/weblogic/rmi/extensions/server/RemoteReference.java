package weblogic.rmi.extensions.server;

/**
 * Stand-in for the host's remote reference type.
 */
public interface RemoteReference {
}
