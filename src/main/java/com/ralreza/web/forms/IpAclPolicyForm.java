/*
 * Holds the fields of the IP ACL policy edit page: the policy name and its previous name, the
 * newline-separated IP ranges, and whether those ranges deny or allow. It also holds flags for a
 * new policy and a system-default policy. There is no validate or reset here, so values are only
 * stored. Name and ranges pass through StringUtils.trimToNull on the way in.
 * getIpRangeMeaningChoices supplies the allow and deny options, whose Boolean keys match
 * _ipRangeMeansDeny.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
 * Form bean for IP ACL policy edit.
 */
public class IpAclPolicyForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    /** True if this is a new IP ACL. */
    private boolean _newPolicy;

    /**
     * IP range input (new line separated)
     */
    private String _ipRanges;

    /**
     * Policy name.
     */
    private String _name;

    /**
     * Old name.
     */
    private String _oldName;

    /**
     * Flag to indicate whether the provided address range is meant to deny
     * (true) or allow (false) access to the system.
     */
    private boolean _ipRangeMeansDeny;

    /**
     * Flag to indicate whether the policy is considered to be "system default".
     */
    private boolean _systemDefault;

    /**
     * One list is shared by every instance and built once in the static block below; the getter
     * hands out this same object.
     */
    private static final List<Pair<Boolean, String>> IP_RANGE_MEANING_CHOICES = new ArrayList<>(2);

    static {
        // The insertion order sets the order of the choices: allow (false) first, then deny
        // (true).
        IP_RANGE_MEANING_CHOICES.add(new Pair<>(Boolean.FALSE, "ipAclPolicy.ipRanges.allow"));
        IP_RANGE_MEANING_CHOICES.add(new Pair<>(Boolean.TRUE, "ipAclPolicy.ipRanges.deny"));
    }

    public boolean isNewPolicy() {
        return _newPolicy;
    }

    public void setNewPolicy(boolean newPolicy) {
        _newPolicy = newPolicy;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = StringUtils.trimToNull(name);
    }

    public String getOldName() {
        return _oldName;
    }

    public void setOldName(String oldName) {
        // Stored as given, without the trimming that setName applies.
        this._oldName = oldName;
    }

    public String getIpRanges() {
        return _ipRanges;
    }

    public void setIpRanges(String ipRanges) {
        _ipRanges = StringUtils.trimToNull(ipRanges);
    }

    public boolean getIpRangeMeansDeny() {
        return _ipRangeMeansDeny;
    }

    public void setIpRangeMeansDeny(boolean ipRangeMeansDeny) {
        this._ipRangeMeansDeny = ipRangeMeansDeny;
    }

    public List<Pair<Boolean, String>> getIpRangeMeaningChoices() {
        return IP_RANGE_MEANING_CHOICES;
    }

    public boolean isSystemDefault() {
        return _systemDefault;
    }

    public void setSystemDefault(boolean systemDefault) {
        this._systemDefault = systemDefault;
    }
}
