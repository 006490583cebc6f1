package com.briberia.adapter.vroom.util.snapshot;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Interface to request a database snapshot
 * 
 *
 */
public interface DatabaseSnapshotInterface {

    /**
    * Remotely accessible method to make a database snapshot
    * 
    * @param file
    * the file URL for the snapshot
    * @throws RemoteException
    * 
    */
    public void makeDatabaseSnapshot(URL file) throws RemoteException;
}
