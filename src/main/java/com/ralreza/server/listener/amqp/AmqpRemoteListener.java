/*
 * Remote side of an AMQP policy. startListener opens a RabbitMQ connection and channel to the
 * policy's addresses and declares the exchange. sendRequest publishes the funnel's bytes with
 * properties taken from any incoming delivery, and connects first if the listener is not started.
 * In synchronous mode a reply queue and a ResponseReceiver thread feed replies into
 * pendingResponses, where sender and receiver meet by correlation id. The reply is stored under
 * the AMQP response key for unmarshall, prepare and log. If the channel shuts down during a send,
 * the listener stops, starts and sends again.
 */
package com.ralreza.server.listener.amqp;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.UnavailableException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AMQP.BasicProperties;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.QueueingConsumer.Delivery;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.jms.DeliveryMode;

/**
 * Publishes process data to a RabbitMQ exchange. In synchronous mode it then waits on its own
 * reply queue for the delivery whose correlation id matches the request.
 */
public class AmqpRemoteListener extends AbstractProcessListener
{
   /**
    * A synchronous publish blocks for at most one hour (3,600,000 ms) while it waits for its
    * reply.
    */
   private static final long RESPONSE_TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(1);
   private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

   /**
    * Built once from the policy in the constructor and reused by every start and by each
    * availability probe.
    */
   private final ConnectionFactory connectionFactory;
   /**
    * Replaced on every successful start and set back to null on stop or on a failed start.
    */
   private Connection connection;
   private Channel channel;
   private QueueingConsumer consumer;
   /**
    * Keyed by correlation id and guarded by its own monitor. Whichever side comes first, the
    * sender or the receiver thread, creates the entry, and the other side removes it.
    */
   private Map<String, PendingResponse> pendingResponses;
   private ResponseReceiver receiver;
   private String replyQueue;

   /**
    * Set to true as the last step of startListener and to false in stopListener; sendRequest reads
    * it to decide whether to connect first.
    */
   private final AtomicBoolean started;
   private final AmqpRemotePolicy policy;

   public AmqpRemoteListener(AmqpRemotePolicy policy)
   {
      this.policy = policy;
      connectionFactory = AmqpUtils.createConnectionFactory(policy);
      started = new AtomicBoolean();
   }

   /**
    * Opens the connection and declares the exchange. In synchronous mode it also starts the reply
    * consumer. started is set only after every step succeeds, so after a failure sendRequest calls
    * connect again.
    */
   @Override
   public void startListener() throws ListenerException
   {
      try
      {
         // For example, "h1:5672,h2:5672" gives two addresses, which the RabbitMQ client tries in
         // turn.
         Address[] addresses = AmqpUtils.parseAddresses(policy.getAddresses());
         connection = connectionFactory.newConnection(addresses);
         connection.addShutdownListener(new AmqpShutdownListener(this));
         channel = connection.createChannel();
         AmqpUtils.declareExchange(channel, policy);

         if (policy.isSynchronous())
         {
            // Holding the channel monitor here keeps the reply-queue setup from interleaving with
            // the close in disconnect.
            synchronized (channel)
            {
               // Each synchronous start gets a fresh map, so slots from an earlier connection are
               // not carried over.
               pendingResponses = new HashMap<>();
               // queueDeclare with no arguments asks the broker for a queue with a generated name.
               // Replies are consumed with auto-ack on.
               replyQueue = channel.queueDeclare().getQueue();
               consumer = new QueueingConsumer(channel);
               channel.basicConsume(replyQueue, true, consumer);
            }
            // The receiver starts only after basicConsume, so consumer is set before its first
            // nextDelivery call.
            receiver = new ResponseReceiver();
            receiver.start();
         }
         started.set(true);
      }
      catch (IOException e)
      {
         // Closes a connection opened before the failure, so a failed channel or exchange step
         // leaves no connection open. Close errors are dropped so that the original IOException is
         // the one reported.
         if (connection != null)
         {
            try
            {
               connection.close();
            }
            catch (Exception ignored) {}
            connection = null;
         }
         throw AmqpUtils.createListenerException("AMQPRP_CONNECTION_FAILED", e, policy);
      }
   }

   @Override
   public void stopListener() throws ListenerException
   {
      // Does nothing when the listener was never started or is already disconnected.
      if (!started.get())
      {
         // Also reached from the shutdown-signal path in sendRequest, where a repeat stop returns
         // here at once.
         return;
      }
      try
      {
         if (policy.isSynchronous())
         {
            // This only clears the loop flag. The receiver thread leaves its loop once
            // nextDelivery returns or throws, for example when the channel closes below.
            receiver.requestStop();
         }
         // isOpen skips the close for a channel that has already shut down.
         if (channel != null && channel.isOpen())
         {
            synchronized (channel)
            {
               channel.close();
            }
         }
         if (connection != null)
         {
            connection.close();
            connection = null;
         }
         // Reached only when both closes succeed; a close that throws IOException leaves started
         // true.
         started.set(false);
      }
      catch (IOException e)
      {
         throw AmqpUtils.createListenerException("AMQPRP_CONNECTION_CLOSE_FAILED", e, policy);
      }
   }

   @Override
   public AmqpRemotePolicy getNetworkPolicy()
   {
      return policy;
   }

   @Override
   public void log(ProcessState processState)
   {
      if (LOG.isFineEnabled())
      {
         // Logs the reply delivery that sendRequest stored, which exists only in synchronous mode.
         AmqpUtils.logDelivery(processState, ProcessStateKey.KEY_AMQP_RESPONSE, policy, "AMQP_RECEIVER_RECEIVED_RESPONSE");
      }
   }

   @Override
   public boolean canProcess(ProcessState processState)
   {
      // Response processing is offered only when the policy asks for it and a reply can exist,
      // which needs synchronous mode.
      return policy.isProcessResponse() && policy.isSynchronous();
   }

   @Override
   public void unmarshall(ProcessState processState, DataFunnel dataFunnel, RequestHandler requestFilter, RequestContext requestContext)
         throws AbortException, ConstraintException
   {
      Delivery delivery = (Delivery)processState.getStateValue(ProcessStateKey.KEY_AMQP_RESPONSE);
      // With no response delivery stored, such as when the wait timed out, an empty body is passed
      // on instead of null.
      dataFunnel.setBytes(delivery == null ? new byte[0] : delivery.getBody());
   }

   /**
    * Does nothing; sendRequest reads the body straight from the funnel's bytes.
    */
   @Override
   public void marshall(ProcessState processState, DataFunnel dataFunnel)
   {
   }

   @Override
   public void sendRequest(ProcessState processState, DataFunnel dataFunnel) throws AbortException
   {
      // A listener that is not started reconnects on demand. A failed connect aborts this call
      // with a server fault.
      if (!started.get())
      {
         // Double-checked under this instance's lock, so concurrent first sends start the listener
         // only once.
         synchronized (this)
         {
            if (!started.get())
            {
               if (LOG.isFineEnabled())
               {
                  LOG.info("AMQP_DISABLE_ATTEMPTING_TO_ENABLE", ManagedObjectUtil.describeWithName(policy));
               }
               try
               {
                  startListener();
               }
               catch (ListenerException e)
               {
                  // A start failure inside a send reaches the caller as a server-fault abort, not
                  // as a ListenerException.
                  throw new AbortException(ErrorInfo.serverFaultOf((Throwable)e));
               }
            }
         }
      }
      try
      {
         byte[] entity = dataFunnel.getBytes();
         // Null when the request did not arrive through an AMQP listener; buildProperties then
         // gets null request properties.
         Delivery delivery = (Delivery)processState.getStateValue(ProcessStateKey.KEY_AMQP_REQUEST);
         BasicProperties requestProperties = null;
         if (delivery != null)
         {
            requestProperties = delivery.getProperties();
         }
         // replyQueue is null unless the listener runs in synchronous mode.
         BasicProperties properties = AmqpUtils.buildProperties(processState, requestProperties, policy.isQueuePersistence(), replyQueue);
         // The correlation id read back from the built properties is the key a synchronous reply
         // is matched on.
         String correlationId = properties.getCorrelationId();
         // The message is published before the slot is registered, so the receiver can see the
         // reply first.
         AmqpUtils.publish(channel, entity, properties, policy, processState);

         if (policy.isSynchronous())
         {
            PendingResponse pendingResponse = null;
            boolean shouldWait = false;
            // If the receiver has already registered this correlation id, that entry is taken and
            // no wait happens. Otherwise a new entry is registered and this thread waits on it.
            synchronized (pendingResponses)
            {
               if (pendingResponses.containsKey(correlationId))
               {
                  pendingResponse = pendingResponses.remove(correlationId);
               }
               else
               {
                  pendingResponse = new PendingResponse();
                  pendingResponses.put(correlationId, pendingResponse);
                  shouldWait = true;
               }
            }
            if (shouldWait)
            {
               synchronized (pendingResponse)
               {
                  // Returns after a notify from the receiver thread or after the one-hour timeout.
                  long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MILLIS;
                  long remaining = RESPONSE_TIMEOUT_MILLIS;
                  // The loop waits again after a spurious wakeup and recomputes the time left. For
                  // example, a wakeup after 10 minutes leaves 3,000,000 ms of the 3,600,000 ms
                  // budget.
                  while (pendingResponse.getDelivery() == null && remaining > 0)
                  {
                     pendingResponse.wait(remaining);
                     remaining = deadline - System.currentTimeMillis();
                  }
               }
            }
            // On timeout no delivery was set, so null is stored as the response.
            Delivery result = pendingResponse.getDelivery();
            processState.putState(ProcessStateKey.KEY_AMQP_RESPONSE, result);
         }
      }
      catch (InterruptedException | DataFunnelExportException e)
      {
         // An interrupt during the wait, or a funnel that cannot export its bytes, ends the
         // request with a server fault.
         throw new AbortException(ErrorInfo.serverFaultOf((Throwable)e));
      }
      catch (IOException e)
      {
         // Any I/O failure while publishing becomes a service-unavailable error for the client.
         throw new UnavailableException(e, processState);
      }
      catch (ShutdownSignalException e)
      {
         // After a channel shutdown the listener reconnects and runs the whole publish again.
         LOG.warning("AMQP_RECEIVER_CHANNEL_CLOSED", e);
         try
         {
            // Disconnect failures are ignored so that the reconnect is still tried.
            stopListener();
         }
         catch (Throwable ignored) {}
         try
         {
            startListener();
            // The resend is recursive, so another shutdown signal during it repeats the stop,
            // start and send.
            sendRequest(processState, dataFunnel);
         }
         catch (ListenerException e2)
         {
            // When reconnecting fails, the original shutdown signal is rethrown, not the connect
            // failure.
            throw e;
         }
      }
   }

   @Override
   public void prepare(ProcessState processState)
   {
      if (policy.isSynchronous())
      {
         // Reads the reply that sendRequest stored, which is null after a timeout.
         AmqpUtils.putDeliveryHeaders((Delivery)processState.getStateValue(ProcessStateKey.KEY_AMQP_RESPONSE), false,
               processState);
      }
   }

   /**
    * Probes the broker with a separate short-lived connection and publishes a real "<test/>"
    * message to the exchange. Returns true only if the publish and both closes succeed.
    */
   @Override
   public boolean isAvailable()
   {
      boolean result = false;
      Connection connection = null;
      Channel channel = null;
      try
      {
         String[] msgArgs = null;
         if (LOG.isFineEnabled())
         {
            // msgArgs is built only when fine logging is on. Both log calls check the same
            // condition, so null never reaches them.
            msgArgs = new String[] {((UiAbstractRemotePolicy)UiManagedObjectFactory.createUiManagedObject(policy))
                  .getRemoteAddress(), ManagedObjectUtil.describe(policy)};
            LOG.fine("AMQP_TEST_CONNECTION", msgArgs);
         }
         // No address list is passed, so the probe connects to the host and port set on the
         // factory, on a connection separate from the listener's.
         connection = connectionFactory.newConnection();
         channel = connection.createChannel();
         AmqpUtils.declareExchange(channel, policy);
         String test = "<test/>";
         AmqpUtils.publish(channel, StringUtils.getUtf8Bytes(test),
               buildProperties(policy.isQueuePersistence()), policy, new ProcessState());
         if (LOG.isFineEnabled())
         {
            LOG.fine("AMQP_TEST_CONNECTION_EST", msgArgs);
         }
         result = true;
      }
      catch (IOException e)
      {
         result = false;
      }
      finally
      {
         try
         {
            if (channel != null)
            {
               channel.close();
            }
            if (connection != null)
            {
               connection.close();
            }
         }
         catch (Exception e)
         {
            // A failed close turns even a successful publish into false.
            result = false;
         }
      }
      return result;
   }

   private BasicProperties buildProperties(boolean persist)
   {
      AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
      // Always marked text/xml, matching the "<test/>" body.
      builder.contentType("text/xml");
      builder.deliveryMode(DeliveryMode.NON_PERSISTENT);
      // This call overrides the non-persistent mode set on the line above.
      builder.deliveryMode(persist ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
      return builder.build();
   }

   /**
    * Daemon thread that hands reply deliveries to waiting senders by correlation id. It stops on a
    * shutdown or cancellation signal. An interrupt is ignored and the loop continues.
    */
   private class ResponseReceiver extends Thread
   {
      private boolean running;

      public ResponseReceiver()
      {
         super("Amqp Receiver Thread");
         setDaemon(true);
         running = true;
      }

      @Override
      public void run()
      {
         while (running)
         {
            try
            {
               // Blocks without a timeout until a reply arrives on the reply queue.
               Delivery delivery = consumer.nextDelivery();
               String correlationId = delivery.getProperties().getCorrelationId();
               PendingResponse pending = null;
               boolean notify = false;
               // Mirrors the sender's check. For example, if a reply with id "c1" arrives before
               // its sender registers, a filled slot is parked under "c1", and the sender later
               // removes it without waiting.
               synchronized (pendingResponses)
               {
                  if (pendingResponses.containsKey(correlationId))
                  {
                     pending = pendingResponses.remove(correlationId);
                     notify = true;
                  }
                  else
                  {
                     pending = new PendingResponse();
                     pending.setDelivery(delivery);
                     pendingResponses.put(correlationId, pending);
                  }
               }
               // Only a sender already registered under this correlation id is woken.
               if (notify)
               {
                  // Setting the delivery under the slot's monitor pairs with the sender's wait
                  // loop, so the sender either sees it before waiting or is woken by notify.
                  synchronized (pending)
                  {
                     pending.setDelivery(delivery);
                     pending.notify();
                  }
               }
            }
            catch (ShutdownSignalException | ConsumerCancelledException e)
            {
               running = false;
            }
            catch (InterruptedException e) {}
         }
      }

      public void requestStop()
      {
         running = false;
      }
   }

   /**
    * Slot for one reply, shared between a sender and the receiver thread. A reply for a waiting
    * sender is set and notified under the slot's own monitor; one that comes first is set before
    * the slot is put in the map.
    */
   private static class PendingResponse
   {
      /**
       * Written by the receiver and read by the sender; on the notify path both touch it under the
       * slot's monitor.
       */
      private Delivery delivery;

      public Delivery getDelivery()
      {
         return delivery;
      }

      public void setDelivery(Delivery delivery)
      {
         this.delivery = delivery;
      }
   }

   @Override
   public String resolve(ProcessState processState, String urlStr)
   {
      // Formats the message with the broker host and port of the current connection.
      return HttpUtil.formatRequestMessage(processState, urlStr, buildServerPolicyInfo());
   }

   /**
    * Needs an open connection, because connection is null after disconnect.
    */
   @Nonnull
   public ListenerEndpoint buildServerPolicyInfo()
   {
      // Starts from the policy's server endpoint info, then sets the host and port to those of the
      // live connection.
      ListenerEndpoint serverEndpoint = policy.getServerPolicyInfo();
      serverEndpoint.setRemoteHost(connection.getAddress().getHostAddress());
      serverEndpoint.setRemotePort(connection.getPort());
      return serverEndpoint;
   }
}
