package host;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The sample remote interface that the start binds as "echo".
 */
public interface Echo extends Remote {
  String echo(String text, int times) throws RemoteException;
}
