package com.ralreza.server.process;

/**
 * An object that the web UI can link to, both directly and through the list that holds it.
 */
public interface Linkable
{
    /**
     * @return the values filling the placeholders of the object's link URL
     */
    String[] getLinkParams();

    /**
     * @return the value filling the placeholder of the list link URL
     */
    String getListParam();
}
