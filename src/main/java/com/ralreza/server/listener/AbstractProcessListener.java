package com.ralreza.server.listener;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;

/**
 * Abstract listener implementation that is mostly empty
 */
public abstract class AbstractProcessListener implements ProcessListener {

    /**
     * One pool instance is shared by every listener, so filters borrowed in marshall go back to
     * the same pool.
     */
    private static final CodecPool codecPool = CodecPool.getInstance();


    /**
     * Returns the response filter to the pool and clears it from the state, so a second call does
     * not release the same filter twice.
     */
    @Override
    public void release(ProcessState state) {
        if (null != state.getResponseFilter()) {
            codecPool.release(state.getResponseFilter());
            state.setResponseFilter((RequestHandler)null);
        }
    }

    @Override
    public void prepare(ProcessState state) throws AbortException, RetryException {
        // nothing by default
    }

    @Override
    public void log(ProcessState state){
    	// nothing by default    	
    }
    
    @Override
    public boolean shouldSkip(ProcessState state) {
        return false;
    }

    @Override
    public RequestContext getMatchable(ProcessState state) {
        return null;
    }

	/**
	 * A value of -1 means the body length is unknown.
	 */
	@Override
	public long getLength(ProcessState state) {
        // by default the listener does not know the body length
		return -1;
	}

    @Override
    public void removeHeaders(ProcessState state) {
        // do nothing
    }

    @Override
    public void marshall(ProcessState state, DataFunnel funnel)
            throws AbortException, LowMemoryException, ConstraintException {

        // Only a filter borrowed here is released in the finally block. A filter already held by
        // the state stays with the state.
        boolean release = false;
        RequestHandler filter = state.getRequestFilter();
        try {
            // A state that is already ready is not decoded again.
            if (!state.isReady()) {
                // if a filter already exists, we do not need to obtain
                // another one.
                if (filter == null) {
                    // obtain a filter.
                    filter = codecPool.acquireSimpleFilter();
                    release = true;
                }

                filter.decodeContent(state, funnel);
            }
        } catch (RequestManagerException e) {
            // Decode failures always surface as an AbortException that carries an encode-failed
            // error.
            ErrorInfo errorInfo = ErrorInfo.encodeFailed(e.getMessage());
            throw new AbortException(errorInfo, e);
        } finally {

            // if this thread was the one to get a filter, that filter must
            // be released.
            if (release)
                codecPool.release(filter);
        }
    }

    @Override
    public String resolve(ProcessState state, String key) {
        return HttpUtil.formatRequestMessageWithPolicy(state, key);
    }


    /**
     * The group remote policy is not consulted; acceptance depends only on isAvailable.
     */
    @Override
    public boolean accepts(GroupRemotePolicy groupRemotePolicy) {
        return isAvailable();
    }
}
