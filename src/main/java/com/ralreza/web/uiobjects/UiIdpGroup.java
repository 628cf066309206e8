/*
 * Builds the view of an IDP group and keeps private copies of its request and response rule names.
 * getUiIdpRuleComparator turns those names into an ordering for rule views in which the group's
 * own rules lead.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.idp.IdpGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * UI view of an IDP group: keeps the names of its request and response rules, and orders rule
 * views with the group's own rules first.
 */
public class UiIdpGroup extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    private final String[] _requestIdpRules;
    private final String[] _responseIdpRules;

    public UiIdpGroup(IdpGroup group) {
        super(group);
        _requestIdpRules = copy(group.getRequestIdpRules());
        _responseIdpRules = copy(group.getResponseIdpRules());
    }

    private static String[] copy(String[] names) {
        // A null array becomes an empty one, so the getters and the comparator never see null;
        // cloning keeps later changes to the group's arrays out of the view.
        return names == null ? new String[0] : names.clone();
    }

    public String[] getRequestIdpRules() {
        return _requestIdpRules.clone();
    }

    public String[] getResponseIdpRules() {
        return _responseIdpRules.clone();
    }

    /**
     * @return A comparator that puts the rules of this group first (request rules, then response
     *         rules, each in the group's order), then all other rules in their natural order.
     */
    public Comparator<UiIdpRule> getUiIdpRuleComparator() {
        // The order list is rebuilt on each call with request names first, so a rule named in both
        // lists takes its request position, the first one indexOf finds.
        List<String> order = new ArrayList<String>(Arrays.asList(_requestIdpRules));
        order.addAll(Arrays.asList(_responseIdpRules));
        return new RuleComparator(order);
    }

    private static final class RuleComparator implements Comparator<UiIdpRule>, Serializable {

        private static final long serialVersionUID = 1L;

        private final List<String> _order;

        RuleComparator(List<String> order) {
            _order = order;
        }

        @Override
        public int compare(UiIdpRule r1, UiIdpRule r2) {
            // With order [r2, r1, r5], r1 against r5 gives indexes 1 and 2, so r1 comes first. r5
            // against an outside rule x gives -1, so r5 comes first. Two outside rules fall back
            // to compareTo by display name.
            int i1 = _order.indexOf(r1.getReferenceId());
            int i2 = _order.indexOf(r2.getReferenceId());
            if (i1 >= 0 && i2 >= 0) {
                return Integer.compare(i1, i2);
            }
            if (i1 >= 0) {
                return -1;
            }
            if (i2 >= 0) {
                return 1;
            }
            return r1.compareTo(r2);
        }
    }
}
