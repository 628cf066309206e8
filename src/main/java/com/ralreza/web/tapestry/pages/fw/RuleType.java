/*
 * Chooses between the forward and filter firewall rule pages. The form binds type, setupRender
 * defaults it, and onSuccess resets and returns the chosen edit page.
 */
package com.ralreza.web.tapestry.pages.fw;

import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.annotations.Property;

/**
 * Asks which kind of firewall rule to create, then opens the edit page of that kind with a new
 * rule.
 */
public class RuleType {

    /**
     * The kinds of rule.
     */
    public enum Type {
        FORWARD,
        FILTER
    }

    @Property
    private Type type;

    @InjectPage
    private ForwardRule forwardRule;

    @InjectPage
    private FilterRule filterRule;

    void setupRender() {
        if (type == null) {
            // With no choice made yet, the form starts on FORWARD.
            type = Type.FORWARD;
        }
    }

    Object onSuccess() {
        if (type == Type.FILTER) {
            // reset runs before the page is returned, so the edit page starts from a new rule
            // rather than a leftover one.
            filterRule.reset();
            return filterRule;
        }
        // Any type other than FILTER, including null, leads to the forward rule page.
        forwardRule.reset();
        return forwardRule;
    }
}
