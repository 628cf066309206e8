/*
 * Serves one accepted peer connection. It reads fixed-size frames from the socket and hands each
 * complete frame to the shared replication synchronizer, along with the socket's output stream for
 * replies. The first read error, end of stream or unexpected error stops the loop, and the thread
 * then closes its own socket. shutdown sets the stop flag and closes the socket, which makes a
 * blocked read fail and be treated as a quiet stop.
 */
package com.ralreza.server.failover.sockets;

import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class ServerConnectionThread extends ManagedThread
{
  private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

  private Socket socket;
  private boolean stopped;

  public ServerConnectionThread(final Socket socket)
  {
	  setName("Server_Thread");
	  setDaemon(true);
	  
	  this.socket = socket;
	  this.stopped = false;
  }

  @Override
  public void run()
  {
	  ReplicationSync synch = FailoverManager.getInstance().getSynchronizer();
	  
	  while( stopped == false)
	  {
		  try
		  {
			  int i = 0;
			  int n = 0;
			  InputStream is = socket.getInputStream();
			  byte b[] = new byte[Frame.FRAME_LENGTH];
			  // read until a full frame has arrived; the peer hanging up ends the link
			  while(i != Frame.FRAME_LENGTH && (n = is.read(b, i, b.length-i)) != -1) i += n;
			  // A short frame at end of stream is dropped and ends the connection through the
			  // IOException handler.
			  if (n == -1) throw new EOFException();
	
			  synch.sendBytes(b, socket.getOutputStream());
		  }
		  catch (IOException e)
		  {
			  // If shutdown has already set the flag, the failure comes from the closed socket and
			  // is not logged.
			  if( stopped == false )
			  {
				  log.severe("FV_INPUT_PROCESSING_FAILED", e);
				  stopped = true;
			  }
		  }
		  catch (Throwable t)
		  {
			  if( stopped == false )
			  {
				  log.severe("FV_UNEXPECTED_ERROR",t);
				  stopped = true;
			  }
		  }
	  }
	  
	  try
	  {
		  // The socket is closed here as well as in shutdown, so a connection that fails on its
		  // own still releases the socket.
		  if (socket != null && socket.isConnected())
		  {
			  socket.close();
		  }
	  }
	  catch ( IOException e )
	  {
		  log.warning("FV_SOCKET_CLOSE_ERROR", e);
	  }
  }

  @Override
  public void shutdown()
  {
	  stopped = true;
	  
	  try 
	  {
		if (log.isFinerEnabled())
		{
			log.finer("Closing down worker thread socket");
		}
		
		if ( socket != null && socket.isConnected() )
		{
			socket.close();
		}
	  }
	  catch (IOException e)
	  {
		log.warning("FV_SOCKET_CLOSE_ERROR", e);
	  }
  }
}
