/*
 * Extends the network policy view with the listening address in "host:port" form, taken from the
 * policy's server endpoint when the view is built. The same address is also kept as a list holding
 * that one entry, or no entry when the endpoint has no host. The setters let either value be
 * replaced afterwards.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.ListenerEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * UI view of a listener policy; adds the address (or addresses) on which it listens.
 */
public class UiAbstractListenerPolicy extends UiAbstractNetworkPolicy {

    private static final long serialVersionUID = 1L;

    private String _applianceAddress;
    private List<String> _applianceAddressList = new ArrayList<String>();

    public UiAbstractListenerPolicy(AbstractListenerPolicy policy) {
        super(policy);
        ListenerEndpoint endpoint = policy.getServerPolicyInfo();
        _applianceAddress = formatAddress(endpoint.getHost(), endpoint.getPort());
        if (_applianceAddress != null) {
            _applianceAddressList.add(_applianceAddress);
        }
    }

    public String getApplianceAddress() {
        return _applianceAddress;
    }

    public void setApplianceAddress(String applianceAddress) {
        _applianceAddress = applianceAddress;
    }

    public List<String> getApplianceAddressList() {
        return _applianceAddressList;
    }

    public void setApplianceAddressList(List<String> applianceAddressList) {
        _applianceAddressList = applianceAddressList;
    }
}
