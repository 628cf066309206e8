/*
 * Wizard step for choosing how a bound HTTP remote policy authenticates, using a radio group of
 * four modes.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.web.tapestry.components.fs.RadioGroup;
import com.ralreza.web.tapestry.internal.LocalizableSelectModel;

import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

public class RemoteAuthentication {

  @Parameter(required = true)
  @Property
  private HttpRemotePolicy _httpRemotePolicy;

  @InjectComponent
  private RadioGroup _radioGroup;

  @SetupRender
  void setupRender() {
    // NONE is not offered by this step; fall back to STATIC.
    if (AbstractHttpRemotePolicy.AuthMode.NONE == _httpRemotePolicy.getAuthMode()) {
      // Changing the bound policy itself makes the radio group open on STATIC, which is one of the
      // offered modes.
      _httpRemotePolicy.setAuthMode(AbstractHttpRemotePolicy.AuthMode.STATIC);
    }
  }

  public SelectModel getModel() {
    // Offers STATIC, DYNAMIC, PROPAGATE and CREDENTIALS in that order, passing the radioGroup
    // message prefix along with them.
    return new LocalizableSelectModel<>("wizard.step.remoteAuthentication.radioGroup", AbstractHttpRemotePolicy.AuthMode.STATIC, AbstractHttpRemotePolicy.AuthMode.DYNAMIC, AbstractHttpRemotePolicy.AuthMode.PROPAGATE,
        AbstractHttpRemotePolicy.AuthMode.CREDENTIALS);
  }
}
