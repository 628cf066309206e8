/*
 * Keeps this node connected to the master. It opens a socket to the policy's master address on
 * port 1329, starts a reader thread and a heartbeat thread on it, asks the synchronizer for a full
 * sync, and then waits on its own monitor until it is notified, which shutdown does. When a
 * connection cannot be made or the wait ends, everything is closed and the thread retries after
 * sleeping for the sync interval. Once the threshold of consecutive waits is used up, it toggles
 * failover mode and exits. The threshold and the interval are read once at construction.
 */
package com.ralreza.server.failover.sockets;

import com.ralreza.server.ManagerException;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

public class MasterConnectionThread extends ManagedThread
{
  private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
  private static Socket masterSocket;
  private boolean stopped;
  private ClientReaderThread clientReader;
  private HeartbeatThread heartbeat;
  private final int syncThreshold;
  private final int syncInterval;

  public MasterConnectionThread()
  {
    setName("Client_Thread");

    final FailoverManager failoverManager = FailoverManager.getInstance();
    syncThreshold = failoverManager.getFailoverPolicy().getSyncThreshold();
    syncInterval = failoverManager.getFailoverPolicy().getSyncInterval();

    setDaemon(true);
  }

  @Override
  public void run()
  {
    int currentWaitCount = 0;
    final FailoverManager failoverManager = FailoverManager.getInstance();

    while (!stopped)
    {
      boolean success = connectToMaster();

      if (success)
      {
	try
	{
	  currentWaitCount = 0;
	  clientReader = new ClientReaderThread(masterSocket);
	  clientReader.start();
	  failoverManager.getSynchronizer().requestFullSync(masterSocket.getOutputStream());
	  heartbeat = new HeartbeatThread(masterSocket);
	  heartbeat.start();
	  // stopped is checked under the same monitor shutdown uses, so a shutdown that came first is
	  // seen here and wait is never entered after its notify.
	  synchronized (this)
	  {
	    if (!stopped)
	    {
	      wait();
	    }
	  }
	}
	catch (InterruptedException e)
	{
	  log.warning("FV_THREAD_INTERRUPTED", e);
	}
	catch (Throwable e)
	{
	  log.warning("FV_HANDSHAKE_ERROR", e);
	}
	finally
	{
	  // This runs on every exit from the connected phase, so the reader, the heartbeat thread and
	  // the socket never outlive one connection attempt.
	  closeConnections();
	}
      }

      if (!stopped)
      {
	// The count is reset after each successful connection, so only consecutive failures count.
	// With a threshold of 3, three failures each sleep and raise the count to 3, and the fourth
	// failure toggles failover mode.
	if (currentWaitCount < syncThreshold)
	{
	  currentWaitCount++;
	  log.info("FV_WAIT_BEFORE_RECONNECT", Integer.toString(syncInterval));
	  
	  try
	  {
	    Thread.sleep(TimeUnit.SECONDS.toMillis(syncInterval));
	  }
	  catch (InterruptedException e)
	  {}
	}
	else
	{
	  log.info("FV_RECONNECT_FAILED", Integer.toString(currentWaitCount));
	  
	  try
	  {                
	    failoverManager.toggleFailoverMode();
	  }
	  catch (ManagerException e)
	  {
	    log.warning("FV_FAILOVER_FAILED", e);
	  }
	  break;
	}
      }
    }
  }

  @Override
  public void shutdown()
  {
    synchronized (this)
    {
      stopped = true;
      // Closing under the monitor before notify means the helpers are already shut down when run
      // wakes, even if run is connecting or sleeping at that moment.
      closeConnections();
      notify();
    }
  }

  private void closeConnections()
  {
    if (clientReader != null)
    {
      clientReader.shutdown();
    }

    if (heartbeat != null)
    {
      heartbeat.shutdown();
    }

    try
    {
      if (masterSocket != null && masterSocket.isConnected())
      {
	if (log.isFinerEnabled())
	{
	  log.finer("Closing down client thread socket");
	}

	masterSocket.close();
      }
    }
    catch (IOException e)
    {
      log.warning("FV_SOCKET_CLOSE_ERROR", e);
    }
  }

  private boolean connectToMaster()
  {
    boolean connectionSuccess = false;

    try
    {
      masterSocket = new Socket(FailoverPolicy.MASTER_IP, 1329);
      connectionSuccess = true;
      if (log.isFinerEnabled())
      {
	log.finer("Connection to Master has been established.");
      }
    }
    catch (SocketException e)
    {
      log.warning("FV_UNABLE_TO_CONNECT", e);
    }
    catch (IOException e)
    {
      log.warning("FV_SOCKET_TIMEOUT_ERROR", e);
    }

    return connectionSuccess;
  }
}
