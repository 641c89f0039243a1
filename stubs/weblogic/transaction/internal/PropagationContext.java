package weblogic.transaction.internal;

import java.io.Serializable;

/**
 * Stand-in for the host's transaction propagation context; it carries nothing here.
 */
public class PropagationContext implements Serializable {
}
