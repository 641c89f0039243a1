package weblogic.transaction;

/**
 * Stand-in for the host's transaction helper. There is no transaction service here: the manager
 * only hands out a TransactionInterceptor.
 */
public class TxHelper {
  private static final TransactionManager manager = new TransactionManager();

  public static TransactionManager getTransactionManager() {
    return manager;
  }

  public static class TransactionManager {
    private final TransactionInterceptor interceptor = new TransactionInterceptor();

    public TransactionInterceptor getInterceptor() {
      return interceptor;
    }
  }
}
