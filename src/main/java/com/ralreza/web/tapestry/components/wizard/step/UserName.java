/*
 * Wizard step component that only exposes its required _userName parameter as a read-write
 * property.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;

public class UserName {

    @Parameter(required = true)
    @Property
    private String _userName;

}
