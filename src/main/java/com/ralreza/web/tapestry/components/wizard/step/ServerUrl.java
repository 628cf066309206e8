/*
 * Binds the server URL text, its label and optional validators, and answers the Field contract
 * with fixed values. The control name and client id are both serverUrl, the label is the literal
 * label, and the field is never disabled or required.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import org.apache.tapestry5.Field;
import org.apache.tapestry5.FieldValidator;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;

/**
 * Provide a common text area for ServerUrl values.
 */
public class ServerUrl implements Field {

  @Parameter(required = true)
  @Property
  private String _serverUrl;

  @Parameter(defaultPrefix = "validate")
  private FieldValidator<Object> validate;

  /**
   * Defaults to the connectionUri label message when the parameter is not bound.
   */
  @Parameter(value = "wizard.step.serverUrl.connectionUri.label", defaultPrefix = "message")
  @Property
  private String _textAreaLabel;

  @Override
  public String getControlName() {
    return "serverUrl";
  }

  @Override
  public String getLabel() {
    return "label";
  }

  @Override
  public boolean isDisabled() {
    return false;
  }

  @Override
  public boolean isRequired() {
    return false;
  }

  @Override
  public String getClientId() {
    return "serverUrl";
  }
}
