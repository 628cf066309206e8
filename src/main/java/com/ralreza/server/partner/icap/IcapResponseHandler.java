/*
 * One instance per channel passes each ICAP response from the Netty I/O thread to the caller
 * through a fresh CountDownLatch. The required order is reset, then write, then awaitResponse,
 * then hasFailed and getCause. messageReceived and exceptionCaught store their result and release
 * the latch.
 */
package com.ralreza.server.partner.icap;

import ch.mimo.netty.handler.codec.icap.IcapResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Hands the response of the ICAP server to the thread that sent the request: that thread resets
 * the handler, writes the request and waits for the response or the failure.
 */
public class IcapResponseHandler extends SimpleChannelUpstreamHandler {
   /** How long a response is waited for. */
   private static final long RESPONSE_TIMEOUT_SECONDS = 60L;

   /**
    * Replaced on every reset and guarded by this, so release and awaitResponse always act on the
    * current exchange's latch.
    */
   private CountDownLatch done = new CountDownLatch(1);
   private volatile IcapResponse response;
   private volatile Throwable cause;

   /**
    * Forgets the previous exchange, before a new request is written.
    */
   public synchronized void reset() {
      // Must run before the request is written; a response arriving first would count down the old
      // latch and then be wiped here.
      this.done = new CountDownLatch(1);
      this.response = null;
      this.cause = null;
   }

   /**
    * Waits for the response to the last request.
    *
    * @return the response, or null when the exchange failed (see {@link #hasFailed()})
    */
   public IcapResponse awaitResponse() {
      CountDownLatch latch;
      synchronized (this) {
         // The latch is read under the lock but awaited outside it, so release can still take the
         // lock while a caller waits.
         latch = this.done;
      }
      try {
         if (!latch.await(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            // On timeout only the cause is set, and the response is usually null.
            this.cause = new TimeoutException("No ICAP response within " + RESPONSE_TIMEOUT_SECONDS + " s");
         }
      } catch (InterruptedException e) {
         // The interrupt flag is restored so callers further up still see it.
         Thread.currentThread().interrupt();
         this.cause = e;
      }
      return this.response;
   }

   /**
    * Tells whether the exchange failed instead of giving a response.
    *
    * @return true on failure
    */
   public boolean hasFailed() {
      // Also true when no response arrived and no cause was recorded.
      return this.cause != null || this.response == null;
   }

   public Throwable getCause() {
      return this.cause;
   }

   @Override
   public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
      // Other message types are ignored and leave the waiter blocked.
      if (e.getMessage() instanceof IcapResponse) {
         this.response = (IcapResponse) e.getMessage();
         release();
      }
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
      this.cause = e.getCause();
      release();
   }

   private synchronized void release() {
      this.done.countDown();
   }
}
