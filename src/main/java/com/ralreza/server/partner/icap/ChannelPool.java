/*
 * Pools idle Netty client channels to an ICAP server so that connections can be reused between
 * requests. acquire hands out the most recently released live channel, or opens a new one through
 * a lazily built blocking-IO bootstrap. release puts a channel back at the head of the idle list.
 * A daemon cleaner thread walks from the tail and closes channels that have sat idle ten seconds
 * or more. The idle list is both the lock and the wait/notify monitor shared by these paths and by
 * shutdown, after which released channels are closed instead of kept.
 */
package com.ralreza.server.partner.icap;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;

public class ChannelPool {
   protected static final TypedLogger LOGGER;
   /**
    * Ten seconds, used here as the connect timeout; the cleaner keeps its own equal idle limit.
    */
   private static final long IDLE_TIMEOUT_MILLIS;
   /**
    * Newest at the head and oldest at the tail, since release adds at the head and acquire also
    * takes from the head.
    */
   private final LinkedList<PooledChannel> idleChannels;
   private final ChannelCleaner cleaner;
   private ClientBootstrap bootstrap;
   /**
    * Set by shutdown under the idleChannels lock; release reads it under the same lock, so no
    * channel is pooled after the list was emptied.
    */
   private boolean closed;

   static {
      LOGGER = LoggingManager.getInstance().getSystemLogger();
      IDLE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10L);
   }

   public ChannelPool() {
      this.idleChannels = new LinkedList<>();
      this.cleaner = new ChannelCleaner();
      this.cleaner.start();
   }

   public void shutdown() {
      // running is cleared before the notify below wakes a cleaner waiting on an empty list. The
      // woken thread sees the cleared flag after its next sleep and leaves its loop.
      this.cleaner.stopCleaner();
      LinkedList<PooledChannel> copyOfChannels;
      ClientBootstrap localBootstrap;
      synchronized(this.idleChannels) {
         this.closed = true;
         // The channels are copied so they can be closed after the lock is released, and closing
         // does not hold up acquire, release or the cleaner.
         copyOfChannels = new LinkedList<>(this.idleChannels);
         localBootstrap = this.bootstrap;
         this.bootstrap = null;
         this.idleChannels.clear();
         this.idleChannels.notify();
      }

      for (PooledChannel pooledChannel : copyOfChannels) {
         pooledChannel.getChannel().close();
      }

      if (localBootstrap != null) {
         // Frees the thread pool behind the channel factory; with the field cleared, a later
         // connect would build a new bootstrap.
         localBootstrap.releaseExternalResources();
      }

   }

   private ClientBootstrap createBootstrap() {
      // Built on the first connect and reused after that; its pipeline factory supplies the last
      // handler, which callers cast to IcapResponseHandler.
      if (this.bootstrap == null) {
         this.bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newCachedThreadPool()));
         this.bootstrap.setPipelineFactory(new IcapPipelineFactory());
         this.bootstrap.setOption("keepAlive", true);
         this.bootstrap.setOption("connectTimeoutMillis", IDLE_TIMEOUT_MILLIS);
      }

      return this.bootstrap;
   }

   public Channel acquire(IcapPolicy policy) throws ProcessException {
      PooledChannel idleChannel = null;
      synchronized(this.idleChannels) {
         // Dead channels are taken off the list without being closed and the search goes on. With
         // a disconnected channel at the head and a live one behind it, the first is dropped and
         // the second returned.
         while(!this.idleChannels.isEmpty()) {
            idleChannel = this.idleChannels.remove();
            if (idleChannel.getChannel().isConnected()) {
               break;
            }

            idleChannel = null;
         }
      }

      // A new connection is opened outside the lock, so a slow connect does not block other
      // threads using the pool.
      return idleChannel == null ? this.connect(policy) : idleChannel.getChannel();
   }

   public Channel connect(IcapPolicy policy) throws ProcessException {
      String host = policy.getHost();
      int port = policy.getPort();
      InetSocketAddress address = new InetSocketAddress(host, port);
      ClientBootstrap localBootstrap = this.createBootstrap();
      ChannelFuture future = localBootstrap.connect(address);
      // Blocks until the connect succeeds, fails or times out, and cannot be interrupted.
      future.awaitUninterruptibly();
      Channel channel = future.getChannel();
      if (future.isSuccess()) {
         return channel;
      } else {
         Throwable ex = future.getCause();
         // The cause of the failed connect is kept inside the ProcessException.
         throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("ICAP_CHANNEL_FAILURE"), ex);
      }
   }

   public void release(Channel channel) {
      if (channel != null) {
         boolean wasClosed = false;
         synchronized(this.idleChannels) {
            wasClosed = this.closed;
            // After shutdown the channel is not pooled; it is closed below, outside the lock.
            if (!wasClosed) {
               PooledChannel pooled = new PooledChannel(channel);
               // At the head, so it is the next one acquire hands out; notify wakes the cleaner if
               // it waits on an empty list.
               this.idleChannels.addFirst(pooled);
               this.idleChannels.notify();
            }
         }

         if (wasClosed) {
            channel.close();
         }
      }

   }

   private static final class PooledChannel {
      private final Channel channel;
      /**
       * Time the channel entered the pool, not when it connected, so the idle limit counts from
       * each release.
       */
      private final long createdAt;

      public PooledChannel(Channel channel) {
         this.channel = channel;
         this.createdAt = System.currentTimeMillis();
      }

      public Channel getChannel() {
         return this.channel;
      }

      public long getCreatedAt() {
         return this.createdAt;
      }
   }

   private class ChannelCleaner extends Thread {
      private final long idleTimeoutMillis;
      private boolean running;

      public ChannelCleaner() {
         super("ICAP Channel Cleaner");
         this.idleTimeoutMillis = TimeUnit.SECONDS.toMillis(10L);
         this.setDaemon(true);
         this.running = true;
      }

      @Override
      public void run() {
         while(this.running) {
            synchronized(ChannelPool.this.idleChannels) {
               if (!ChannelPool.this.idleChannels.isEmpty()) {
                  long timeNow = System.currentTimeMillis();
                  // Oldest channels sit at the tail; stop at the first one still young enough.
                  Iterator it = ChannelPool.this.idleChannels.descendingIterator();

                  while(it.hasNext()) {
                     PooledChannel pooled = (PooledChannel)it.next();
                     // A channel released at 0 ms and checked at 12000 ms has delta 12000, not
                     // below the 10000 ms limit, so it is closed and removed. One checked at 9000
                     // ms ends the walk.
                     long delta = timeNow - pooled.getCreatedAt();
                     if (delta < this.idleTimeoutMillis) {
                        break;
                     }

                     Channel channel = pooled.getChannel();
                     channel.close();
                     it.remove();
                  }
               } else {
                  try {
                     // Sleeps until release or shutdown notifies; an interrupt is ignored and the
                     // loop goes on.
                     ChannelPool.this.idleChannels.wait();
                  } catch (InterruptedException e) {
                  }
               }
            }

            try {
               // The sleep is outside the lock so pool users are not blocked, which lets a channel
               // stay past the limit by up to one more sleep.
               Thread.sleep(this.idleTimeoutMillis);
            } catch (InterruptedException e) {
            }
         }

      }

      public void stopCleaner() {
         this.running = false;
      }
   }
}
