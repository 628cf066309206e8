/*
 * Edits the TCP listener address in a wizard, and can let the user pick an existing listener
 * policy instead of defining a new one. setupRender chooses the host to show and the default
 * policy type. The host field's validate handler writes the chosen address into the bound
 * tcpListenerPolicy. addJavaScriptSupport links the device IP checkbox, the host field and the
 * new/existing choice on the client.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.TapestryUtil;
import com.ralreza.web.tapestry.data.PolicyType;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.stream.Stream;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.Field;
import org.apache.tapestry5.FieldValidator;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.TextField;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.FieldValidatorSource;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class ApplianceAddress {

  @Parameter(required = true)
  @Property
  private AbstractTcpListenerPolicy tcpListenerPolicy;

  /**
   * Holds the host text as typed only when it resolves to a different string. In the other
   * validation paths it is set to null, and the policy's listener IP holds the value alone.
   */
  @Parameter
  @Property
  private String _listenerHost;

  @Parameter
  private boolean displayExistingPolicies;

  @Property
  @Parameter
  private PolicyType policyType;

  /**
   * Shows the bound listenerHost when it is non-empty, and otherwise the policy's current listener
   * IP.
   */
  @Property
  private String host;

  @Inject
  private JavaScriptSupport _javaScriptSupport;

  @Environmental
  private ValidationTracker _tracker;

  @InjectComponent("listenerHostTextField")
  private TextField _hostField;

  @Inject
  private ComponentResources _componentResources;

  @Property
  private ManagedObjectSelectModel listenerPolicies;

  @Parameter
  @Property
  private String listenerPolicy;

  @Property(write = false)
  private final Class<AbstractListenerPolicy> listenerPolicyClass = AbstractListenerPolicy.class;

  @Inject
  private FieldValidatorSource _fieldValidatorSource;

  @InjectComponent("listenerPolicy")
  private Field _listenerPolicyField;

  @SetupRender
  void setupRender() {
    if (StringUtils.isEmpty(_listenerHost)) {
      host = tcpListenerPolicy.getListenerIp();
    } else {
      host = _listenerHost;
    }

    if (policyType == null) {
      // Defaults to EXISTING only when the flag is set and CommunicationManager lists at least one
      // listener policy; otherwise it defaults to NEW.
      policyType = isDisplayExistingPolicies() ? PolicyType.EXISTING : PolicyType.NEW;
    }

    if (displayExistingPolicies) {
      List<UiAbstractNetworkPolicy> uiListenerPolicies = TapestryUtil.getUiListenerPolicies();
      listenerPolicies = new ManagedObjectSelectModel(uiListenerPolicies);

      // The options come from TapestryUtil, not CommunicationManager, so an EXISTING default with
      // nothing to choose from is switched back to NEW.
      if (policyType == PolicyType.EXISTING && listenerPolicies.getOptions().size() == 0) {
        policyType = PolicyType.NEW;
      }
    }
  }

  @OnEvent(value = "validate", component = "listenerHostTextField")
  void onValidateFromListenerHostField(String listenerHost) {
    // When the device IP is used, the typed host is dropped and the policy's listener IP is left
    // unchanged.
    if (tcpListenerPolicy.isUseDeviceIp()) {
      _listenerHost = null;
    } else {
      try {
        String trimmed = GlobalVariables.resolveVariables(listenerHost);
        // The DNS lookup runs only when isValidHost rejects the text, isHostOrAddress accepts it
        // and the listenerHost parameter is bound. Every other case stores the raw text as the
        // listener IP.
        if (!AddressValidator.isValidHost(trimmed) && AddressValidator.isHostOrAddress(trimmed) &&
            _componentResources.isBound("listenerHost")) {
          String hostAddress = InetAddress.getByName(trimmed).getHostAddress();
          // A name that resolves to a numeric address gives two different strings, so the name is
          // kept in _listenerHost and the policy gets the numeric address. A literal address
          // normally resolves to itself, and _listenerHost is then left as it was.
          if (!trimmed.equals(hostAddress)) {
            _listenerHost = listenerHost;
          }
          tcpListenerPolicy.setListenerIp(hostAddress);
        } else {
          _listenerHost = null;
          tcpListenerPolicy.setListenerIp(listenerHost);
        }
      } catch (ValidationException e) {
        // A ValidationException raised inside the try is recorded against the host field instead
        // of propagating.
        _tracker.recordError(_hostField, e.getMessage());
      } catch (UnknownHostException e) {
        _tracker.recordError(_hostField, ResourceBundleWrapper.WEBADMIN.getString("wizard.step.applianceAddress.unknownHostError", listenerHost));
      }
    }

    host = listenerHost;
  }

  @AfterRender
  void addJavaScriptSupport() {
    _javaScriptSupport.require("fs/toggleDisabled")
        .invoke("disableWhenChecked")
        .with("useDeviceIpCheckbox", _hostField.getClientId());
    // If we're using the device IP then don't require a host field
    _javaScriptSupport.require("fs/required")
        .with("useDeviceIpCheckbox", "listenerHostTextField", true);

    // Only when existing policies can be chosen, the listenerPolicy select is tied to the
    // policyType value existing, and the three new-policy fields are tied to the value new.
    if (isDisplayExistingPolicies()) {
      _javaScriptSupport.require("fs/toggleDisabled")
          .invoke("enableWhenSelected")
          .with("policyType","existing", "listenerPolicy");
      Stream.of("useDeviceIpCheckbox", "listenerHostTextField", "listenerPortTextField")
          .forEach(field -> _javaScriptSupport.require("fs/toggleDisabled")
              .invoke("enableWhenSelected")
              .with("policyType", "new", field));
    }
  }

  public PolicyType getExisting() {
    return PolicyType.EXISTING;
  }

  public PolicyType getNew() {
    return PolicyType.NEW;
  }

  public boolean isNewFieldsDisabled() {
    return policyType == PolicyType.EXISTING;
  }
  
  public boolean isDisplayExistingPolicies() {
    if (displayExistingPolicies) {
      return CommunicationManager.getInstance().listPoliciesOfType(AbstractListenerPolicy.class).length > 0;
    }
    return false;
  }

  public String getCssClass() {
    return isDisplayExistingPolicies() ? "indented" : "";
  }

  public FieldValidator<?> getListenerPolicyValidator() {
    // Builds the validators from the constraint string exist= followed by the fully qualified name
    // of AbstractListenerPolicy.
    return _fieldValidatorSource.createValidators(_listenerPolicyField, "exist=" + listenerPolicyClass.getName());
  }
}
