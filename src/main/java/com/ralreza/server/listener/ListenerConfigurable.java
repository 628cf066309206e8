package com.ralreza.server.listener;

/**
 * Objects implementing this interface support configuring the peer
 * listener.
 */
public interface ListenerConfigurable extends ListenerPeer {
    /**
     * Sets the handler associated with this listener. 
     * @param handler The handler.
     */
    public void setHandler(ContextDefinition handler);
    
    /**
     * Configures the listener.
     */
    public void configure(String protocolString, boolean wan, String serviceName);
    
    /**
     * Returns the managed listener instance.
     * @return The managed listener instance.
     */
    public ListenerLifecycle getListener();
}
