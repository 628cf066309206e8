/*
 * Declares a resource bundle parameterized by WebAdminRBResourceEnum, adding nothing to its base
 * class.
 */
package com.ralreza.web.resources;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

@ManagedOperation
public class WebAdminRB extends BaseFsPrimaryResourceBundle<WebAdminRBResourceEnum> {
}
