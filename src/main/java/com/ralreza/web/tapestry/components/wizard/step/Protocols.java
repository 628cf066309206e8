/*
 * Builds the protocol radio group for a wizard. Each licensed protocol that matches the listener
 * or remote flag becomes an option. Options whose protocol no existing policy uses are disabled
 * and given an explanatory title. setupRender computes the available set and the option list, then
 * moves the selection to an available protocol when needed; getModel and getOptionTitle read that
 * state while rendering. getProtocolChoices exposes the same availability check as a static call.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.Protocol;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.internal.OptionModelImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.OptionModel;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.internal.SelectModelImpl;
import org.apache.tapestry5.ioc.annotations.Inject;

public class Protocols {

  @Parameter
  private int _id;

  @Parameter
  private boolean _onlyListener;

  @Parameter
  private boolean _onlyRemote;

  @Parameter
  @Property
  private Protocol _protocol;

  @Persist
  private Set<Protocol> _availableProtocols;

  private List<Protocol> _protocols;

  /** The option the template's loop is at. */
  @Property
  private OptionModel _option;

  @Inject
  private ComponentResources _resources;

  @SetupRender
  void setupRender() {
    // When the id parameter is bound, it overrides the protocol parameter.
    if (_resources.isBound("id")) {
      _protocol = Protocol.getById(_id);
    }
    _availableProtocols = getAvailableProtocols();
    _protocols = getProtocols();
    // Keeps the selection if it is available. Otherwise it takes the first available protocol in
    // option order, or null when no matching policy exists at all.
    if (!_availableProtocols.contains(_protocol) && !_availableProtocols.isEmpty()) {
      _protocol = getFirstAvailableProtocol();
    } else if (_availableProtocols.isEmpty()) {
      _protocol = null;
    }
  }

  /**
   * Returns null when none of the licensed options is in the available set.
   */
  private Protocol getFirstAvailableProtocol() {
    for (Protocol protocol : _protocols) {
      if (_availableProtocols.contains(protocol)) {
        return protocol;
      }
    }
    return null;
  }

  void onValidateFromRadioGroup(Protocol protocol) {
    // Writes the chosen protocol's id back to the bound id parameter.
    _id = protocol.getId();
  }

  private List<Protocol> getProtocols() {
    LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();
    List<Protocol> protocols = new ArrayList<>();
    for (final Protocol protocol : Protocol.values()) {
      // With both flags false, neither test passes and the option list is empty.
      boolean listenerCompatable = _onlyListener && protocol.isListenerPolicy();
      boolean remoteCompatable = _onlyRemote && protocol.isRemotePolicy();

      // Protocols whose feature the license does not support are left out, even if policies for
      // them exist.
      if ((listenerCompatable || remoteCompatable) && licenseManager.supportsFeature(protocol.getFeature())) {
        protocols.add(protocol);
      }
    }
    return protocols;
  }

  private Set<Protocol> getAvailableProtocols() {
    return getProtocols(_onlyListener, _onlyRemote);
  }

  /**
   * Gets set of protocols which are available given the supplied
   * criteria.
   *
   * @param onlyListener true if looking for listener protocols
   * @param onlyRemote   true if looking only for remote protocols
   * @return set of protocols that satisfy criteria
   */
  private static Set<Protocol> getProtocols(boolean onlyListener, boolean onlyRemote) {
    Set<Protocol> availableProtocols = new HashSet<>();
    CommunicationManager communicationManager = CommunicationManager.getInstance();

    AbstractNetworkPolicy[] policies;
    // onlyListener wins when both flags are set, and with neither set every policy counts. The
    // HashSet collapses a protocol shared by several policies into one entry.
    if (onlyListener) {
      policies = communicationManager.listPoliciesOfType(AbstractListenerPolicy.class);
    } else if (onlyRemote) {
      policies = communicationManager.listPoliciesOfType(AbstractRemotePolicy.class);
    } else {
      policies = communicationManager.getAllPolicies();
    }

    for (AbstractNetworkPolicy policy : policies) {
      availableProtocols.add(policy.getNetworkProtocol());
    }

    return availableProtocols;
  }

  public boolean isPoliciesAvailable() {
    // Returns true only when the available set is empty.
    return _availableProtocols.size() < 1;
  }

  /**
   * Provides a static interface to determine what Protocols are available, given the supplied criteria.
   *
   * @param onlyListener set to true if user is looking for a listener policy
   * @param onlyRemote   set to true if user is looking for a remote policy
   * @return a set of Protocols
   */
  public static Set<Protocol> getProtocolChoices(boolean onlyListener, boolean onlyRemote) {
    return getProtocols(onlyListener, onlyRemote);
  }

  public SelectModel getModel() {
    List<Protocol> protocols = getProtocols();
    List<OptionModel> models = new ArrayList<>(protocols.size());
    for (Protocol protocol : protocols) {
      models.add(createOptionModel(protocol, !_availableProtocols.contains(protocol)));
    }
    return new SelectModelImpl(null, models);
  }

  public String getOptionTitle() {
    return _option.getAttributes().get("title");
  }

  public OptionModelImpl createOptionModel(Protocol protocol, boolean disabled) {
    // The label key embeds the protocol id between the radioGroup prefix and the label suffix.
    String label = ResourceBundleWrapper.WEBADMIN.getString("wizard.step.protocols.radioGroup." + protocol.getId() + ".label");
    OptionModelImpl optionModel = new OptionModelImpl(label, protocol);
    // Enabled options still get an empty title, so each option built here carries the title
    // attribute that getOptionTitle reads.
    String titleAttribute = disabled ? ResourceBundleWrapper.WEBADMIN.getString("wizard.step.protocols.radioGroup.protocol.title") : "";
    optionModel.setDisabled(disabled);
    optionModel.addAttribute("title", titleAttribute);
    return optionModel;
  }

}
