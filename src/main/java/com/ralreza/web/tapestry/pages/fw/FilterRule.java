/*
 * Edit page for one firewall filtering rule, which is kept in the session across requests.
 * onActivate loads a rule by reference name. If none is loaded, setupRender creates an enabled
 * rule with a generated name and marks it as new. onSubmit validates the addresses and adds or
 * modifies the rule through FirewallManager. After a successful CREATE or SAVE it goes to the
 * Rules page, while APPLY stays on this page.
 */
package com.ralreza.web.tapestry.pages.fw;

import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.network.FilteringRule;
import com.ralreza.server.network.FirewallManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.base.Page;

import java.util.Map;

import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;

public class FilterRule extends Page {

    @Property
    @Persist
    private FilteringRule filteringRule;

    /**
     * Dropping the rule makes the next render start a fresh new one.
     */
    public void reset() {
        filteringRule = null;
        this.clear();
    }

    /**
     * If no rule has this reference name, filteringRule becomes null and setupRender creates a new
     * rule.
     */
    void onActivate(String referenceName) {
        clear();
        FirewallManager fm = FirewallManager.getInstance();
        filteringRule = fm.getFilteringRule(referenceName);
    }

    void setupRender() {
        if (filteringRule == null) {
            filteringRule = new FilteringRule();
            filteringRule.setEnabled(true);
            // Marks the rule as new so save adds it rather than modifying it.
            setNewPolicy(true);
            try {
                String name = ManagedObjectSupport.generateName(FilteringRule.class);
                filteringRule.setReferenceName(name);
                filteringRule.setDisplayName(name);
            } catch (Exception e) {
                WebUtils.log(e);
            }
        }
    }

    Object onSubmit() {
        Object returnObj = null;
        Action action = getAction();
        if (Action.CREATE == action || Action.SAVE == action) {
            save();
            if (getErrors().isEmpty()) { // page has successfully validated
                returnObj = Rules.class;
            }
        } else if (Action.APPLY == action) {
            save();
        }
        return returnObj;
    }

    private void save() {
        FirewallManager fm = FirewallManager.getInstance();
        // This map is checked only after every validation below has run.
        Map<?, ?> errors = getErrors();

        String sIp = filteringRule.getSourceIp();
        boolean isValidSrcHost = false;
        // An empty source IP is accepted but does not count as a configured host.
        if (!StringUtils.isEmpty(sIp)) {
            if (AddressValidator.isValidHost(sIp)) {
                isValidSrcHost = true;
            } else {
                addError("sourceIp", "common.error.invalidIp");
            }
        }

        String sMask = filteringRule.getSourceNetmask();
        if (!StringUtils.isEmpty(sMask) && !AddressValidator.isValidNetmask(sMask)) {
            addError("sourceNetmask", "common.error.invalidNetmask");
        }

        String dIp = filteringRule.getDestinationIp();
        boolean isValidDstHost = false;
        if (!StringUtils.isEmpty(dIp)) {
            if (AddressValidator.isValidHost(dIp)) {
                isValidDstHost = true;
            } else {
                addError("destinationIp", "common.error.invalidIp");
            }
        }

        // At least one side must hold a valid host. If both are empty, only the global error is
        // added; if the source is invalid and the destination is valid, only the sourceIp error
        // appears.
        if (!isValidSrcHost && !isValidDstHost) {
            addError("global", "filterRule.error.sourceOrDestinationMustBeConfigured");
        }

        String dMask = filteringRule.getDestinationNetmask();
        if (!StringUtils.isEmpty(dMask) && !AddressValidator.isValidNetmask(dMask)) {
            addError("destinationNetmask", "common.error.invalidNetmask");
        }

        if (errors.isEmpty()) {
            try {
                // A new rule is added once and then flagged as not new, so a later APPLY modifies
                // it.
                if (isNewPolicy()) {
                    fm.addFilteringRule(filteringRule);
                    setNewPolicy(false);
                } else {
                    fm.modifyFilteringRule(filteringRule);
                }
                addMessage("rule.saveSucceeded");
            } catch (Exception ex) {
                WebUtils.log(ex);
                // A failure from the manager is shown as a global error with the exception
                // message.
                addError("global", "common.msg", ex.getMessage());
            }
        }
    }
}
