/*
 * Turns a list of resource messages into display text by looking up each message's key in the
 * component's message catalog. When the list holds exactly one entry, getErrorMessage reads that
 * entry. Otherwise it formats whatever the error property currently holds.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.web.tapestry.data.ResourceMessage;

import java.util.List;

import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.ioc.Messages;
import org.apache.tapestry5.ioc.annotations.Inject;

public class IfErrors {

  @Parameter(defaultPrefix = BindingConstants.MESSAGE)
  @Property
  private String messageKey;

  @Parameter
  @Property
  private List<ResourceMessage> errors;

  @Property
  private ResourceMessage error;

  @Inject
  private ComponentResources resources;

  public String getErrorMessage() {
    Messages messages = resources.getMessages();

    if (isOneError()) {
      error = errors.get(0);
    }

    String key = error.getKey();
    String errorMessage;
    if (messages.contains(key)) {
      Object[] arguments = error.getArguments();

      try {
        // Without arguments the plain catalog text is used; with arguments they fill its
        // placeholders. A formatting failure, like a key missing from the catalog, falls back to
        // showing the key itself.
        errorMessage = (arguments == null) ? messages.get(key) : messages.format(key, arguments);
      } catch (Exception e) {
        errorMessage = key;
        e.printStackTrace();
      }
    } else {
      errorMessage = key;
    }

    return errorMessage;
  }

  public boolean isOneError() {
    // An empty list gives false here, so getErrorMessage then depends on error having been set
    // some other way.
    return errors.size() == 1;
  }
}
