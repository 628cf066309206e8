package com.ralreza.server.listener.jms;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.UnavailableException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.MultiMap;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Queue;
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
 * Thread that processes incoming requests from the JMS Connector. A single Connector instance can have many SenderThreads.
 */
public class JmsSenderThread extends Thread implements ExceptionListener
{
    /**
     * Shared system logger; request-level policy log settings are applied per thread in run().
     */
    protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /**
     * Idle wait per turn in the queue: 10 s, or 10000 ms. A thread given no work in that time
     * shuts itself down.
     */
    public static final int WAIT_SECONDS = 10;
    /**
     * Upper bound for awaitStart: 30 s, or 30000 ms, measured from the first wait.
     */
    public static final long START_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30); 

    private final Queue<JmsSenderThread> senderQueue;

    private Destination replyDestination; // may be null if a ReplyTo destination is required for each request message
    private JmsExchange currentProcess;
    private static boolean sharedFlag;

    private final JmsRemoteListener connector;
    private boolean running;
    private Connection connection;
    private Session session;
    private MessageProducer producer; // may be null if the request destination is not fixed
    private Throwable startupFailure;

    /**
     * A non-null process is handled on the first loop pass without joining the queue. The thread
     * is a daemon, so an idle sender never holds the JVM open.
     */
    public JmsSenderThread(Queue<JmsSenderThread> queue, JmsRemoteListener theConnector, JmsExchange theProcess)
    {
        super("JmsSenderThread");
        this.setDaemon(true);
        senderQueue = queue;
        connector = theConnector;
        currentProcess = theProcess;
    }

    /**
     *  Get a Connection and Session and set resources for the JMS Policy as well as
     *  setting the Exception Listener to capture all Connection Exception events that
     *  are thrown synchronously.
     *  
     *  This functionality is encapsulated in this connect() method to be called from the 
     *  SenderThread.run() method.
     *  
     * @throws JmsProxyException
     */
    private void connect() throws JmsProxyException
    {
        try
        {
            // The listener is registered before start() so that connection failures reported after
            // the start reach onException.
            connection = connector.createConnection();
            connection.setExceptionListener(this);
            connection.start();
            // The session is not transacted and uses auto-acknowledge, so each send stands on its
            // own.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            AbstractJmsRemotePolicy jmsPolicy = connector.getJmsPolicy();
            // A dynamic destination leaves the shared producer null. sendRequest then creates and
            // closes its own producer for every request.
            if (jmsPolicy.getReqDestinationType().isDynamic())
            {
                // destination will have to be determined for each request
                // producer will be created when the message is sent
                producer = null;
            }
            else
            {
                Destination fixedDestination = connector.createRequestDestination(session, null);
                producer = session.createProducer(fixedDestination);
            }

            // No fixed reply destination is created when each request brings or creates its own,
            // or when an asynchronous policy names none. In those cases replyDestination stays
            // null.
            if (jmsPolicy.isPropagateReplyTo() || jmsPolicy.isRepQueueTemp()
                || (StringUtils.isEmpty(jmsPolicy.getRepDestination()) && !jmsPolicy.isSynchronous()))
            {
                // The Reply Destination will be created with each Request Message, so we don't need a replyDestination
                replyDestination = null;
            }
            else
            {
                // The Reply Destination is created once
                replyDestination = connector.createReplyDestination(session, null);
            }

            // Set only after every resource exists. awaitStart and assignProcess treat running as
            // "connected and ready".
            running = true;
        }
        catch (JMSException e)
        {
            // run() keeps this as startupFailure, and awaitStart rethrows it unchanged.
            throw toProxyException(e);
        }
    }

    /**
     * Assign a process to this SenderThread. This method synchronizes on the instance to ensure
     * it isn't already processing a request.
     *
     * @param process  The process to hand off.
     */
    public void assignProcess(JmsExchange process)
    {
        // A sender holds at most one process at a time. It must be running and idle, or the
        // hand-off fails rather than overwriting work.
        synchronized (this)
        {
            if (!running)
            {
                throw new IllegalStateException("JMS Sender is not running");
            }
            if (currentProcess != null)
            {
                throw new IllegalStateException("There is a JMS process being handled");
            }
            currentProcess = process;
            // Wakes the wait in run() so the process is handled at once rather than after the idle
            // timeout.
            notifyAll();
        }
    }

    /**
     * Executes requests as they are delivered by the Connector. The processing of the request is delegated to the
     * {@link #sendRequest(ProcessState, DataFunnel)} method.
     */
    @Override
    public void run()
    {
        /*
         * Do connect() outside of the synchronize block and store any thrown exception.
         */
        try
        {
            // On failure the thread ends with running still false. awaitStart then reports the
            // stored failure.
            connect();
        }
        catch (Throwable t)
        {
            startupFailure = t;
            return; // shutting down...
        }
        // Startup is complete; any caller blocked in awaitStart can now see running == true.
        synchronized (this)
        {
            // wake up anyone waiting on the awaitStart method
            notifyAll();
        }
        while (running)
        {
            synchronized (this)
            {
                if (currentProcess == null)
                {
                    try
                    {
                        // Sign-up for work...
                        senderQueue.add(this);
                        // Re-registers on every idle pass. The wait ends on assignProcess, on
                        // shutdown, or after WAIT_SECONDS. Any wake-up with no process assigned
                        // ends the thread.
                        this.wait(TimeUnit.SECONDS.toMillis(WAIT_SECONDS));
                        // If we received no work, shut down...
                        if (currentProcess == null)
                        {
                            shutdown();
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        ie.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        // Per-request logging context. The finally block clears it so the next
                        // request on this reused thread does not inherit it.
                        DocIdentificationManager.setContext(currentProcess.getDocumentId());
                        TypedLogger.setPolicyConfig(currentProcess.getLogConfig());
                        sendRequest(currentProcess.getProcessState(), currentProcess.getDataFunnel());
                    }
                    catch (Throwable e)
                    {
                        // The failure is recorded under the exchange's own monitor, the same one
                        // the completion signal below uses.
                        synchronized (currentProcess)
                        {
                            currentProcess.setFailure(e);
                        }
                    }
                    finally
                    {
                        synchronized (currentProcess)
                        {
                            // A failure may have already been set
                            // Indicate we are done
                            currentProcess.setCompleted(true);
                            currentProcess.notifyAll();
                        }
                        // Clearing the process makes the next loop pass put this thread back in
                        // the queue.
                        currentProcess = null;
                        DocIdentificationManager.clearContext();
                        TypedLogger.setPolicyConfig((PolicyLogConfig)null);
                    }
                }
            }
        }
    }

    /**
     * Determine if this thread is still running.
     *
     * @return True if {@link #run()} has not completed.
     */
    public boolean isRunning()
    {
        synchronized (this)
        {
            return running;
        }
    }

    /**
     * Sends a JMS Request using the process state information.
     *
     * @param context the ProcessState context that conveys request data and properties.
     * @param funnel the data that will be set into the request message.
     * @throws AbortException If an error occurs sending the request.
     */
    public void sendRequest(ProcessState context, DataFunnel funnel) throws AbortException
    {
        // Either a producer made for this request (dynamic destination) or the shared one. Only
        // the former is closed in finally.
        MessageProducer myProducer = null;
        AbstractJmsRemotePolicy policy = connector.getJmsPolicy();
        try
        {
            // create the message
            Message requestMessage = JmsMessageTypeFormatter.createMessage(policy.getReqMessageType(), session);

            // On a repeated send the first message stays in the process state, and only its
            // properties move to the new message. On a first send the new message is stored.
            Message existingMessage = (Message)context.getStateValue(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE);
            if (existingMessage == null)
            {
                context.putState(ProcessStateKey.KEY_JMS_REQUEST_MESSAGE, requestMessage);
            }
            else
            {
                // The request message already exists, so copy all JMS message properties to the new requestMessage
                // instance
                JmsMessageTypeFormatter.copyMessageProperties(existingMessage, requestMessage);
            }

            // set the bodyText to the field
            String field = policy.getReqField();
            // The body comes from the funnel. An export failure there becomes an AbortException
            // with a server fault.
            JmsMessageTypeFormatter.setMessagePayload(session, requestMessage, field, funnel.getBytes());
            JmsMessageTypeFormatter.applyHeaders(requestMessage, context, connector.supportsRetry());

            // Determine the producer
            if (policy.getReqDestinationType().isDynamic())
            {
                // The destination is determined for each request
                Destination dynamicRequestDestination = connector.createRequestDestination(session, context);
                myProducer = session.createProducer(dynamicRequestDestination);
            }
            else
            {
                myProducer = producer;
            }

            final Destination replyTo;
            // ReplyTo precedence: a JMSReplyTo request header first, then a destination created
            // per request, then the fixed replyDestination, which may be null.
            if (hasReplyTo(context))
            {
                String jmsReplyTo = getReplyToName(context);
                Context namingContext = connector.getInitialContext();
                replyTo = JmsMessageTypeFormatter.lookupDestination(jmsReplyTo, policy.isRepTopic(), namingContext,
                    session);
            }
            else if (policy.isPropagateReplyTo() || policy.isRepQueueTemp())
            {
                // If a ReplyTo is propagated or a temporary response Queue is requested
                // create a ReplyTo destination for the message
                replyTo = connector.createReplyDestination(session, context);
            }
            else
            {
                replyTo = replyDestination;
            }

            if (policy.isSynchronous())
            {
                JmsSyncSender sync = null;
                try
                {
                    sync = new JmsSyncSender(connection, session, myProducer, replyTo, connector, context, funnel);
                    // For synchronous sends ReplyTo is always set, even to null.
                    requestMessage.setJMSReplyTo(replyTo); // attach a ReplyTo to the message
                    final Message replyMessage = sync.sendAndReceive(requestMessage, policy, existingMessage);

                    // Handle replies from synchronous requests
                    if (context.hasState(ProcessStateKey.KEY_JMS_REPLY_MESSAGE))
                    {
                        // remove an existing KEY_JMS_REPLY_MESSAGE from ProcessState
                        context.removeState(ProcessStateKey.KEY_JMS_REPLY_MESSAGE);
                    }
                    // set the reply message into the ProcessState
                    context.putState(ProcessStateKey.KEY_JMS_REPLY_MESSAGE, replyMessage);
                }
                finally
                {
                    if (sync != null) // if the sync-sender is created in the try block
                    {
                        // Runs whether or not the exchange succeeded, once the sync sender exists.
                        sync.reset();
                    }
                }
            }
            else
            {
                if (replyTo != null)
                {
                    requestMessage.setJMSReplyTo(replyTo); // attach the ReplyTo only if the replyDest is not null
                }
                // Producer settings are applied on each send because a fixed producer is shared by
                // all requests on this thread.
                myProducer.setDeliveryMode(policy.getReqDeliveryMode());
                JmsMessageTypeFormatter.applyProducerSettings(myProducer, policy, existingMessage);
                JmsMessageTypeFormatter.applyProducerDefaults(myProducer, policy, existingMessage);
                myProducer.send(requestMessage);
                // The guard avoids building the body text for the log when fine logging is off.
                if (logger.isFineEnabled())
                {
                    logger.fine("JMS_REQUEST_MESSAGE",
                        JmsMessageTypeFormatter.formatLogParams(connector.getProperties(), context, requestMessage,
                            RequestProcessor.getBodyText(funnel, context)));
                }
            }
        }
        catch (DataFunnelExportException e)
        {
            throw new AbortException(ErrorInfo.serverFaultOf((Throwable)e));
        }
        catch (JmsProxyException e)
        {
            // Store the cause to the ProcessState for logging
            context.removeState(ProcessStateKey.KEY_JMS_EXCEPTION);
            // Any earlier exception in the state is replaced by the cause of this one.
            context.putState(ProcessStateKey.KEY_JMS_EXCEPTION, e.getCause());
            // A transient failure becomes UnavailableException, which carries the context.
            // Everything else aborts.
            if (connector.isTransientFailure(e))
            {
                throw new UnavailableException(e, context);
            }
            else
            {
                throw new AbortException(ErrorInfo.serverFaultOf((Throwable)e));
            }
        }
        catch (JMSException e)
        {
            // Store the linked exception for troubleshooting
            Exception linkedException = e.getLinkedException();
            if (linkedException != null)
            {
                context.removeState(ProcessStateKey.KEY_JMS_EXCEPTION);
                context.putState(ProcessStateKey.KEY_JMS_EXCEPTION, linkedException);
            }

            /*
             * For the purpose of the error message use the linkedException if there is one, otherwise use the JMS Exception.
             */
            Exception processedException = linkedException != null ? linkedException : e;

            // For a linkedException that is a transient failure,
            // the original JMSException is propagated.
            if (linkedException != null && connector.isTransientFailure(linkedException))
            {
                // Only a transient linked exception leads to UnavailableException. A JMSException
                // without a linked exception always aborts.
                throw new UnavailableException(e, context); // e is the JMSException
            }

            throw new AbortException(ErrorInfo.serverFaultOf((Throwable)processedException), processedException);
        }
        finally
        {
            // The shared producer is closed only by shutdown(). A per-request producer is closed
            // here on every path.
            if (policy.getReqDestinationType().isDynamic() && myProducer != null)
            {
                // close the local producer which is only used in this method
                try
                {
                    myProducer.close();
                }
                catch (JMSException e)
                {
                    JmsProxyException proxyException = toProxyException(e);
                    throw new AbortException(ErrorInfo.serverFaultOf((Throwable)proxyException));
                }
            }
        }
    }


    private String getReplyToName(ProcessState context)
    {
        // Called only after hasReplyTo returned true, so the headers are not null here.
        return (context.getRequestHeaders().get("JMSReplyTo"));
    }

    private boolean hasReplyTo(ProcessState context)
    {
        MultiMap reqHeaders = context.getRequestHeaders();
        // Null request headers count as no ReplyTo.
        return (reqHeaders != null && reqHeaders.contains("JMSReplyTo"));
    }

    /**
     * Shutdown this Runnable instance so it is ready for garbage collection by making both Connection and Session
     * unreferenced.
     */
    public void shutdown()
    {
        // Leaving the queue first keeps the connector from handing this thread new work while it
        // closes.
        senderQueue.remove(this);
        synchronized (this)
        {
            // Repeat calls return here, so resources are closed and onStop is called at most once
            // per started thread.
            if (!running)
            {
                return;
            }
            running = false;
            // Wakes run() so its loop sees running == false and exits. It also wakes any
            // awaitStart caller.
            notifyAll();
        }

        if (connection != null)
        {
            try
            {
                // Close failures are ignored so the remaining resources are still closed and the
                // connector is still notified.
                connection.close();
            }
            catch (JMSException e)
            {
                // no-op
            }
        }

        if (session != null)
        {
            try
            {
                session.close();
            }
            catch (JMSException e)
            {
                // no-op
            }
        }

        if (producer != null)
        {
            try
            {
                producer.close();
            }
            catch (JMSException e)
            {
                // no-op
            }
        }

        // Called only once running was true and has now been cleared.
        connector.onStop();

    }

    /**
     * Exception handler on the JMS Connection rather than just the sender
     */
    @Override
    public void onException(JMSException e)
    {
        // Called on the JMS provider's thread, not this one. A waiting exchange is failed first,
        // then the sender shuts down.
        try
        {
            JmsProxyException proxyException = toProxyException(e);
            failCurrentProcess(proxyException);

            String policyName = ManagedObjectUtil.describeWithName(connector.getJmsPolicy());
            logger.warning("JMS_PROXY_CALLBACK", policyName, proxyException);
        }
        finally
        {
            // failCurrentProcess set a document context on the provider's thread, so it is cleared
            // here.
            DocIdentificationManager.clearContext();
            shutdown();
        }
    }

    private JmsProxyException toProxyException(JMSException e)
    {
        // Keeps the JMS message, takes the linked exception as cause, and copies the original
        // stack trace.
        JmsProxyException proxyException = new JmsProxyException(e.getMessage(), e.getLinkedException());
        proxyException.setStackTrace(e.getStackTrace());
        return proxyException;
    }

    /**
     * Signal any {@link JmsExchange} waiting on this sender that the exception has occurred on the connection.
     */
    private void failCurrentProcess(Exception exception)
    {
        // With no process assigned there is nobody to signal. Failure is set before completion so
        // a woken waiter sees both.
        if (currentProcess != null)
        {
            synchronized (currentProcess)
            {
                DocIdentificationManager.setContext(currentProcess.getDocumentId());
                currentProcess.setFailure(exception);
                currentProcess.setCompleted(true);
                currentProcess.notifyAll();
            }
        }
    }

    /**
     * Wait for the JMS Connection and Session to be established. The run() method of this Runnable instance must be
     * executed.
     *
     * @throws JmsProxyException {@link com.ralreza.server.listener.jms.JmsProxyException} if the connection or session
     *        could not be established.
     */
    public void awaitStart() throws JmsProxyException
    {
        // If there is a startupFailure clean-up has already been done by the running thread
        synchronized (this)
        {
            long initialTime = System.currentTimeMillis();
            long finalTime = initialTime;
            // Stops on a startup failure, on readiness, or after 30000 ms have elapsed. isRunning
            // re-enters the monitor already held here.
            while (startupFailure == null && !isRunning()
                && finalTime - initialTime < START_TIMEOUT_MILLIS) 
            {
                try
                {
                    this.wait(START_TIMEOUT_MILLIS); 
                    finalTime = System.currentTimeMillis();
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }
            }
        }
        // A JmsProxyException from connect() is rethrown unchanged. Any other startup throwable is
        // wrapped below.
        if (startupFailure instanceof JmsProxyException)
        {
            throw (JmsProxyException)startupFailure;
        }

        if (startupFailure != null)
        {
            // The Connection/Session could not be created
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JMS_PROXY_START_FAILED"), startupFailure);
        }

        // No failure and still not running means the 30 s limit passed.
        if (!isRunning())
        {
            throw new JmsProxyException(ResourceBundleWrapper.LOGGING.getString("JMS_PROXY_START_TIMED"));
        }
    }
}
