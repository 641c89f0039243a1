package weblogic.transaction;

import java.rmi.RemoteException;

/**
 * Stand-in for the host's transaction interceptor, with no transaction service behind it: a
 * response's context is handed back as it is, and a received one is dropped.
 */
public class TransactionInterceptor {
  public Object sendResponse(Object propagationContext) {
    return propagationContext;
  }

  public void receiveResponse(Object propagationContext) throws RemoteException {
  }
}
