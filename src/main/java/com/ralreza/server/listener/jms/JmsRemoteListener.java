package com.ralreza.server.listener.jms;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.JmsRequestSource;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.net.ssl.SSLException;

/**
 * Base listener that forwards requests to a remote JMS endpoint through a JmsProxyConnectionPool.
 * Subclasses supply the connection and may override the destination, context and retry hooks.
 * Replies are handled only for synchronous policies.
 */
public abstract class JmsRemoteListener extends AbstractProcessListener
{

   // System logger.
   protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
   
   private final AbstractJmsRemotePolicy policy;
   
   /**
    * Pass JMS policy properties to logger.
    */
   private final Map<String, String> policyProperties;
   
   /**
    * Connector to proxy request to remote endpoint.
    */
   private JmsProxyConnectionPool connector;
   
   /**
    * Indicates whether this process is started or not.
    */
   private final AtomicBoolean connected;
   
   public JmsRemoteListener(AbstractJmsRemotePolicy policy)
   {
      // The property map is built once here and reused for every log call.
      this.policy=policy;
      
      // Store policy properties.
      policyProperties=(JmsMessageTypeFormatter.createPropertyMap(policy)); 
      
      // Create new atomic boolean value.
      connected=new AtomicBoolean(false);
   }

   /**
    * Subclass should create a new connection instance to the remote endpoint.
    * 
    * @return a new connection instance
    * 
    * @throws JMSException
    */
   protected abstract Connection createConnection() throws JMSException,JmsProxyException;
   
   /**
    * Probes the endpoint by opening a new connection, session and producer and sending a "<test/>"
    * text message. Returns true only if the send and all three closes succeed. Any Exception gives
    * false; anything else is rethrown after a quiet close.
    */
   @Override
   public boolean isAvailable()
   {
      Connection cnctn=null;
      Session sssn=null;
      MessageProducer mp=null;
      boolean available;
      
      try
      {
         String[] logParams=null;
         
         // logParams stays null when fine logging is off; the success message below uses the same
         // guard.
         if (logger.isFineEnabled())
         {
            // Get address.
            String remoteAddress=((UiAbstractRemotePolicy)UiManagedObjectFactory.createUiManagedObject(policy)).getRemoteAddress();
            String policyDescription=ManagedObjectUtil.describe(policy);
            logParams=new String[]{remoteAddress,policyDescription};
            logger.fine("JMS_PROXY_RESET_CONN",logParams);
         }
         
         // Create a new connection.
         cnctn=createConnection();
         
         // Start the connection.
         cnctn.start();

         // Non-transacted, so the probe is sent without a commit.
         sssn=cnctn.createSession(false,Session.AUTO_ACKNOWLEDGE);

         // Create a producer on the request destination.
         mp=sssn.createProducer(createRequestDestination(sssn,new ProcessState()));

         // Delivery mode follows the request policy. JMS time to live is in milliseconds, so the
         // value 1 below lets the probe expire almost at once instead of waiting for a consumer.
         mp.setDeliveryMode(policy.getReqDeliveryMode());
         
         // Always put time to live at 1.
         mp.setTimeToLive(1);

         // Always put JMS priority at 0 for the test messages.
         mp.setPriority(0);

         // Query the delivery mode (result unused).
         mp.getDeliveryMode();

         // Create test message.
         TextMessage message=sssn.createTextMessage();
         message.setText("<test/>");
         mp.send(message);

         // Log success.
         if (logger.isFineEnabled()) logger.fine("JMS_PROXY_RESET_CONN_S",logParams);
         
         // Set only after send returned; a close failure below can still turn the result into
         // false.
         available=true;
      }
      catch(Exception e)
      {
         // Something went wrong.
         available=false;
      }
      catch(Throwable t)
      {
         // Close quietly and propagate the error.
         try
         {
            if(mp!=null) mp.close();
            if(sssn!=null) sssn.close();
            if(cnctn!=null) cnctn.close();
         }
         catch(Exception e)
         {
            // Ignored; the original error takes precedence.
         }
         // Exceptions were caught above, so only Errors reach this point and the rethrow needs no
         // throws clause.
         throw t;
      }
      
      // Closes in reverse order of creation. A failure here reports the endpoint unavailable even
      // when the send worked.
      try
      {
         if(mp!=null) mp.close();
         if(sssn!=null) sssn.close();
         if(cnctn!=null) cnctn.close();
      }
      catch(Exception e)
      {
         // Could not close cleanly.
         return false;
      }
      return available;
   }

   /**
    * Only the first call after construction or a stop creates the pool. It is synchronized with
    * stop and with the flag read in sendRequest. Throws JmsProxyException when the pool did not
    * open.
    */
   @Override
   public synchronized void startListener() throws JmsProxyException
   {
      // Okay to connect ?
      if (connected.compareAndSet(false,true))
      {
         try
         {
            // Try to create connection pool; it throws when the remote cannot be reached.
            connector=new JmsProxyConnectionPool(this);

            // Is the connector open ?
            if (!connector.isOpen()) throw new JmsProxyException();
         }
         catch (JmsProxyException e)
         {
            // Not started, so a later start tries again.
            connected.set(false);
            throw e;
         }

         // Finalize process.
         connected.set(true);
      }
   }
   
   /**
    * Acts only when started, so idle connections are closed and onStop runs once per stop.
    */
   @Override
   public synchronized void stopListener()
   {
      // Okay to disconnect ?
      if (connected.compareAndSet(true,false))
      {
         // Stop the connector.
         if (connector!=null) connector.closeIdle();
         
         // Notify subclass.
         onStop();
      }
   }

   /**
    * Hook run from stop while the listener lock is held, once per transition to stopped. Does
    * nothing by default.
    */
   protected void onStop()
   {
   }

   /**
    * For synchronous policies, copies the reply's JMS properties and body into the process state.
    * For asynchronous policies it does nothing.
    */
   @Override
   public void prepare(ProcessState processState) throws AbortException
   {
      // Process response only when synchronous.
      boolean isSynchronous=policy.isSynchronous();
      if (!isSynchronous) return;
      
      try
      {
         // Get response from process state.
         Message message=(Message)processState.getStateValue(ProcessStateKey.KEY_JMS_REPLY_MESSAGE);

         // Extract properties.
         JmsMessageTypeFormatter.extractProperties(message,processState);
         
         // Unmarshall message body.
         JmsMessageTypeFormatter.unmarshallBody(message,processState);
      }
      catch(JMSException e)
      {
         // Get link to supporting exception (if available).
         Exception cause=e.getLinkedException();
         // Reports the provider's linked exception when there is one, otherwise the JMSException
         // itself.
         if (cause==null) cause=e;
         
         throw new AbortException(ErrorInfo.serverFaultOf(cause));
      }
   }

   /**
    * Hands the exchange to the pool and blocks until it completes, then rethrows any failure it
    * recorded. When the listener is not started, it aborts with the disabled-policy message.
    */
   @Override
   public void sendRequest(ProcessState processState,DataFunnel df) throws AbortException
   {
      // Create exchange holder.
      JmsExchange e=new JmsExchange(processState,df);
      
      // Use connection handler to process request.
      boolean shouldWait=false;
      // Read under the lock used by start and stop, so a start or stop that is in progress
      // finishes before the decision.
      synchronized(this)
      {
         // Connected ?
         shouldWait=connected.get();
      }
      
      // Proceed ?
      if (shouldWait)
      {
         try
         {
            connector.execute(e);
            // Wait for completion if it is propagated.
            shouldWait=true;
         }
         catch(JmsProxyException e1)
         {
            throw new AbortException(e1);
         }
      }
      
      if (shouldWait)
      {
         // Wait for completion.
         synchronized(e)
         {
            // Interrupts are swallowed, so the caller waits until completion. The completing side
            // must set completed and notify while holding the exchange's monitor, or this wait can
            // miss the signal.
            while(!e.isCompleted()) try{e.wait();}catch(InterruptedException ie){}
            
            // Check for failure.
            e.rethrowFailure();
         }
      }
      else
      {
         throw new AbortException
         (
            new ListenerException
            (
               ResourceBundleWrapper.LOGGING.getString
               (
                  "JMS_REMOTE_POLICY_DISABLED",
                  ManagedObjectUtil.describeWithName(policy)
               )
            )
         );
      }
   }

   @Override
   public final AbstractNetworkPolicy getNetworkPolicy()
   {
      return policy;
   }

   @Override
   public void log(ProcessState processState)
   {
      // Do not log if logger not on to show the message content.
      if (!logger.isFineEnabled()) return;
      
      // Get the message.
      Message message=(Message)processState.getStateValue(ProcessStateKey.KEY_JMS_REPLY_MESSAGE);
      
      // Do not log without a message.
      if (message==null) return;

      // Log the message contents.
      logger.fine
      (
         "JMS_PROXY_RECEIVED_RESPONSE",
         JmsMessageTypeFormatter.formatLogParams(policyProperties,processState,message,null)
      );
   }
   
   /**
    * A reply exists to process only when the policy asks for it and is synchronous.
    */
   @Override
   public boolean canProcess(ProcessState processState)
   {
      return policy.isProcessResponse()&&policy.isSynchronous();
   }
   
   @Override
   public void unmarshall(ProcessState processState,DataFunnel df,RequestHandler stepProcessor,RequestContext rc)
   throws AbortException,
          ConstraintException
   {
      // Hand off to wrapped filter.
      stepProcessor.process(rc,processState,df);
   }

   /**
    * Marshalls into an in-memory buffer and stores the bytes on the funnel. It is skipped when the
    * state is already ready.
    */
   @Override
   public void marshall(ProcessState processState,DataFunnel df)
   throws LowMemoryException,
          ConstraintException,
          AbortException
   {
      // Nothing to do when the state is already ready.
      if (processState.isReady()) return;
      
      // Buffer the marshalled output.
      try(ByteArrayOutputStream baos=new ByteArrayOutputStream())
      {
         // Output must be set before super.marshall writes. The bytes are taken only after
         // writeOut, so anything the funnel still holds is included.
         df.setOutput(baos);
         super.marshall(processState,df);
         df.writeOut();

         // Save to data funnel.
         df.setBytes(baos.toByteArray());
      }
      catch(IOException|DataFunnelExportException e)
      {
         throw new AbortException(e);

      }
   }
   
   /**
    * By default there is no retry; subclasses enable it.
    */
   protected boolean supportsRetry()
   {
      return false;
   }
   
   /**
    * SSLException extends IOException, so it is excluded explicitly. For example, a
    * SocketTimeoutException counts as transient and an SSLHandshakeException does not.
    */
   protected boolean isTransientFailure(Exception e)
   {
      return e instanceof IOException&&!(e instanceof SSLException);
   }
   
   /**
    * With no reply message, the source gets a null field and 0 allowed types, so nothing can match
    * on message type.
    */
   @Override
   public RequestContext getMatchable(ProcessState processState)
   {
      // Get message.
      Message message=(Message)processState.getStateValue(ProcessStateKey.KEY_JMS_REPLY_MESSAGE);
      
      // Use message type as the method type.
      if(message==null)
      {
         // Unable to match message type if no message exists.
         return new JmsRequestSource(null,0,message);
      }
      
      // Get information needed to extract message type.
      String fieldName=policy.getRepField();
      int allowedTypes=policy.getRepAllowedMessageTypes();
      
      // Save message type as method type.
      return new JmsRequestSource(fieldName,allowedTypes,message);
   }
   
   @Override
   public String resolve(ProcessState processState,String s)
   {
      // Consider resource unresolvable.
      return "";
   }
   
   final public AbstractJmsRemotePolicy getJmsPolicy()
   {
      return policy;
   }
   
   /**
    * Get initial context for creating objects for this listener.
    * 
    * @return the initial context, or null if none is needed
    */
   protected Context getInitialContext()
   {
      // Default behavior if no context is needed is to return null.
      return null;
   }
   
   /**
    * processState is not used here. Variables in the configured destination are resolved on every
    * call, and isAvailable passes a new empty state.
    */
   protected Destination createRequestDestination(Session sssn,ProcessState processState) throws JMSException
   {
      // Get policy.
      AbstractJmsRemotePolicy jrp=policy;

      // Use request to convert destination to object.
      return JmsMessageTypeFormatter.createDestination
      (
         GlobalVariables.resolveVariables(jrp.getReqDestination()),
         jrp.isReqTopic(),getInitialContext(),sssn
      );
   }
   
   protected Destination createReplyDestination(Session sssn,ProcessState processState) throws JMSException
   {
      // Get destination type.
      boolean topic=policy.isRepTopic();

      // A temporary topic or queue belongs to the given session's connection and lasts only as
      // long as that connection.
      if (policy.isRepQueueTemp())
      {
         return topic?sssn.createTemporaryTopic():sssn.createTemporaryQueue();
      }
      else
      {
         // Use reply destination.
         return JmsMessageTypeFormatter.createDestination(GlobalVariables.resolveVariables(policy.getRepDestination()),topic,getInitialContext(),sssn);
      }
   }
   
   /**
    * Returns the same map instance that was built in the constructor.
    */
   Map<String,String> getProperties()
   {
      return policyProperties;
   }
   
}
