/*
 * One map from each accepted socket to its endpoint. The lock makes find-or-create atomic, and
 * because EndPointImpl's constructor starts a serving thread, a socket never gets two.
 */
package weblogic.jrmp;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the EndPointImpl of each accepted connection.
 */
class EndPointManager {
  private static final EndPointManager theOne = new EndPointManager();

  private final Map<MuxableSocketJRMP, EndPointImpl> endPoints = new HashMap<>();

  static EndPointManager getEndPointManager() {
    return theOne;
  }

  synchronized EndPointImpl findOrCreateEndPointImpl(MuxableSocketJRMP socket) {
    return endPoints.computeIfAbsent(socket, EndPointImpl::new);
  }

  /**
   * Removes only the map entry; it does not close the socket.
   */
  synchronized void cleanup(MuxableSocketJRMP socket) {
    endPoints.remove(socket);
  }
}
