/*
 * Accepts a null or empty host text and otherwise requires AddressValidator to recognise it as a
 * host name or address.
 */
package com.ralreza.util.validation.validators;

import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.validation.constraints.Host;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public final class HostValidator implements ConstraintValidator<Host, CharSequence> {
  @Override
  public final void initialize(Host parameters) {
  }

  @Override
  public final boolean isValid(CharSequence address, ConstraintValidatorContext constraintContext) {
    // Null or empty input passes; whether a value must be present is not checked here.
    if (address == null || StringUtils.isEmpty(address)) {
        return true;
    } else {
        return AddressValidator.isHostOrAddress(address.toString());
    }


  }

}
