/*
 * Accepts peer connections on port 1329 at an address the subclass chooses. Each accepted socket
 * gets its own started ServerConnectionThread, which is kept in a list so shutdown can stop it.
 * The server socket is created on the first pass and recreated if it is found closed. Any failure
 * while running, including a failed bind, stops the loop for good after logging and closing the
 * socket. shutdown clears the flag first, so the failure caused by closing the socket is not
 * logged.
 */
package com.ralreza.server.failover.sockets;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public abstract class ListenerThread extends ManagedThread
{
  private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
  private ServerSocket serverSocket;
  private boolean running;
  private final ArrayList<ServerConnectionThread> connections;

  protected ListenerThread(String name)
  {
    setName(name);
    setDaemon(true);
    connections = new ArrayList<>();
  }

  @Override
  public void run()
  {
    running = true;

    while (running)
    {
      try
      {
	if( this.serverSocket == null || this.serverSocket.isClosed() )
	{
	  serverSocket = createServerSocket();
	}

	Socket socket = this.serverSocket.accept();

	ServerConnectionThread newThread = new ServerConnectionThread(socket);
	newThread.start();
	connections.add(newThread);
      }
      catch (Throwable e)
      {
	if (running)
	{
	  running = false;
	  log.severe("FV_CREATE_SOCKET_FAILED", e);
	  try
	  {
	    if (this.serverSocket != null && !this.serverSocket.isClosed())
	    {
	      log.severe("FV_CREATE_SOCKET_FAILED", e);
	      this.serverSocket.close();
	    }
	  }
	  catch (IOException e1)
	  {
	  }
	}
      }
    }
  }

  private ServerSocket createServerSocket() throws IOException
  {
    if (log.isFinerEnabled())
    {
      log.finer("Creating server socket on 1329, " + bindAddress());
    }

    // A backlog of 0 lets the platform use its default queue length.
    return new ServerSocket(1329, 0, InetAddress.getByName(bindAddress()));
  }

  /**
   * Subclasses supply a host name or literal address, which is resolved with InetAddress.getByName
   * before binding.
   */
  abstract String bindAddress();

  @Override
  public void shutdown()
  {
    running = false;
    for (ServerConnectionThread threadie : this.connections)
    {
      // Only threads still running are told to stop; finished ones stay in the list and are
      // skipped.
      if (threadie.isAlive())
      {
	threadie.shutdown();
      }
    }

    try
    {
      if (log.isFinerEnabled())
      {
	log.finer("Closing down listener thread socket");
      }

      this.serverSocket.close();
    }
    catch (Exception e)
    {
    }
  }
}
