package com.ralreza.server.logging.syslog;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.PlainSocketFactory;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * Implementation of {@link SyslogTransport} that sends messages over TCP.
 * <p>
 * This implementation uses BlockingQueue to allow {@link TcpSyslogConnection#send(byte[])} to return immediately.
 * Messages are put into the queue (and dropped when it is full) and a single daemon thread writes them on the wire,
 * retrying a failed message after a fixed back off period.
 */
public class TcpSyslogConnection implements SyslogTransport
{
  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
  private BlockingQueue<byte[]> messageQueue;
  private TcpSender sender;

  private static final int QUEUE_CAPACITY = 1000;

  /**
   * Instantiates a new TcpSyslogConnection.
   *
   * @param policy of the associated Syslog
   * @throws SyslogException if the policy could not create a valid TcpSyslogConnection
   */
  public TcpSyslogConnection(SyslogPolicy policy) throws SyslogException
  {
    String host = policy.getHostName();
    try
    {
      int port = Integer.parseInt(policy.getPort());
      InetAddress address = InetAddress.getByName(host);
      // At most 1000 messages wait here; later ones are dropped until the sender catches up.
      messageQueue = new ArrayBlockingQueue<byte[]>(QUEUE_CAPACITY);
      SocketFactory sf;
      if (policy.isSslEnabled())
      {
        // With SSL the factory comes from the policy's SSL initiation settings; otherwise plain
        // sockets are used.
        sf = SslUtils.getClientSocketFactory(policy.getSslInitiationPolicy());
      }
      else
      {
        sf = new PlainSocketFactory();
      }
      String logName = policy.getDisplayName();
      sender = new TcpSender(messageQueue, address, port, sf, logName);
      // The sender starts here, so it is waiting on the queue before the first send.
      sender.start();
    }
    catch (NumberFormatException e)
    {
      String msg = e.getMessage();
      // A non-numeric port is reported as a SyslogException; no range check is made here.
      throw new SyslogException(msg);
    }
    catch (UnknownHostException e)
    {
      throw new SyslogException(
          ResourceBundleWrapper.LOGGING.getString("SYSL_HANDLER_OPEN_FAILED_UNKNOWN_HOST", host), e);
    }
  }

  /**
   * Queues the message for sending.
   */
  @Override
  public final void send(byte[] msg) throws IOException
  {
    // offer never blocks. When the queue is full it returns false and the message is dropped
    // without an error.
    messageQueue.offer(msg);
  }

  /**
   * Stops the sender thread and discards queued messages.
   */
  @Override
  public void close()
  {
    // Messages still queued at shutdown are discarded, not written.
    sender.shutdown();
    messageQueue.clear();
  }

  /**
   * Daemon thread that attempts to write message on the queue. When an error is encountered it will back off
   * TcpSender.BACKOFF_SECONDS and attempt to resend the message.
   */
  private static final class TcpSender extends Thread
  {
    /**
     * Wait 30 seconds after every failed write or connect before retrying.
     */
    private static final long BACKOFF_SECONDS = TimeUnit.SECONDS.convert(30, TimeUnit.SECONDS);
    private final BlockingQueue<byte[]> queue;
    private final SocketFactory socketFactory;
    private boolean running;
    private Socket socket;
    private final InetAddress address;
    private final int port;
    private final String displayName;

    /**
     * Instantiates a new TcpSender thread
     * @param messageQueue to poll for messages to send.
     * @param address address to connect to
     * @param port to connect to
     * @param sf
     * @param displayName
     */
    public TcpSender(BlockingQueue<byte[]> messageQueue, InetAddress address, int port, SocketFactory sf,
                      String displayName)
    {
      super("TcpSender");
      // Daemon, so this thread does not keep the JVM alive.
      this.setDaemon(true);
      this.queue = messageQueue;
      this.address = address;
      this.port = port;
      this.socketFactory = sf;
      this.displayName = displayName;
      this.running = true;
    }

    /**
     * Overrides Thread.run() to send the message.
     */
    @Override
    public void run()
    {
      // A message stays held until written, so after a failure the same message is retried before
      // any newer one is taken.
      byte[] msg = null;
      do
      {
        try
        {
          if (null == msg)
          {
            msg = queue.take();
          }
          connect().getOutputStream().write(msg);
          msg = null;
        }
        catch (InterruptedException e)
        {
          // shutdown ended the wait on the queue; the loop ends as running is now false
        }
        catch (Throwable e)
        {
          // close destination and report error
          closeSocket();
          logger.warning("SYSL_HANDLER_TCP_ERROR", displayName, e);
          backoff();
        }
      } while (running);
    }

    /**
     * Puts the TcpSender to sleep for the amount of time defined by BACKOFF_SECONDS.
     */
    public void backoff()
    {
      try
      {
        Thread.sleep(TimeUnit.SECONDS.toMillis(BACKOFF_SECONDS));
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }

    /**
     * Stops the running thread, waking it from its wait on the queue, and closes the open socket.
     */
    public void shutdown()
    {
      this.running = false;
      interrupt();
      closeSocket();
    }

    /*
    * Closes and nulls out the active socket (if any).
    */
    private void closeSocket()
    {
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException ignore)
        {
          // ignore
        }
      }
      socket = null;
    }

    /*
    * Returns the active socket or makes a new connection and returns the resulting socket.
    */
    private Socket connect() throws IOException
    {
      // closeSocket nulls the field, so after any failure this branch always opens a fresh
      // connection.
      if ((socket == null) || !socket.isBound() || !socket.isConnected())
      {
        this.socket = socketFactory.createSocket(this.address, this.port);
      }
      return socket;
    }
  }
}
