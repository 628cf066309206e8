/*
 * Relays traffic arriving from the master on this node's connection to it. A daemon thread reads
 * fixed-size frames from the socket and hands each complete frame to the shared replication
 * synchronizer, along with the same socket's output stream for any reply. The loop ends on the
 * first read failure, end of stream or unexpected error. shutdown clears the running flag and
 * closes the socket, which unblocks a pending read and keeps the resulting exception from being
 * logged.
 */
package com.ralreza.server.failover.sockets;

import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class ClientReaderThread extends ManagedThread
{
  private boolean running;

  private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

  private final Socket socket;

  public ClientReaderThread(final Socket socket)
  {
	  setName("Client Reader Thread");
	  
	  this.socket = socket;

	  setDaemon(true);
  }

  @Override
  public void run()
  {
	
	  running = true;
	
	  ReplicationSync synch = FailoverManager.getInstance().getSynchronizer();
	  
	  while(running)
	  {
		  try
		  {
			  // A fresh buffer is made for each frame, so a partly filled one is never reused.
			  byte[] b = new byte[Frame.FRAME_LENGTH];
			  int i = 0;
			  int n = 0;
			  InputStream is = socket.getInputStream();
			  // read until a full frame has arrived; the master hanging up ends the link
			  while(i != Frame.FRAME_LENGTH && (n = is.read(b,i,b.length-i)) != -1) i += n;
			  // n is -1 only when the stream ended before the frame was full; the partial frame is
			  // dropped and the EOF leaves the loop through the IOException handler.
			  if (n == -1) throw new EOFException();
			  synch.sendBytes(b, socket.getOutputStream());
		  }
		  catch(IOException e)
		  {
			  // After shutdown closes the socket, the read fails; this flag check keeps that
			  // expected failure out of the log.
			  if (running)
			  {
		          log.warning("FV_SOCKET_READ_ERROR", e);
			  }
			  break;
		  }
		  catch(Throwable e)
		  {
			  log.warning("FV_UNEXPECTED_ERROR", e);
			  break;
		  }
	  }
  }

  @Override
  public void shutdown()
  {
	  running = false;

	  try
	  {
		  if (socket != null && socket.isConnected())
		  {
			  if (log.isFinerEnabled())
			  {
				  log.finer("Closing down client reader thread socket");
			  }
			  socket.close();
			  
		  }
	  }
	  catch (IOException e)
	  {
		  log.warning("FV_SOCKET_CLOSE_ERROR", e);
	  }
  }
}
