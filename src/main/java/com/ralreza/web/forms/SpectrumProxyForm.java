/*
 * Backs a settings page with an enable flag, a diagnostics flag, an optional SSL initiation policy
 * and a list of host/port destinations. Destinations are edited through indexed properties: every
 * indexed getter and setter goes through getDestination, which grows the list on demand, so
 * request parameters can target any index. The policy dropdown is rebuilt from
 * SecurityPolicyManager on every call, and reset clears the policy checkbox before the form is
 * populated.
 */
package com.ralreza.web.forms;

import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.uiobjects.UiManagedObject;
import com.ralreza.web.uiobjects.UiSslInitiationPolicy;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SpectrumProxyForm extends AdminForm {

    private static final long serialVersionUID = 1L;

    private boolean _enabled;
    private boolean _enableDiagnostics;
    private List<UiDestination> _destinationList;

    private String _sslInitiationPolicyName;
    private boolean _useSslInitiationPolicy;

    public final String getSslInitiationPolicyName() {
        return _sslInitiationPolicyName;
    }

    public final void setSslInitiationPolicyName(String sslInitiationPolicyName) {
        _sslInitiationPolicyName = sslInitiationPolicyName;
    }

    /**
     * Builds a new list on each call from the policy names SecurityPolicyManager reports, wraps
     * each policy in a UiSslInitiationPolicy and sorts by the displayName property, so nothing is
     * cached between calls.
     */
    public final List<UiSslInitiationPolicy> getSslInitiationPolicyDropdown() {
        SecurityPolicyManager spMgr = SecurityPolicyManager.getInstance();
        String[] _policyNames = spMgr.getSslInitiationPolicyNames();
        List<UiSslInitiationPolicy> retList = new ArrayList<>(_policyNames.length);
        for (String policyName : _policyNames) {
            retList.add(new UiSslInitiationPolicy(spMgr.getSslInitiationPolicy(policyName)));
        }
        WebUtils.sortByProperty(retList, UiManagedObject.class, "displayName", true);
        return retList;
    }

    public final boolean isEnabled() {
        return _enabled;
    }

    public final void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    public boolean isEnableDiagnostics() {
        return _enableDiagnostics;
    }

    public void setEnableDiagnostics(boolean enableDiagnostics) {
        _enableDiagnostics = enableDiagnostics;
    }

    public List<UiDestination> getDestinationList() {
        return _destinationList;
    }

    public void setDestinationList(List<UiDestination> destinationList) {
        _destinationList = destinationList;
    }

    public final Object getHost(int i) {
        return getDestination(i).getHost();
    }

    /**
     * Also stamps the element with its index, so a destination filled through this path knows its
     * position; setPort does not do this. The value must be a String, or the cast throws
     * ClassCastException.
     */
    public final void setHost(int i, Object val) {
        UiDestination ev = getDestination(i);
        ev.setIndex(i);
        ev.setHost((String) val);
    }

    public final Object getPort(int i) {
        return getDestination(i).getPort();
    }

    /**
     * The value must be a String, or the cast throws ClassCastException; unlike setHost, this
     * leaves the element's index untouched.
     */
    public final void setPort(int i, Object val) {
        getDestination(i).setPort((String) val);
    }

    /**
     * Creates the list lazily, then pads it with new destinations up to the index. For example,
     * with two entries and index 4, entries 2, 3 and 4 are added and entry 4 is returned. A
     * negative index still fails in List.get.
     */
    protected UiDestination getDestination(int index) {
        if (_destinationList == null) {
            _destinationList = new ArrayList<>();
        }
        if ((_destinationList.size()) <= index) {
            for (int i = _destinationList.size(); i < index + 1; i++)
                _destinationList.add(createDestination());
        }
        return _destinationList.get(index);
    }

    /**
     * Factory hook that subclasses can override to supply their own UiDestination subtype for
     * padded entries.
     */
    protected UiDestination createDestination() {
        return new UiDestination();
    }

    public boolean isUseSslInitiationPolicy() {
        return _useSslInitiationPolicy;
    }

    public void setUseSslInitiationPolicy(boolean useSslInitiationPolicy) {
        this._useSslInitiationPolicy = useSslInitiationPolicy;
    }

    /**
     * Inner rather than static, so each instance is tied to an enclosing form; host and port are
     * kept as the strings that were submitted.
     */
    public class UiDestination {

        private int _index;
        private String _host;
        private String _port;

        public String getHost() {
            return _host;
        }

        public void setHost(String host) {
            this._host = host;
        }

        public String getPort() {
            return _port;
        }

        public void setPort(String port) {
            this._port = port;
        }

        public int getIndex() {
            return _index;
        }

        public void setIndex(int index) {
            this._index = index;
        }
    }

    /**
     * Clears the SSL-policy checkbox so that an unticked box reads as false after population.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        this._useSslInitiationPolicy = false;
    }
}
