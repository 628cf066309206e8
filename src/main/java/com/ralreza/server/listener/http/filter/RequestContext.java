package com.ralreza.server.listener.http.filter;

/**
 * The {@code RequestContext} interface defines the core methods which must be implemented for any
 * request processing framework.
 * 
 */
public interface RequestContext {

    /**
     * Returns the String value of the named value resolved from the request.
     * 
     * @param name The reference to the value to resolve.
     * @return A String representing the resolved attribute value.
     */
    public String resolveValue(String name);

    /**
     * Returns the <code>MatchableType</code> for the current request.
     * 
     * @return MatchableType the Matchable type for this request context.
     */
    public MatchableType getMatchableType();

    /**
     * Returns the payload passed by the current context.
     * 
     * @return Object The payload for this request context.
     */
    public Object getPayload();

    /**
     * Returns a flag indicating whether the context is active.
     * 
     * @return {@code boolean} True if the context is active.
     */
    public boolean isActive();

    /**
     * Returns the handler reference of the request.
     * 
     * @return the handler reference.
     */
    public HandlerRef getHandlerRef();

    /**
     * Sets an attribute on the context.
     * 
     * @param name The name of the attribute.
     * @param value The value of the attribute.
     * @param isPassThrough Flag indicating whether the attribute is passthrough or not.
     */
    void setAttribute(String name, String value, boolean isPassThrough);
}
