/*
 * Adds one global variable from a form of name, type and value. Validation records an error for an
 * empty name, a name already in use or a missing type. Only a form without errors reaches
 * onSuccess, which stores the variable and returns to the list of variables.
 */
package com.ralreza.web.tapestry.pages.resources;

import com.ralreza.server.GlobalVariables.VariableType;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.services.GlobalVariablesService;

import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.ioc.annotations.Inject;

/**
 * Adds a global variable: its name, its kind and its value. A name already used by a variable of
 * any kind is refused.
 */
public class NewVariable {

  @Property
  private String name;

  @Property
  private VariableType variableType;

  @Property
  private String value;

  @Component
  private Form newVariableForm;

  @Inject
  private GlobalVariablesService globalVariablesService;

  /**
   * The first render preselects the plain variable type.
   */
  void setupRender() {
    if (variableType == null) {
      variableType = VariableType.VARIABLE;
    }
  }

  @OnEvent(value = EventConstants.VALIDATE, component = "newVariableForm")
  void validateForm() {
    // An empty name is reported as required and skips the duplicate check.
    if (StringUtils.isEmpty(name)) {
      newVariableForm.recordError(ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
    } else if (globalVariablesService.createGlobalVariables().stream()
        .anyMatch(variable -> name.equals(variable.getName()))) {
      newVariableForm.recordError(ResourceBundleWrapper.WEBADMIN.getString("common.error.nameAlreadyInUse"));
    }
    // This check runs whatever happened to the name, so one submit can show two errors.
    if (variableType == null) {
      newVariableForm.recordError(ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
    }
  }

  @OnEvent(value = EventConstants.SUCCESS, component = "newVariableForm")
  Object onSuccess() {
    try {
      // A missing value is stored as an empty string.
      globalVariablesService.put(name, variableType, value == null ? "" : value);
      // After saving, the user goes to the list of global variables.
      return GlobalVariables.class;
    } catch (Exception e) {
      // A failure from the service is shown on the form, and null keeps the user here.
      newVariableForm.recordError(e.getMessage());
      return null;
    }
  }
}
