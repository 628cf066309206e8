package com.ralreza.server.cli;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Derived classes may use this class as a base from which to derive command states that shall prompt for
 * parameters periodically throughout their operation.  Whenever prompting is needed, an instance of this class
 * dispatches the request, waits for input from the user, and calls back to the derived class's
 * performCallback() implementation, which runs on a separate thread, to continue its usual operation.
 */
public abstract class AbstractDynamicParamState extends BaseCliState implements Runnable
{
    /**
     * These are session attribute keys. They carry the callback thread and a pending prompt from
     * one CLI request to the next.
     */
    private static final String callBackThreadKey = "AbstractDynamicParamState.callBackThread";
    private static final String promptKey = "AbstractDynamicParamState.prompt";
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
    /**
     * 5 minutes is 300000 ms.
     */
    private static final long callbackTimeoutMillis = TimeUnit.MINUTES.toMillis(5L);
    /**
     * This is only read and incremented under the class lock in startCallback.
     */
    private static long callbackThreadCount;

    /**
     * These fields are shared with the callback thread and are only touched under this object's
     * monitor.
     */
    private CliResponse prompt;
    private boolean promptAbort;
    private DynamicParamStateException dynamicParamException;
    private String userResponse;
    private boolean responseTimedOut;
    private CliSession currentContext;


    public AbstractDynamicParamState(String name, CliCommandNode parent)
    {
        super(name, parent);
    }

    @SuppressWarnings("unchecked")
    private static void storeCallbackThread(CliSession state, Thread t)
    {
        state.getAttributes().put(callBackThreadKey, t);
    }

    /**
     * Derived classes must provide: Their simple version of the run() method.
     * @throws DynamicParamStateException Signifies that the derived class wants to have the framework take the follow-on
     * actions.
     */
    @SuppressWarnings("JavaDoc")
    protected abstract void  performCallback() throws DynamicParamStateException ;

    /**
     * @param state
     * @return The instance of the call-back thread that's currently in transit between calls to CLI framework
     * methods, or null if there is none.
     */
    private static Thread getCallbackThread(CliSession state)
    {
        return (Thread)state.getAttributes().get(callBackThreadKey);
    }

    protected final synchronized CliSession getContext()
    {
        return currentContext;
    }

    @Override
    public CliCommandNode describe(CliArgument args, CliSession state)
    {
        return super.describe(args, state);
    }

    /* Copies the pending prompt into the response. */
    @Override
    public void prepareResponse(CliResponse response, CliSession state)
    {
        synchronized (this)
        {
            // This resets the flags but reuses a callback thread already kept in the session. It
            // also picks up a prompt saved by handleInput, so the loop below may not wait at all.
            startCallback(state);

            // The loop ends when the callback thread posts a prompt through awaitUserResponse or
            // finishes, which sets promptAbort. It also guards against spurious wakeups.
            while (prompt == null  &&  !promptAbort)
            {
                try
                {
                    this.wait();
                }
                catch (Exception e)
                {
                    // squelch
                }
            }

            if(promptAbort)
            {
                response.setMessage(ResourceBundleWrapper.CLI.getString("message.enterToContinue"));
            }
            else
            {
                response.setPromptText(prompt.getPromptText());
                response.setDefaultValue(prompt.getDefaultValue());
                response.setChoices(prompt.getChoices());
                response.setType(prompt.getType());
                response.write(prompt.getBody());
                response.write(prompt.getHint());
                response.setTitle(prompt.getTitle());
                response.setMasked(prompt.isMasked());
                response.setMessage(prompt.getMessage());
                response.setOptions(prompt.getOptions());
            }
        }
    }

    /**
     * Instances of this class run within separate threads.
     */
    @Override
    public final void run()
    {

        try
        {
            performCallback();

            synchronized (this)
            {
                log.finer("Callback completed cleanly.");

                // promptAbort also means "callback finished". It releases the waits in
                // prepareResponse and handleInput.
                promptAbort = true;     // HACK:  hijack another safe flag to get us out
                this.notifyAll();
            }
        }
        catch (RuntimeException exception)
        {
            synchronized (this)
            {
                log.fine("Callback thread caught unexpected exception", exception);

                promptAbort = true;  // HACK:  hijack another safe flag to get us out
                dynamicParamException = new DynamicParamStateException(ResourceBundleWrapper.LOGGING.getString("CLI_BDPS_INTERNAL_ERROR"), exception, true);
                this.notifyAll();
            }
        }
        catch (DynamicParamStateException e)
        {

            synchronized (this)
            {
                log.fine("Caught dynamic param exception", e);

                promptAbort = true;  // HACK:  hijack another safe flag to get us out
                dynamicParamException = e;
                this.notifyAll();
            }
        }

        log.finer("Thread: \"" + Thread.currentThread().getName() + "\" exiting");

    }

    /**
     * Waits for the current user's response and returns whatever the user types.
     */
    protected final synchronized String awaitUserResponse(CliResponse prompt) throws DynamicParamStateException
    {

        // The prompt is cloned so the caller may reuse its own object. The waiting request thread
        // cannot run until this method releases the lock in wait.
        this.prompt = prompt.clone();
        this.notifyAll();   // use this just to awaken the paused packaging thread
        // This is cleared so an earlier answer is not returned for the new prompt.
        userResponse = null;

        while (userResponse == null  &&  !responseTimedOut)
        {
            try
            {
                long t0 = System.currentTimeMillis();
                this.wait(callbackTimeoutMillis);
                long t1 = System.currentTimeMillis();

                if (userResponse == null)
                {
                    // A timeout counts only when the full wait elapsed with no answer. Early
                    // wakeups go round the loop again.
                    responseTimedOut = ((t1 - t0) >= callbackTimeoutMillis);  // wait() may return before the timeout
                }
            }
            catch (Exception e)
            {
                // squelch
            }
        }

        if(responseTimedOut)
        {
            // The retry flag is true, so handleInput leaves the user on this node.
            throw new DynamicParamStateException(ResourceBundleWrapper.LOGGING.getString("CLI_BDPS_USER_ABORT"), true);
        }

        return userResponse;
    }

    /**
     * This stays on this node while a live callback thread is kept in the session and has not
     * finished.
     */
    private synchronized CliCommandNode nextState(CliSession state)
    {
        removeCallbackThreadFromTransit(state);

        if (isCallbackActive(state))
        {
            log.finer("Returning nextState: this");
            return this;
        }

        log.finer("Returning nextState: _nextState");
        return getNextState();
    }

    private synchronized void setUserResponse(String str)
    {
        userResponse = str;
        this.notifyAll();
    }

    private synchronized boolean isCallbackActive(CliSession state)
    {
        Thread t = getCallbackThread(state);

        if (t == null)
        {
            log.finer("Returning callback is NOT active: No callback thread in transit");
            return false;
        }

        if (promptAbort)
        {
            log.finer("Returning callback is NOT active: _promptAbort is true");
            return false;
        }

        if (t.isAlive())
        {
            log.finer("Returning callback is active: thread is present and alive");
            return true;
        }

        log.finer("Returning callback is NOT active: thread is NOT alive");
        return false;
    }

    /* If the operation is interrupted, we still need to let go of all threads etc. */
    @Override
    public CliCommandNode cancel(CliSession state, CommandOutput output)
    {
        synchronized (this)
        {
            abortPrompt(state);
        }
        return super.cancel(state, output);
    }

    private synchronized void abortPrompt(CliSession state)
    {
        promptAbort = true;
        // This lets awaitUserResponse leave its loop and throw, so the callback thread can end.
        responseTimedOut = true;    // hijack this since no one else will ever see it
        removeCallbackThreadFromTransit(state);
        this.notifyAll();
    }

    /**
     * Dispatches the user response UR to the run() method in our call-back thread. This method is synchronized with
     * the run() method.
     */
    @Override
    public CliCommandNode handleInput(String userInput, CliSession state) throws CliException
    {
        synchronized (this)
        {
            setUserResponse(userInput);

            // This is cleared so the wait below is for the next prompt, not the one just answered.
            prompt = null;

            while (prompt == null  &&  !promptAbort)
            {
                try
                {
                    this.wait();
                }
                catch (Exception e)
                {
                   // squelch
                }
            }

            if (promptAbort)
            {
                if (dynamicParamException != null)
                {
                    // nextState runs first so the finished thread is dropped from the session.
                    // With retry set, the user is sent back to this node.
                    CliCommandNode retry = nextState(state);
                    if (dynamicParamException.getRetry())
                    {
                      retry = this;
                    }
                    throw new CliException(dynamicParamException.getMessage(), retry, dynamicParamException);
                }
            }
            else
            {
                // This is saved so the next prepareResponse, whose reset clears the prompt field,
                // can still show it.
                state.getAttributes().put(promptKey, prompt);
            }

            return nextState(state);
        }
    }

    /**
     * Resets the prompt and response state.
     */
    private synchronized void resetState()
    {
        userResponse = null;
        responseTimedOut = false;
        prompt = null;
        promptAbort = false;

        dynamicParamException = null;
        currentContext = null;

        this.notifyAll();
    }

    @Override
    public CliCommandNode execute(CliSession state, CommandOutput operationIssues) throws CliException
    {
        CliCommandNode nextState = nextState(state);

        // The callback is still running, so the base finish is not run yet.
        if (nextState == this)
        {
            return nextState;
        }

        // After a callback error, the base finish is skipped.
        if (dynamicParamException != null)
        {
            return nextState;
        }

        super.execute(state, operationIssues);
        return nextState;
    }

    private synchronized void startCallback(CliSession state)
    {
        resetState();

        currentContext = state;

        Map<String, Object> attributes = state.getAttributes();

        prompt = (CliResponse)attributes.get(promptKey);
        attributes.remove(promptKey);


        // A new thread starts only when none is kept in the session. Names run BDPS-CALLBACK-0, -1
        // and so on. As a daemon it does not hold the JVM open.
        if (getCallbackThread(state) == null)
        {
            Thread t;

            synchronized (AbstractDynamicParamState.class)
            {
                t = new Thread(this, "BDPS-CALLBACK-" + callbackThreadCount++);
            }

            storeCallbackThread(state, t);
            t.setDaemon(true);
            t.start();
        }
    }

    private void removeCallbackThreadFromTransit(CliSession state)
    {
        Thread t = getCallbackThread(state);
        Map<String, Object> attributes = state.getAttributes();

        if (t == null)
        {
            log.finer("Removing callback thread from transit: no existing thread present");
            attributes.remove(callBackThreadKey);
            return;
        }

        // The thread is kept in the session only while the callback has not finished or been
        // aborted.
        if (promptAbort)
        {
            log.finer("Removing callback thread from transit: _promptAbort");
            attributes.remove(callBackThreadKey);
            return;
        }

        log.finer("Keeping thread in transit: _promptAbort == false");
        attributes.put(callBackThreadKey, t);
    }

    protected static class DynamicParamStateException extends Exception
    {
        private static final long serialVersionUID = 1L;
        private final boolean _retry;

        public DynamicParamStateException(String msg, boolean retry)
        {
            super(msg);

            _retry = retry;
        }

        /**
         * Constructor for this Exception.
         * @param string The String to use for the message.
         * @param cause The Throwable that caused this Exception to be created.
         */
        public DynamicParamStateException(String string, Throwable cause, boolean retry)
        {
            super(string, cause);

            _retry = retry;
        }


        public boolean getRetry()
        {
          return _retry;
        }

    }
}
