package weblogic.rmi.extensions.server;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's method descriptor: a remote method, and whether it may be called one-way
 * inside a transaction.
 */
public class RuntimeMethodDescriptor {
  private final Method method;
  private final boolean onewayTransactionalRequest;

  public RuntimeMethodDescriptor(Method method, boolean onewayTransactionalRequest) {
    this.method = method;
    this.onewayTransactionalRequest = onewayTransactionalRequest;
  }

  public Method getMethod() {
    return method;
  }

  public Class[] getParameterTypes() {
    return method.getParameterTypes();
  }

  /**
   * One descriptor letter a parameter, as in "ILL".
   */
  public String getParameterTypeAbbrevs() {
    return Arrays.stream(method.getParameterTypes())
      .map(t -> t.descriptorString().substring(0, 1)).collect(Collectors.joining());
  }

  public String getSignature() {
    return method.getName() + Arrays.stream(method.getParameterTypes())
      .map(Class::getName).collect(Collectors.joining(", ", "(", ")"));
  }

  public boolean isOnewayTransactionalRequest() {
    return onewayTransactionalRequest;
  }
}
