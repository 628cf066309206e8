/*
 * Wizard step that binds a destination name and gives it a label taken from the message bundle.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.util.resources.ResourceBundleWrapper;

import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

public class Destination {

  @Parameter(required = true)
  @Property
  private String _destination;

  @Parameter
  private boolean _useQueue;

  @Property
  private String _label;

  @SetupRender
  void setupRender() {
    // The key switches to the queue wording when useQueue is set, and to the general destination
    // wording otherwise.
    String key = _useQueue ? "wizard.step.destination.queue" : "wizard.step.destination.destination";
    _label = ResourceBundleWrapper.WEBADMIN.getString(key);
  }
}
