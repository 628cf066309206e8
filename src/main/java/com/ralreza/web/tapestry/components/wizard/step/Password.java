/*
 * Wizard step component that binds a required password string for its template.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;

public class Password {

  @Parameter(required = true)
  @Property
  private String _password;

}
