/*
 * Edit page for a port forwarding rule, which is kept in the session together with its target IP
 * and netmask. setupRender creates a default rule when none is loaded and decides between new and
 * existing by looking up the reference name. It also builds a Network preview from the target
 * address and splits a "start:end" target port into two fields. The Ajax events for a changed
 * target IP or netmask rebuild the preview and re-render its zone. onSubmit validates the rule,
 * writes the port string back, adds or modifies the rule, and discards the persisted fields when
 * it leaves the page.
 */
package com.ralreza.web.tapestry.pages.fw;

import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.network.FirewallManager;
import com.ralreza.server.network.ForwardingRule;
import com.ralreza.util.Network;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.base.Page;

import java.util.Map;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.RequestParameter;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;

public class ForwardRule extends Page {

    /**
     * save rejects a target netmask whose Network reports more hosts than this.
     */
    private static final int MAX_HOST = 256;

    @Property
    @Persist
    private ForwardingRule forwardingRule;

    @Property
    @Persist
    private String _targetIp;

    @Property
    @Persist
    private String _targetNetmask;

    /**
     * The port fields are not persisted: setupRender refills them from the rule's target port, and
     * the form fills them on submit.
     */
    @Property
    private String startPort;

    @Property
    private String endPort;

    /**
     * Null when the target IP or netmask is missing or Network rejects them.
     */
    @Property
    private Network _network;

    @InjectComponent
    private Zone _networkZone;

    @Inject
    private AjaxResponseRenderer _ajaxResponseRenderer;

    @Inject
    private Request request;

    @Inject
    private ComponentResources _componentResources;

    /**
     * Fixed values 0 and 1, paired with getWanLabel and getLanLabel, used to tell the two
     * interfaces apart.
     */
    public int getWan() {
        return 0;
    }

    public int getLan() {
        return 1;
    }

    public String getWanLabel() {
        return NetworkInterfacePolicy.WAN_IP_STRING;
    }

    public String getLanLabel() {
        return NetworkInterfacePolicy.LAN_IP_STRING;
    }

    public void reset() {
        forwardingRule = null;
        this.clear();
    }

    @OnEvent(value = "activate")
    void onActivate(String referenceName) {
        clear();
        FirewallManager fm = FirewallManager.getInstance();
        forwardingRule = fm.getForwardingRule(referenceName);
    }

    void setupRender() {
        if (forwardingRule == null) {
            forwardingRule = new ForwardingRule();
            forwardingRule.setEnabled(true);
            try {
                String name = ManagedObjectSupport.generateName(ForwardingRule.class);
                forwardingRule.setReferenceName(name);
                forwardingRule.setDisplayName(name);
            } catch (Exception e) {
                WebUtils.log(e);
            }
        }

        // Copied into persisted fields so each Ajax handler can rebuild the network when only one
        // of the two values changes.
        _targetIp = forwardingRule.getTargetIp();
        _targetNetmask = forwardingRule.getTargetNetmask();
        _network = createNetwork();

        FirewallManager fm = FirewallManager.getInstance();
        String referenceName = forwardingRule.getReferenceName();
        // The rule counts as new when nothing is stored under its reference name, so a freshly
        // generated rule is added on save.
        setNewPolicy(fm.getForwardingRule(referenceName) == null);

        String targetPort = forwardingRule.getTargetPort();
        if (!StringUtils.isEmpty(targetPort)) {
            // "8000:8010" gives start "8000" and end "8010"; "8080" gives only a start port.
            int i = targetPort.indexOf(":");
            try {
                if (i >= 0) {
                    startPort = targetPort.substring(0, i);
                    endPort = targetPort.substring(i + 1);
                } else {
                    startPort = targetPort;
                }
            } catch (NumberFormatException nf) {
                // skip
            }
        }
    }

    private Network createNetwork() {
        // Both values are required, and any exception from the Network constructor yields null.
        if (_targetIp != null && _targetNetmask != null) {
            try {
                return new Network(_targetIp, _targetNetmask);
            } catch (Exception e) {
                return null; // invalid Network attributes
            }
        }
        return null;
    }

    @OnEvent("targetIpChanged")
    void onTargetIpChanged(@RequestParameter(value = "param", allowBlank = true) String ipParam) {
        // Blank values are allowed, so clearing the field sends an empty string that is combined
        // with the persisted netmask.
        _targetIp = ipParam;
        _network = createNetwork();
        // The zone is re-rendered only for Ajax requests; other requests just update the fields.
        if (request.isXHR()) {
            _ajaxResponseRenderer.addRender(_networkZone);
        }
    }

    @OnEvent("targetNetmaskChanged")
    void onTargetNetmaskChanged(@RequestParameter(value = "param", allowBlank = true) String netmaskParam) {
        _targetNetmask = netmaskParam;
        _network = createNetwork();
        if (request.isXHR()) {
            _ajaxResponseRenderer.addRender(_networkZone);
        }
    }

    Object onSubmit() {
        Object returnObj = null;
        Action action = getAction();
        if (Action.CREATE == action || Action.SAVE == action) {
            save();
            if (getErrors().isEmpty()) { // page has successfully validated
                returnObj = Rules.class;
                // Discards the persisted rule, target IP and netmask so the next visit starts
                // fresh.
                _componentResources.discardPersistentFieldChanges();
            }
        } else if (Action.APPLY == action) {
            save();
        }
        return returnObj;
    }

    private void save() {
        FirewallManager fm = FirewallManager.getInstance();
        String host = forwardingRule.getTargetIp();
        Map<?, ?> errors = getErrors();
        // The flag starts true and is cleared for a missing or invalid target IP; the netmask host
        // check below runs only while it stays true.
        boolean isValidTargetIp = true;

        if (StringUtils.isEmpty(host)) {
            addError("targetIp", "common.error.required");
            isValidTargetIp = false;
        } else if (!AddressValidator.isValidHost(host)) {
            addError("targetIp", "common.error.invalidIp");
            isValidTargetIp = false;
        }

        boolean isValidStartPort = false;
        // An empty start port is stored as is, clearing the target port, and a valid one is stored
        // alone until the end port is checked.
        if (StringUtils.isEmpty(startPort)) {
            forwardingRule.setTargetPort(startPort);
        } else if (AddressValidator.isValidPortString(startPort)) {
            isValidStartPort = true;
            forwardingRule.setTargetPort(startPort);
        } else {
            addError("startPort", "common.error.invalidPort");
        }

        // The end port is joined only to a valid start port, so "8000" and "8010" give
        // "8000:8010". A valid end port with an empty start port is ignored, and the target port
        // stays empty.
        if (!StringUtils.isEmpty(endPort)) {
            if (AddressValidator.isValidPortString(endPort)) {
                if (isValidStartPort) {
                    String portRange = startPort + ":" + endPort; // ranges
                    forwardingRule.setTargetPort(portRange);
                }
            } else {
                addError("endPort", "common.error.invalidPort");
            }
        }

        String dIp = forwardingRule.getDestinationIp();
        if (StringUtils.isEmpty(dIp)) {
            addError("destinationIp", "common.error.required");
        } else if (!AddressValidator.isValidHost(dIp)) {
            addError("destinationIp", "common.error.invalidIp");
        }

        String mask = forwardingRule.getTargetNetmask();
        if (!StringUtils.isEmpty(mask)) {
            if (!AddressValidator.isValidNetmask(mask)) {
                addError("targetNetmask", "common.error.invalidNetmask");
            } else if (isValidTargetIp) {
                Network n = new Network(host, mask);
                if (n.getHosts() > MAX_HOST) {
                    addError("targetNetmask", "rule.classANotAllowed");
                }
            }
        }

        // The rule is stored only when no validation added an error.
        if (errors.isEmpty()) {
            try {
                if (isNewPolicy()) {
                    fm.addForwardingRule(forwardingRule);
                    setNewPolicy(false);
                } else {
                    fm.modifyForwardingRule(forwardingRule);
                }
                addMessage("rule.saveSucceeded");
            } catch (Exception ex) {
                WebUtils.log(ex);
                addError("global", "common.msg", ex.getMessage());
            }
        }
    }
}
