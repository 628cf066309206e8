/*
 * Validates the virtual host setting of a port node or a virtual directory node, the two types it
 * accepts. An empty value passes. Otherwise the node's regular-expression flag decides whether the
 * text must be a valid pattern or a valid host name or address.
 */
package com.ralreza.util.validation.validators;

import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.restapi.FSPortNode;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.validation.constraints.VirtualHost;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraintvalidation.SupportedValidationTarget;
import javax.validation.constraintvalidation.ValidationTarget;

/**
 * The constraint applies to the whole node, so the validator can read both the host value and the
 * flag.
 */
@SupportedValidationTarget(ValidationTarget.ANNOTATED_ELEMENT)
public class VirtualHostValidator implements
    ConstraintValidator<VirtualHost, Object> {

  @Override
  public void initialize(VirtualHost parameters) {
  }

  @Override
  public boolean isValid(Object object, ConstraintValidatorContext constraintContext) {
    boolean enableVirtualHostRegExp;
    String virtualHost;
    if (object instanceof FSPortNode) {
        final FSPortNode portNode = (FSPortNode) object;
        enableVirtualHostRegExp = portNode.isEnableVirtualHostRegExp();
        virtualHost = portNode.getVirtualHost();
    } else if (object instanceof FSVirtualDirectoryNode) {
        final FSVirtualDirectoryNode vDirNode = (FSVirtualDirectoryNode) object;
        enableVirtualHostRegExp = vDirNode.isEnableVirtualHostRegExp();
        virtualHost = vDirNode.getVirtualHost();
    } else {
        // Any other type throws instead of returning false, so the constraint belongs only on
        // these two node types.
        throw new IllegalStateException("Unsupported class "
                + object.getClass().getSimpleName());
    }
      // allow blank / null value
      if (StringUtils.isEmpty(virtualHost)) {
          return true;
      }
      // a regular expression has to be a valid pattern,
      // else host or address
      if (enableVirtualHostRegExp) {
          // For example, with the flag set, "a.*" passes as a pattern even though it is not a host
          // name.
          return StringUtils.isValidPattern(virtualHost);
      } else {
          return AddressValidator.isHostOrAddress(virtualHost);
      }
  }

}
