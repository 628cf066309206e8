/*
 * Signals a template name clash, with a message taken from the logging resource bundle.
 */
package com.ralreza.server.listener.error;

import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Thrown when an error template is added or renamed to a name another template holds.
 */
public class DuplicateTemplateException extends Exception
{
    public DuplicateTemplateException(String name)
    {
        // The message comes from the bundle key ERROR_MANAGER_DUPLICATE_TEMPLATE with the name as
        // its argument.
        super(ResourceBundleWrapper.LOGGING.getString("ERROR_MANAGER_DUPLICATE_TEMPLATE", name));
    }
}
