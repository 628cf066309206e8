/*
 * Checks that AbstractValidator uses its per-property validators, so a bean whose port breaks its
 * range constraint is reported invalid.
 */
package com.ralreza.util.validation;

import static org.junit.Assert.assertFalse;

import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

public class AbstractValidatorTest {

  public static class Endpoint {
    private Integer port;

    public Integer getPort() {
      return port;
    }

    public void setPort(Integer port) {
      this.port = port;
    }
  }

  @Test
  public void aFailingPropertyConstraintMakesTheBeanInvalid() {
    // The property map has one entry, "port", checked by IntegerRangeValidator.POSITIVE; the two
    // message methods return null because the test only calls isValid.
    AbstractValidator<Endpoint> validator = new AbstractValidator<Endpoint>(Endpoint.class,
        Collections.<String, ValidatedProperty<?>>singletonMap("port",
            new ValidatedProperty<Integer>("port", IntegerRangeValidator.POSITIVE)),
        ResourceBundleWrapper.LOGGING, null, false) {
      public String getMessageFor(Endpoint value, Locale locale) {
        return null;
      }

      public String getMessage(Locale locale) {
        return null;
      }
    };
    Endpoint endpoint = new Endpoint();
    // -1 is not positive, so the port validator rejects it and the whole bean fails.
    endpoint.setPort(-1);
    assertFalse(validator.isValid(endpoint));
  }
}
