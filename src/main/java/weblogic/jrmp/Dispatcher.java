/*
 * Lets a socket hand each chunk it reads to one consumer, and tell it when the connection has
 * ended.
 */
package weblogic.jrmp;

import weblogic.utils.io.Chunk;

/**
 * Receives what a MuxableSocketJRMP reads, and is told when its connection closes.
 */
interface Dispatcher {
  void dispatch(Chunk chunk, MuxableSocketJRMP socket);

  void cancel();
}
