package com.ralreza.server.listener.jms;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListener;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.HttpProcessor;
import com.ralreza.server.listener.http.JmsRequestSource;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;

/**
 * JMS listener that receives requests from a queue or topic and sends replies through the same JMS session. Supports
 * synchronous request/reply (JMSReplyTo) and asynchronous processing with error, backout queue and dead letter queue
 * routing. Implements {@code ExceptionListener} for connection-error callbacks.
 */
public abstract class JmsProxyListener extends AbstractListener implements ListenerConfigurable, ExceptionListener
{
  /**
   * Logger for this listener.
   */
  private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

  /**
   * Shared pool that supplies a fallback filter set in marshall() when the current phase has none.
   * Every borrowed entry goes back through release() in marshall's finally block.
   */
  private static final CodecPool codecPool = CodecPool.getInstance();

  /**
   * Flag passed to RequestProcessor.checkAccess for the ACL policy check.
   */
  private static final int FLAG_CLEAR = 0;

  /**
   * Flag passed to RequestProcessor.checkAccess for the user/domain check.
   */
  private static final int FLAG_SET = 1;

  /**
   * JMS property key used to attach the error message to messages forwarded to the DLQ or BOQ queues.
   */
  private static final String ERROR_MESSAGE_PROPERTY = "fs_error_msg";

  /**
   * Maximum time (in milliseconds) to wait for the connection thread to start or stop.
   */
  public static final long STARTUP_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);

  /**
   * JMS standard Delivery Count header/property
   */
  protected static final String DELIVERY_COUNT_PROPERTY = "JMSXDeliveryCount";

  /**
   * The policy given to the constructor. getPolicy() is final and returns this field, so the cast
   * in getJmsPolicy() cannot fail.
   */
  private final AbstractJmsListenerPolicy policy;

  /**
   * Guarded by lock. Null means stopped: it is null before start() and after stopConnection(),
   * which isStopped() relies on.
   */
  private JmsContextThread connectionThread;

  /**
   * Built once from the policy and reused for every fine-level request and response log entry.
   */
  private final Map<String, String> logFields;

  private final String policyName;

  /**
   * Set by setHandler(). It is null until then and is used in the second access check of
   * checkAuthentication().
   */
  private String userName;

  private String domainName;

  /**
   * Mutex that guards {@link #connectionThread} and serializes {@link #start()} and {@link #stopConnection()} calls.
   */
  private Object lock;

  /**
   * Constructs a new listener bound to the specified network policy.
   *
   * @param policy the JMS listener policy
   */
  public JmsProxyListener(final AbstractJmsListenerPolicy policy)
  {
    super(false, policy);

    this.policy = policy;
    // Log fields come from the policy as it is at construction.
    this.logFields = JmsMessageTypeFormatter.createPropertyMap(policy);
    this.policyName = ManagedObjectUtil.describeWithName(policy);
    this.lock = new Object();
  }

  /**
   * Establishes a JMS connection.
   *
   * @return a JMS connection
   * @throws JMSException           if a JMS error occurs
   * @throws JmsProxyException      if a JMS proxy error occurs
   */
  protected abstract Connection createConnection() throws JMSException, JmsProxyException;

  /**
   * Creates the JMS Destination for this listener based on the policy configuration. The destination name is resolved
   * with global variables. This method may be overridden by sub-classes that do not use the standard policy
   * configuration.
   *
   * @param session JMS Session
   * @return a Destination object
   * @throws JMSException
   */
  protected Destination createDestination(final Session session) throws JMSException
  {
    // The destination name is resolved against global variables on every call, not cached.
    return JmsMessageTypeFormatter.createDestination(GlobalVariables.resolveVariables(this.policy.getDestination()),
      this.policy.isTopic(), this.getJndiContext(), session);
  }

  /**
   * Resolves the destination for a send operation. This base implementation returns the supplied destination unchanged.
   * This method gives an implementing class the ability to override/resolve that destination before sending a message.
   *
   * @param session     JMS Session
   * @param destination destination to resolve
   * @return A JMS Destination object to send a message to, or null to send nothing
   */
  protected Destination resolveDestination(final Session session, final Destination destination) throws JMSException
  {
    // A null return suppresses the reply in createReplyProducer().
    return destination;
  }

  /**
   * Prepares the session for the current process. This method is invoked for each received message while the process
   * state is initialized, before the base class initialization. This base implementation does nothing.
   *
   * @param session JMS Session
   * @param state   the current process state
   * @throws JmsProxyException
   */
  protected void prepareSession(final Session session, final ProcessState state) throws JmsProxyException
  {
    // do nothing
  }

  /**
   * Prepares an outbound message. This method is invoked after the message has been built and before it is sent. This
   * base implementation does nothing.
   *
   * @param message JMS message
   * @throws JMSException
   */
  protected void prepareMessage(final Message message) throws JMSException
  {
    // do nothing
  }

  /**
   * Starts the JMS listener on its connection thread and waits for it to start.
   *
   * @throws ListenerException if a JMS error occurs or the connection thread does not start in time
   */
  @Override
  public void startListener() throws ListenerException
  {
    try
    {
      synchronized (this.lock)
      {
        // The lock is held for the whole start sequence, so a concurrent stopConnection() or
        // isConnected() waits until start finishes.
        this.connectionThread = new JmsContextThread(this);
        this.connectionThread.start();

        synchronized (this.connectionThread)
        {
          // Waits on the thread's own monitor for at most STARTUP_TIMEOUT_MS (10 000 ms). The wait
          // can end early, so the result is taken from the thread state below, not from the wait.
          this.connectionThread.wait(STARTUP_TIMEOUT_MS);
        }

        // A startup exception takes priority over the timeout check.
        final Exception e = this.connectionThread.getRunException();

        if (e != null)
        {
          throw e;
        }
        else if (!this.connectionThread.isStarting())
        {
          // we timed out without starting, so log an error
          throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JMS_PROXY_START"));
        }
      }
    }
    catch (final JMSException e)
    {
      // Marks, joins and clears the thread so that a failed start leaves isStopped() true.
      this.stopConnection();

      log.warning("JMS_PROXY_START", e);

      // Provider causes are usually held as the linked exception, so that exception is logged
      // separately.
      final Exception e2 = e.getLinkedException();

      if (e2 != null)
      {
        log.warning("JMS_PROXY_START", e2);
      }

      throw new JmsProxyException(e);
    }
    catch (final ListenerException e)
    {
      // Rethrown unchanged without logging, unlike the other branches.
      this.stopConnection();

      throw e;
    }
    catch (final Exception e)
    {
      this.stopConnection();

      log.warning("JMS_PROXY_START", e);

      throw new JmsProxyException(e);
    }
  }

  /**
   * Stops the JMS listener.
   *
   * @throws ListenerException if a JMS disconnect error occurs
   */
  @Override
  public void stopListener() throws ListenerException
  {
    this.stopConnection();
  }

  /**
   * Stops the connection thread, if any. Repeated calls do nothing. Close failures are logged, not
   * thrown.
   */
  public void stopConnection()
  {
    Throwable failure = null;

    synchronized (this.lock)
    {
      if (this.connectionThread != null)
      {
        this.connectionThread.markStopped();

        try
        {
          // Waits at most STARTUP_TIMEOUT_MS. The field is cleared afterwards even if the thread
          // is still running.
          this.connectionThread.join(STARTUP_TIMEOUT_MS);
        }
        catch (final InterruptedException e)
        {
          // no action necessary
        }

        if (this.connectionThread.getCloseFailure() != null)
        {
          failure = this.connectionThread.getCloseFailure();
        }

        this.connectionThread = null;
      }
    }

    // The failure is logged after the lock is released.
    if (failure != null)
    {
      log.warning("JMS_PROXY_STOP", this.policyName, failure);

      if (failure instanceof JMSException)
      {
        final Exception e2 = ((JMSException)failure).getLinkedException();

        if (e2 != null)
        {
          log.warning("JMS_PROXY_STOP", this.policyName, e2);
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ralreza.server.listener.AbstractListener#setHandler(com.ralreza.server.listener.ContextDefinition)
   */
  @Override
  public void setHandler(final ContextDefinition contextDefinition)
  {
    super.setHandler(contextDefinition);
    // The domain and user name feed the user/domain access check in checkAuthentication().
    this.domainName = contextDefinition.getRemotePolicyName();
    this.userName = contextDefinition.getContextAcl();
  }

  /**
   * Method called by the JMS provider when a JMS error event occurs.
   *
   * @param e the exception that caused the connection failure
   */
  public void onException(final JMSException e)
  {
    final AbstractJmsListenerPolicy policy = this.getJmsPolicy();
    final String s = ManagedObjectUtil.describeWithName(policy);

    log.warning("JMS_PROXY_CALLBACK", s, e);

    final Exception e2 = e.getLinkedException();

    if (e2 != null)
    {
      log.warning("JMS_PROXY_CALLBACK", s, e2);
    }

    // Hand the failed listener over to the communication manager.
    CommunicationManager.getInstance().stopListenerWithTimeout(policy);
  }

  public boolean isStopped()
  {
    synchronized (this.lock)
    {
      return this.connectionThread == null;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.ralreza.server.listener.Listener#initProcessState(com.ralreza.server.listener.ProcessState)
   */
  @Override
  public void initProcessState(final ProcessState state) throws AbortException
  {
    // The order matters: request headers and properties first, then prepareSession(), then the
    // base initialization, then the reply and error destinations.
    try
    {
      final Message requestMessage = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);
      final Session session = (Session)state.getStateValue(ProcessStateKey.KEY_JMS_SESSION);

      // set any headers present on the JMS Request
      JmsMessageTypeFormatter.applyRequestHeaders(requestMessage, state);

      // set any properties present on the JMS Request
      JmsMessageTypeFormatter.extractProperties(requestMessage, state);

      // prepare the session
      this.prepareSession(session, state);

      super.initProcessState(state);

      final Destination replyTo = requestMessage.getJMSReplyTo();

      // The correlation id is stored only when there is a reply destination.
      if (replyTo != null)
      {
        state.putState(ProcessStateKey.KEY_JMS_REPLY_TO, replyTo);
        state.putState(ProcessStateKey.KEY_JMS_CORRELATION_ID,
          JmsMessageTypeFormatter.getCorrelationId(requestMessage));
      }

      if (this.policy.isSynchronous())
      {
        // A synchronous policy cannot answer without JMSReplyTo, so such requests are aborted.
        if (replyTo == null)
        {
          final String s = ManagedObjectUtil.describeWithName(this.getNetworkPolicy());
          final ErrorInfo error = ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("JMS_PROXY_NO_REPLY",
            s));

          throw new AbortException(error);
        }
      }
      else if (JmsMessageTypeFormatter.hasErrorDestination(requestMessage))
      {
        // Any earlier error destination is removed before the one from this request is stored.
        state.removeState(ProcessStateKey.KEY_JMS_ERROR_TO);
        state.putState(ProcessStateKey.KEY_JMS_ERROR_TO,
          JmsMessageTypeFormatter.createErrorDestination(session, requestMessage));
      }
    }
    catch (final AbortException e)
    {
      // Rethrown as is, so its ErrorInfo is kept. All other exceptions become a generic server
      // fault.
      throw e;
    }
    catch (final Exception e)
    {
      throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("JMS_PROXY_GET_ERR", e)));
    }
  }

  /*
   * (non-Javadoc)
   * @see com.ralreza.server.listener.AbstractListener#log(com.ralreza.server.listener.ProcessState)
   */
  @Override
  public void log(final ProcessState state)
  {
    if (log.isFineEnabled())
    {
      final Message request = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);
      // A null body is passed because only the request is logged here.
      final String s = JmsMessageTypeFormatter.formatLogParams(this.logFields, state, request, null);

      log.fine("JMS_PROXY_RECEIVED_REQUEST", s);
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ralreza.server.listener.AbstractListener#checkAuthentication(com.ralreza.server.listener.ProcessState,
   * com.ralreza.server.process.DataFunnel)
   */
  @Override
  public void checkAuthentication(final ProcessState state, final DataFunnel funnel) throws ConstraintException,
    AbortException, LowMemoryException
  {
    try
    {
      final Message request = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);

      // Without password authentication, no check is made here.
      if (this.policy.isPasswordAuth())
      {
        // Password Authentication: Get the information from the message.
        final String aclName = this.policy.getAclPolicyName();

        if (!JmsMessageTypeFormatter.checkPasswordAuth(request, state, aclName))
        {
          throw new AbortException(ErrorInfo.unauthorized());
        }

        final RequestProcessor proc = RequestProcessor.getInstance();

        // The ACL check runs first, then the check for the handler's user and domain.
        proc.checkAccess(state, aclName, FLAG_CLEAR, this.policy.getReferenceName());
        proc.checkAccess(state, this.userName, FLAG_SET, this.domainName);
      }
    }
    catch (final JMSException e)
    {
      final Exception e2 = e.getLinkedException();
      // The linked provider cause is preferred for the error text when present.
      final Exception e3 = e2 == null ? e : e2;

      throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("JMS_AUTH_ERR", e3)));
    }
  }

  /**
   * Sends the response message to the reply (or error) destination, then acknowledges the request message, recovers
   * the session, or forwards the request message to a backout or dead letter queue.
   *
   * @throws AbortException
   */
  @Override
  public void sendToClient(final ProcessState state, final DataFunnel funnel) throws AbortException
  {
    MessageProducer sender = null;
    final Session session = (Session)state.getStateValue(ProcessStateKey.KEY_JMS_SESSION);

    /**
     * Set when the message is discarded because there is no destination to send it to.
     */
    boolean discarded = false;
    
    // Computed before the try block so the finally block can use it. A read failure counts as a
    // redelivery.
    boolean firstDelivery = isFirstDelivery((Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE));

    try
    {
      /**
       * Check the process state. If we are currently in an error phase, check to see that a
       * response, error, BOQ or DLQ destination was provided. If not, there is no need to continue unless it
       * is the first delivery; we may acknowledge and exit.
       */
      if (state.isErrorPhase() && !this.hasReplyTo(state) && !this.hasErrorTo(state) && !this.hasBackoutQueue(state)
        && !this.hasDeadLetterQueue(state) && (!firstDelivery))
      {
        if (log.isFineEnabled())
        {
          log.fine("JMS_ACK_DISCARD");
        }

        discarded = true;
      }
      else
      {
        // ensure outbound protocol headers are set for content-encoding, etc.
        super.sendToClient(state, funnel);

        // Create and send the response.
        final Message response = this.createReplyMessage(session, funnel.getBytes(), state);

        // Null means no reply is sent. The acknowledgement decision in the finally block still
        // applies.
        sender = this.createReplyProducer(session, state);

        if (sender != null)
        {
          sender.send(response);
          response.clearBody();

          if (log.isFineEnabled())
          {
            final String msg = RequestProcessor.getBodyText(funnel, state);
            final String s = JmsMessageTypeFormatter.formatLogParams(this.logFields, state, response, msg);

            log.fine("JMS_PROXY_RESPONSE_SENT", s);
          }
        }
      }
    }
    catch (final DataFunnelExportException | JMSException | JmsProxyException e)
    {
      // The finally block still runs the acknowledge, recover or queue routing before this
      // propagates.
      throw new AbortException(ErrorInfo.serverFaultOf(e));
    }
    finally
    {
      boolean acknowledge = false;
      boolean sentToBoq = false;
      boolean sentToDlq = false;
      boolean recovered = false;
      
      /**
       * Check acknowledgement status.
       */
      boolean acknowledgeSent = this.shouldAcknowledge(state);
      
      /**
       * On a first delivery that should not be acknowledged, recover the session.
       */
      if ((!acknowledgeSent) && firstDelivery)
      {
        // An AbortException from recovery replaces any exception from the try block and skips the
        // rest of this finally block.
        this.recoverSession(state);
        recovered = true;
      }
      
      /**
       * Otherwise, if the message should not be acknowledged, send it to the BOQ or DLQ.
       */
      else if (!acknowledgeSent)
      {
        /**
         * If a BOQ was provided, send the message to it first.
         */
        if (this.hasBackoutQueue(state))
        {
          // BOQ failures are caught as Throwable so the DLQ can still be tried.
          try
          {
            this.sendToQueue(state, session, ProcessStateKey.KEY_JMS_BACKOUT_QUEUE,
              "JMS_SENDING_MSG_TO_BOQ");
            sentToBoq = true;
          }
          catch (final Throwable e)
          {
            this.logQueueFailure(state, "JMS_BACKOUT_QUEUE_FAILED", ProcessStateKey.KEY_JMS_BACKOUT_QUEUE, e);
          }
        }

        /**
         * Check to see if the message was sent to the BOQ; if not, send to the DLQ (if available).
         */
        if (!sentToBoq && this.hasDeadLetterQueue(state))
        {
          try
          {
            this.sendToQueue(state, session, ProcessStateKey.KEY_JMS_DLQ, "JMS_SENDING_MSG_TO_DLQ");
            sentToDlq = true;
          }
          catch (final Throwable e)
          {
            this.logQueueFailure(state, "JMS_DLQ_FAILED", ProcessStateKey.KEY_JMS_DLQ, e);
          }
        }
      }
   
      /**
       * Unless the session was recovered, the message should be acknowledged under the following cases:
       * 1. the message should be acknowledged (determined via shouldAcknowledge()).
       * 2. the message was sent to the BOQ or DLQ.
       * 3. the message was discarded because there was no place to send it.
       */
      if (!recovered && (acknowledgeSent || sentToBoq || sentToDlq || discarded))
      {
        acknowledge = true;
      }
         
      // acknowledge, if we should.
      if (acknowledge)
      {
        try
        {
          // This runs after any BOQ/DLQ send, which may read the request payload before it is
          // cleared here.
          this.acknowledgeMessage(state);
        }
        catch (final JMSException e)
        {
          final AbstractJmsListenerPolicy policy = this.getJmsPolicy();

          log.warning("JMS_ACK_FAILED", ManagedObjectUtil.describeWithName(policy), e);
        }
      }
      
      if (sender != null)
      {
        try
        {
          // The producer is closed last, and close errors are ignored.
          sender.close();
        }
        catch (final Exception e)
        {
          // ignored
        }
      }
    }
  }

  /**
   * Acknowledges the request message stored in the state, then clears its body.
   */
  private void acknowledgeMessage(final ProcessState state) throws JMSException
  {
    final Message response = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);

    response.acknowledge();
    response.clearBody();

    if (log.isFineEnabled())
    {
      this.logMessageInfo("JMS_ACK", response);
    }
  }

  /**
   * Fine-level log of a message's destination and id. Either value stays "N/A" if it is missing or
   * cannot be read.
   */
  private void logMessageInfo(final String key, final Message message)
  {
    String destination = "N/A";
    String id = "N/A";

    try
    {
      final Destination dest = message.getJMSDestination();

      if (dest != null)
      {
        destination = dest.toString();
      }

      id = message.getJMSMessageID();
    }
    catch (final JMSException e)
    {
      // only used for logging
    }

    log.fine(key, new Object[] {destination, id});
  }

  /**
   * Builds the outbound message for replies and for BOQ/DLQ copies. Null content aborts with
   * JMS_PROXY_NO_RESP.
   */
  private Message createReplyMessage(final Session session, final byte[] content, final ProcessState state)
    throws AbortException, JMSException, JmsProxyException
  {
    if (content == null)
    {
      throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("JMS_PROXY_NO_RESP")));
    }

    final int type = this.policy.getMessageType();
    final String field = this.policy.getField();

    final Message response = JmsMessageTypeFormatter.createMessage(type, session);

    //  set message headers
    Message requestMessage = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REPLY_MESSAGE);
    // Headers come from the reply message when one is stored, otherwise from the request.
    if (requestMessage == null)
    {
      requestMessage = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);
    }

    if (requestMessage != null)
    {
      JmsMessageTypeFormatter.copyMessageHeaders(requestMessage, response);
    }
    
    // set message payload
    JmsMessageTypeFormatter.setMessagePayload(session, response, field, content);

    // set the JMS Reply Properties
    JmsMessageTypeFormatter.applyReplyProperties(response, state, this.shouldCopyProperties());

    // prepare message for sending
    this.prepareMessage(response);

    return response;
  }

  /**
   * Returns null when nothing is to be sent. Synchronous policies always use JMSReplyTo.
   * Asynchronous ones use the error destination in the error phase when set, and honour the ignore
   * setting only outside it.
   */
  private MessageProducer createReplyProducer(final Session session, final ProcessState state) throws JMSException
  {
    Destination replyTo = (Destination)state.getStateValue(ProcessStateKey.KEY_JMS_REPLY_TO);
    final AbstractJmsListenerPolicy policy = this.getJmsPolicy();

    /**
     * For asynchronous policies...
     */
    if (!policy.isSynchronous())
    {
      /**
       * If we are currently in an error state, override reply destination with the error destination.
       */
      if (state.isErrorPhase())
      {
        final Destination errorTo = (Destination)state.getStateValue(ProcessStateKey.KEY_JMS_ERROR_TO);

        if (errorTo != null)
        {
          replyTo = errorTo;
        }
        /**
         * else use the regular reply destination; if it is available
         */
      }
      /**
       * Else we are in a non-error state. If this policy is configured to ignore the Reply To destination,
       * then do not send a reply message.
       */
      else if (policy.isIgnoreJmsReplyTo())
      {
        return null;
      }
    }

    /**
     * If resolveDestination() returns null, do not send anything.
     */
    final Destination sendTo = this.resolveDestination(session, replyTo);

    if (sendTo == null)
    {
      return null;
    }

    // The producer gets the delivery mode before it is returned.
    final MessageProducer producer = session.createProducer(sendTo);
    this.applyDeliveryMode(producer, state);
    return producer;
  }

  /**
   * Session.recover() makes the provider redeliver unacknowledged messages with JMSRedelivered
   * set. The next attempt then takes the BOQ/DLQ path instead of recovering again.
   */
  private void recoverSession(final ProcessState state) throws AbortException
  {
    try
    {
      final Session session = (Session)state.getStateValue(ProcessStateKey.KEY_JMS_SESSION);
      
      if (log.isFineEnabled())
      {
        this.logMessageInfo("JMS_RECOVER", (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE));
      }
      
      session.recover();
    }
    catch (final JMSException e)
    {
      final Exception e2 = e.getLinkedException();
      final Exception e3 = e2 == null ? e : e2;

      throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("JMS_RECOVER_ERR", e3)));
    }
  }
  
  /**
   * Passes control to the given filter set.
   *
   * @throws AbortException      if the filter processing aborts
   * @throws ConstraintException if a policy constraint is violated within a filter
   */
  @Override
  public void unmarshall(final ProcessState state, final DataFunnel funnel, final RequestHandler filterSet,
    final RequestContext requestContext) throws AbortException, ConstraintException
  {
    filterSet.process(requestContext, state, funnel);
  }

  /**
   * Decodes the content of the data funnel with the filters of the current processing phase and prepares the outbound
   * headers.
   *
   * @param state  the current process state
   * @param funnel object containing body of request or response
   */
  @Override
  public void marshall(final ProcessState state, final DataFunnel funnel) throws AbortException
  {
    // The filter set is chosen by phase. When it is null, one is borrowed from codecPool.
    final RequestHandler filterSet = state.getProcessAs() == ProcessState.ProcessAs.REQUEST
      ? state.getRequestFilter()
      : state.getResponseFilter();
    RequestHandler filters = filterSet;
    boolean pooled = false;

    try
    {
      if (filters == null)
      {
        if (log.isFineEnabled())
        {
          log.fine("HTPR_ENCODE_REVERTING");
        }

        filters = codecPool.acquireSimpleFilter();
        pooled = true;
      }

      try (final ByteArrayOutputStream bytef = new ByteArrayOutputStream())
      {
        // Note: no underlying resources in bytef so no close necessary

        // Decode content into the buffer and store it back in the funnel.
        funnel.setOutput(bytef);

        filters.decodeContent(state, funnel);
        funnel.writeOut();
        // The funnel's bytes are replaced by the decoded output that sendToClient() later reads.
        funnel.setBytes(bytef.toByteArray());
      }
      catch (final DataFunnelExportException e)
      {
        throw new AbortException(e);
      }
    }
    catch (final IOException e)
    {
      final ErrorInfo error = ErrorInfo.encodeFailed(e.getMessage());

      throw new AbortException(error, e);
    }
    catch (final RequestManagerException e)
    {
      // This runs before the finally block, so a pooled filter set is still held here.
      HttpUtil.applySecondaryEncoding(state, funnel, pooled, codecPool, log);

      final ErrorInfo error = ErrorInfo.encodeFailed(e.getMessage());

      throw new AbortException(error, e);
    }
    finally
    {
      // Borrowed filter sets are always returned, including on abort.
      if (pooled)
      {
        codecPool.release(filters);
      }
    }

    // Transfer the headers to the outbound headers to get them ready for marshalling.
    final MultiMap outbound = HttpUtil.prepareHeaders(state, this);
    HttpProcessor.logFilteredChallenge(outbound, state);

    // Set the new content type based on the filters that were applied.
    final String mimeType = state.getContentType();

    // Content-Type is replaced only when the filters set a content type.
    if (mimeType != null)
    {
      outbound.replace("Content-Type", mimeType);
    }
  }

  /**
   * Returns the JMS listener policy associated with this listener. Shortcut for
   * ((AbstractJmsListenerPolicy)this.getNetworkPolicy()).
   *
   * @return the listener's policy
   */
  public AbstractJmsListenerPolicy getJmsPolicy()
  {
    return (AbstractJmsListenerPolicy)this.getNetworkPolicy();
  }

  /*
   * (non-Javadoc)
   * @see com.ralreza.server.listener.AbstractListener#getPolicy()
   */
  @Override
  public final AbstractNetworkPolicy getNetworkPolicy()
  {
    return this.policy;
  }

  /**
   * Build request matchable from JMS receive message
   *
   * @param state current process state
   * @return request matchable
   */
  public JmsRequestSource buildMatchable(final ProcessState state)
  {
    final Message message = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);
    final String field = this.policy.getField();
    final int messageTypes = this.policy.getAllowedMessageTypes();

    return new JmsRequestSource(field, messageTypes, message);
  }

  /**
   * Indicates whether inbound JMS message properties should be copied to outbound messages. By default this method
   * returns false.
   *
   * @return true if message properties should be copied to outbound messages, false otherwise
   */
  protected boolean shouldCopyProperties()
  {
    return false;
  }

  private void applyDeliveryMode(final MessageProducer producer, final ProcessState state) throws JMSException
  {
    final AbstractJmsListenerPolicy policy = this.getJmsPolicy();

    // When the request is missing, the producer keeps its default delivery mode.
    if (policy.isUseRequestDeliveryMode())
    {
      final Message requestMessage = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);

      if (requestMessage != null)
      {
        final int requestDeliveryMode = requestMessage.getJMSDeliveryMode();

        producer.setDeliveryMode(requestDeliveryMode);
      }
    }
    else
    {
      final int configuredDeliveryMode = policy.getReplyDeliveryMode();

      producer.setDeliveryMode(configuredDeliveryMode);
    }
  }

  private boolean hasReplyTo(final ProcessState state)
  {
    return (state.getStateValue(ProcessStateKey.KEY_JMS_REPLY_TO) != null);
  }

  private boolean hasDeadLetterQueue(final ProcessState state)
  {
    return (state.getStateValue(ProcessStateKey.KEY_JMS_DLQ) != null);
  }

  private boolean hasBackoutQueue(final ProcessState state)
  {
    return (state.getStateValue(ProcessStateKey.KEY_JMS_BACKOUT_QUEUE) != null);
  }

  private boolean hasErrorTo(final ProcessState state)
  {
    return (state.getStateValue(ProcessStateKey.KEY_JMS_ERROR_TO) != null);
  }

  /**
   * Send message to DLQ or BOQ
   *
   * @param state process state
   * @param session session to use
   * @param destinationKey key to use to get destination
   * @param messageKey key to use to generate message
   * @throws JMSException
   * @throws JmsProxyException 
   * @throws AbortException 
   */
  private void sendToQueue(final ProcessState state, final Session session, final ProcessStateKey destinationKey,
    final String messageKey) throws JmsProxyException, JMSException, AbortException
  {
    // The state body is preferred. Otherwise the payload is taken from the request, using the
    // default message type when the state has an error. If both are null, createReplyMessage()
    // aborts.
    byte[] payloadBytes = state.getBodyBytes();
    // Without a body in the process state, take the payload from the request message.
    if (payloadBytes == null)
    {
      final Message request = (Message)state.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);
      
      if (request != null)
      {
        final String field = this.policy.getField();
        final int messageTypes;
    
        if (state.hasError())
        {
          messageTypes = JmsMessageTypeFormatter.getDefaultMessageType();
        }
        else
        {
          messageTypes = this.policy.getAllowedMessageTypes();
        }
        payloadBytes = JmsMessageTypeFormatter.extractPayload(request, field, messageTypes);
      }
    }

    final Message newRequest = this.createReplyMessage(session, payloadBytes, state);
    final Destination destination = (Destination)state.getStateValue(destinationKey);

    // Attach the error message.
    final Destination resolvedDestination = this.resolveDestination(session, destination);
    final ErrorInfo errorInfo = state.getErrorState();

    // The error text travels in the fs_error_msg property.
    if (errorInfo != null)
    {
      newRequest.setStringProperty(ERROR_MESSAGE_PROPERTY, errorInfo.getEffectiveReason());
    }

    // The producer is closed by try-with-resources whether or not the send succeeds.
    try (final MessageProducer producer = session.createProducer(resolvedDestination))
    {
      this.applyDeliveryMode(producer, state);
      producer.send(newRequest);

      if (log.isFineEnabled())
      {
        log.fine(messageKey, resolvedDestination.toString());
      }
    }
  }

  /**
   * Determine if an acknowledgement should be sent
   *
   * @param state the process state
   * @return true if acknowledgement should be sent
   */
  private boolean shouldAcknowledge(final ProcessState state)
  {
    final boolean shouldAck;

    if (state.isErrorPhase())
    {
      shouldAck = (state.getEndTime() != 0);
    }
    else
    {
      shouldAck = true;
    }

    return shouldAck;
  }

  /*
   * A queue failure is a warning
   */
  private void logQueueFailure(final ProcessState state, final String messageKey, final ProcessStateKey destinationKey,
    final Throwable error)
  {
    // Callers check for the queue first, so the destination is non-null here.
    final String destination = ((Destination)state.getStateValue(destinationKey)).toString();
    
    log.warning(messageKey, destination, error);
  }
  
  /**
   * Checks if a received message is a first delivery attempt
   * @param message the received message
   * @return true if it is a first delivery, false otherwise
   */
  protected boolean isFirstDelivery(final Message message)
  {
    // On a JMSException the result stays false, so the message is handled as a redelivery.
    boolean firstDelivery = false;
    try
    {
       firstDelivery = !message.getJMSRedelivered();
    }
    catch (final JMSException e)
    {
      // considered not a first delivery
    }
    
    return firstDelivery;
  }
  
  /**
   * Returns the JNDI context used when creating the destination. Extensions may override this method.
   * 
   * @return the context to use for lookup; the default is <code>null</code>.
   */
  protected Context getJndiContext()
  {
    return null;
  }
  
  /**
   * Checks whether a message is within the redelivery limit. A first delivery is always within the limit; a
   * redelivery is within the limit only if the delivery count property exists and does not exceed the limit plus
   * the original delivery.
   * @param message the received JMS Message
   * @param limit the maximum number of retries
   * @return true if the message is within the redelivery limit
   */
  protected boolean isRedeliveryWithinLimit(Message message, int limit)
  {
    // Example: with limit 3, delivery counts 1 to 4 pass and 5 fails. A redelivery without
    // JMSXDeliveryCount, or any JMSException, gives false.
    boolean result = false;
    try
    {
      if (!message.getJMSRedelivered())
      {
        // first delivery
        result = true;
      }
      else 
      {
        // if we are in a redelivery and delivery count property exists
        // we can check it
        if (message.propertyExists(DELIVERY_COUNT_PROPERTY))
        {
          // a redelivery so we need to check JMS property
          int deliveryCount = message.getIntProperty(DELIVERY_COUNT_PROPERTY);
          // delivery count includes original so limit is limit+1
          if (deliveryCount <= (limit+1))
          {
            result = true;
          }
        }
      }
    }
    catch (JMSException e)
    {
      // result stays false
    }
    return result;
  }
  
  /**
   * Returns {@code true} when the connection thread exists and reports that it has started.
   *
   * @return {@code true} if the connection thread is active and in the started state
   */
  public boolean isConnected()
  {
    synchronized (this.lock)
    {
      // The thread must exist and report that it has started.
      return this.connectionThread != null && this.connectionThread.isStarting();
    }
  }

  /**
   * @see com.ralreza.server.listener.AbstractListener#getMatchable
   */
  @Override
  public RequestContext getMatchable(final ProcessState state)
  {
    return buildMatchable(state);
  }
}
