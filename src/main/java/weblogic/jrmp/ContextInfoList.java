/*
 * Holds up to four pieces of context, set one by one, for writing along with a call.
 */
package weblogic.jrmp;

import java.io.IOException;
import java.io.ObjectOutput;

import weblogic.transaction.internal.PropagationContext;

/**
 * Context that goes with a call or a return as custom call data.
 */
class ContextInfoList {
  private PropagationContext transactionContext;
  private Object replicationContext;
  private Object activationContext;
  private byte[] traceContext;

  void setTransactionContextInfo(PropagationContext ctx) {
    transactionContext = ctx;
  }

  void setReplicationContextInfo(Object info) {
    replicationContext = info;
  }

  void setActivationContextInfo(Object info) {
    activationContext = info;
  }

  void setTraceContextInfo(byte[] info) {
    traceContext = info;
  }

  /**
   * All four are always written, in this fixed order, with null for any that was not set, so the
   * reader must take four objects back in the same order.
   */
  void marshalCustomCallData(ObjectOutput out) throws IOException {
    out.writeObject(transactionContext);
    out.writeObject(replicationContext);
    out.writeObject(activationContext);
    out.writeObject(traceContext);
  }
}
