// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.profile.validator.impl;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the message validators: the schemas SOAP messages are parsed with, by namespace and
 * file name. The stand-in loads none, so messages are parsed without SOAP schemas.
 */
public abstract class BaseMessageValidatorReplacement {

    @SuppressWarnings("rawtypes")
    public static final Map SOAP_SCHEMAS = Collections.EMPTY_MAP;
}
