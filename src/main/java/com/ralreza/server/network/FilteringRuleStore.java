/*
 * Adapts the generic managed-object store interface to the firewall manager's filtering-rule
 * operations, fetching the singleton on each call instead of holding it. Lookup, listing and
 * removal pass straight through, while save decides between add and modify.
 */
package com.ralreza.server.network;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class FilteringRuleStore implements ManagedObjectStore<FilteringRule> {

    @Override
    public final FilteringRule get(String ruleName) {
        return FirewallManager.getInstance().getFilteringRule(ruleName);
    }


    @Override
    public final void save(FilteringRule fr) throws ManagerException {
        FirewallManager fwm = FirewallManager.getInstance();
        // Existence is checked by the rule's reference name: an unknown name adds the rule, and a
        // known one replaces the stored rule through modifyFilteringRule.
        FilteringRule rule = fwm.getFilteringRule(fr.getReferenceName());
        if (rule == null) {
            fwm.addFilteringRule(fr);
        } else {
            fwm.modifyFilteringRule(fr);
        }
    }


    @Override
    public final void remove(String ruleName) throws ManagerException,
        DependencyException {
        // ManagerException and DependencyException thrown by the manager reach the caller
        // unchanged.
        FirewallManager.getInstance().removeFilteringRule(ruleName);
    }


    @Override
    public final String[] getNames() {
        return FirewallManager.getInstance().getFilteringRuleNames();
    }


    @Override
    public final FilteringRule[] getAll() {
        return FirewallManager.getInstance().getFilteringRules();
    }

}
