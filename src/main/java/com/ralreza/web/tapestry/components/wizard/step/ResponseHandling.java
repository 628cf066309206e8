/*
 * Lists the SMTP response policies in a select and picks a default for the bound responsePolicy.
 * setupRender loads the policies and feeds both the model and the default. getSwitchReferenceName
 * reports whether the bound reference name matches an existing SMTP listener.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.util.SmtpUtil;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

public class ResponseHandling {

  @Parameter(required = true)
  @Property
  private String _responsePolicy;

  @Property
  private SelectModel _model;

  @Property
  private SmtpRemotePolicy[] _smtpRemotePolicies;

  @Environmental
  private ValidationTracker _tracker;

  @Property
  private final Class<SmtpRemotePolicy> _clazz = SmtpRemotePolicy.class;

  @Parameter
  private String _referenceName;

  @Parameter
  private String _conversationId;

  @SetupRender
  void setupRender() {
    try {
      _smtpRemotePolicies = SmtpUtil.getSmtpResponsePolicies();
      _model = new ManagedObjectSelectModel(_smtpRemotePolicies);
      String defaultResponsePolicy = getDefaultResponsePolicy(_smtpRemotePolicies);
      if (defaultResponsePolicy != null) {
        // A bound value is kept; only a null one is replaced by the first policy's reference name.
        _responsePolicy = defaultResponsePolicy;
      }
    } catch (PolicyNotFoundException e) {
      String message = e.getMessage();
      // Recorded as a form-wide error, because no field is given.
      _tracker.recordError(message);
    }
  }

  private String getDefaultResponsePolicy(SmtpRemotePolicy[] smtpResponsePolicies) {
    // Example: with no bound value and policies P1 and P2, the result is P1's reference name. With
    // no policies the result is null, and setupRender leaves the field unchanged.
    if (_responsePolicy == null && smtpResponsePolicies.length > 0) {
      return smtpResponsePolicies[0].getReferenceName();
    }
    return _responsePolicy;
  }

  public String getConvId() {
    return _conversationId;
  }

  public String getSwitchReferenceName() {
    CommunicationManager communicationManager = CommunicationManager.getInstance();
    try {
      // Null is returned both when the lookup finds nothing and when it throws
      // PolicyNotFoundException.
      if (null == communicationManager.getSmtpListenerPolicy(_referenceName)) {
        return null;
      }
      return _referenceName;
    } catch (PolicyNotFoundException e) {
      // no-op, smtp listener does not exist
    }
    return null;
  }
}
