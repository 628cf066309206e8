/*
 * Edits the firewall policy named System. The policy is persisted across requests: setupRender
 * fetches it from FirewallManager only when none is held, and reset drops it. onSubmit saves it
 * for both SAVE and APPLY, but leaves for Rules only after a clean SAVE. save reports success or
 * failure as a page message.
 */
package com.ralreza.web.tapestry.pages.fw;

import com.ralreza.server.network.FirewallManager;
import com.ralreza.server.network.FirewallPolicy;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.base.Page;

import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;

/**
 * Settings page of the firewall: edits the "System" firewall policy.
 */
public class Settings extends Page {

    static final String SYSTEM_POLICY = "System";

    @Property
    @Persist
    private FirewallPolicy firewallPolicy;

    /**
     * Drops the policy kept from an earlier visit and the page's messages, so the page reads the
     * stored policy again.
     */
    public void reset() {
        firewallPolicy = null;
        this.clear();
    }

    void setupRender() {
        if (firewallPolicy == null) {
            // Because the field is persisted, later renders keep the edited object until reset
            // sets it back to null.
            firewallPolicy = FirewallManager.getInstance().getFirewallPolicy(SYSTEM_POLICY);
        }
    }

    /**
     * SAVE returns to Rules only when there are no errors. APPLY always stays on this page.
     */
    Object onSubmit() {
        Object returnObj = null;
        Action action = getAction();
        if (Action.SAVE == action) {
            save();
            // getErrors is read after save, which records any failure there, so a failed SAVE
            // stays on this page and shows the error.
            if (getErrors().isEmpty()) {
                returnObj = Rules.class;
            }
        } else if (Action.APPLY == action) {
            save();
        }
        // A null result, from APPLY, a failed SAVE or any other action, keeps Tapestry on this
        // page.
        return returnObj;
    }

    private void save() {
        try {
            FirewallManager.getInstance().modifyFirewallPolicy(firewallPolicy);
            addMessage("policy.saveSucceeded");
        } catch (Exception ex) {
            WebUtils.log(ex);
            addError("global", "common.msg", ex.getMessage());
        }
    }
}
