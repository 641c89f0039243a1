package weblogic.rmi.spi;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Stand-in for the host's message output type: an ObjectOutput that may use a value's declared
 * type.
 */
public interface MsgOutput extends ObjectOutput {
  void writeObject(Object obj, Class type) throws IOException;
}
