/*
 * Sends heartbeat frames to the peer at the policy's sync interval and counts how many go
 * unanswered, toggling failover mode once that count passes the policy's sync threshold. The
 * thread registers itself with the replication synchronizer as a heartbeat listener at
 * construction. onHeartbeat clears the pending flag and the lost count, while the run loop sets
 * the flag again before each send, so a heartbeat still pending at the next tick counts as lost.
 * The lock guards the pending flag, the count and the send time, which the loop and the listener
 * callback share. While a sync is running no heartbeats are sent, and a sync still running ten
 * minutes after the last send is reset.
 */
package com.ralreza.server.failover.sockets;

import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverManagerException;
import com.ralreza.server.failover.FailoverPolicy;
import com.ralreza.server.failover.HeartbeatEvent;
import com.ralreza.server.failover.HeartbeatListener;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HeartbeatThread extends ManagedThread implements HeartbeatListener
{
  private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
  /**
   * How long a sync may run after the last heartbeat send before it is reset.
   */
  private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(10);

  private Socket socket;
  private boolean running;
  private final Object lock = new Object();
  private boolean heartbeatPending;
  private int lostHeartbeats;
  private Date lastSentTime;

  public HeartbeatThread(final Socket socket)
  {
	  setName("Client_Heartbeat");
	  
	  this.socket = socket;
	  final FailoverManager failoverManager = FailoverManager.getInstance();
	
	  this.running = true;
	  failoverManager.getSynchronizer().addListener(this);
	
	  setDaemon(true); 
  }

  @Override
  public void run()
  {
	boolean resynch = false;
	
  	final FailoverManager failoverManager = FailoverManager.getInstance();
  	final ReplicationSync synchronizer = failoverManager.getSynchronizer();
  	
	while (running)
	{
		if (synchronizer.isSynching())
		{
			// reset a sync that has been running too long since the last heartbeat
			if (lastSentTime != null)
			{
		    	final long diff = new Date().getTime() - lastSentTime.getTime();
			
				if (diff > timeoutMillis)
				{
					synchronizer.reset();
				}
			}
		}
		else
		{
		    try
		    {
		    	final int syncThreshold = failoverManager.getFailoverPolicy().getSyncThreshold();
			
		    	synchronized( lock )
		    	{
		    		if (heartbeatPending)
		    		{
		    			heartbeatPending = false;
		    			log.info("FV_NUMBER_OF_LOSTS_HEARTBEATS", Integer.toString(++lostHeartbeats));
		    			// With a threshold of 3, the fourth consecutive unanswered tick makes the
		    			// count 4, so the loop breaks and the thread toggles failover mode instead
		    			// of sending.
		    			resynch = (lostHeartbeats > syncThreshold);
			  		
		    			if (resynch)
		    			{
		    				// The break skips the send and the sleep, but the finally block below
		    				// still stamps the send time.
		    				break;
		    			}
		    		}
		    		// The heartbeat is marked pending before the write, so a write that throws
		    		// still counts as unanswered on the next tick.
		    		heartbeatPending = true;
		    		lastSentTime = new Date();
		    	}
		  	
			    // send the next heartbeat to the peer
			    synchronizer.writeFrame(FrameFactory.heartbeat(StringUtils.getUtf8Bytes("HEARTBEAT_RESPONSE")), socket.getOutputStream());
		    }
		    catch (Throwable e)
		    {
		    	if (running)
		    	{
		    		log.warning("FV_HEARTBEAT_FAILURE", e);
		    	}
		    }
		    finally
		    {
		    	synchronized(lock)
		    	{
		    		// The send time is stamped even when the write failed, so the sync timeout
		    		// counts from the latest attempt.
		    		lastSentTime = new Date();
		    	}
		    }
		}

		try
		{
			FailoverPolicy failoverPolicy = failoverManager.getFailoverPolicy();
			// The interval is read from the policy again on every tick, so a changed interval
			// takes effect without restarting the thread.
			sleep(TimeUnit.SECONDS.toMillis(failoverPolicy.getSyncInterval()));
		}
		catch (Throwable e)
		{
			log.warning("FV_HEARTBEAT_FAILURE", e);
		}
	}

	// The loop also ends here on a normal shutdown, where resynch stays false and nothing more
	// happens.
	if (resynch)
	{
		if (log.isFinerEnabled())
		{
			log.finer("Lost heart beats exceeds threshold");
		}
	  
		try
		{
			failoverManager.toggleFailoverMode();
		}
		catch ( FailoverManagerException e)
		{
			log.severe("FV_FAILOVER_FAILED", e);
		}
		catch (Exception e)
		{
			log.severe("FV_UNEXPECTED_ERROR", e);
		}
	}
  }

  @Override
  public void shutdown()
  {
	// The thread is removed from the synchronizer's listeners before the loop is told to stop and
	// the socket is closed.
	FailoverManager.getInstance().getSynchronizer().removeListener(this);
	running = false;

	try
	{
	  synchronized (lock)
	  {
        heartbeatPending = false;
        lostHeartbeats = 0;
	  }
	
	  if (socket != null && socket.isConnected())
	  {
	    if (log.isFinerEnabled())
	    {
	      log.finer("Closing down heartbeat socket");
	    }
	    
	    socket.close();
	  }
	}
	catch (IOException e)
	{
		log.warning("FV_SOCKET_CLOSE_ERROR", e);
    }
  }

  @Override
  public void onHeartbeat(HeartbeatEvent evt)
  {
	  if (log.isFinerEnabled())
	  {
		  log.finer("Clearing heartbeat sent");
		  
		  log.finer("Resetting lost heartbeat count");
	  }
	  
	  synchronized (lock)
	  {
	      heartbeatPending = false;
	      lostHeartbeats = 0;
	  }
  }
}
