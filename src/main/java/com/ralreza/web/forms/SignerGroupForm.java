/*
 * Holds the state of a signer-group edit page: the group name, the selected CRLs, the OCSP
 * settings with their policy and proxy choices, and a paged list of the group's certificates, each
 * tagged by role. Callers set the dropdown contents through setters, except the time-unit
 * multiplier list, which the static block builds once and all instances share. Before request
 * parameters are applied, reset clears the checkbox-backed flags and the CRL selection, so options
 * left unticked or unselected end up false or empty instead of keeping earlier values.
 */
package com.ralreza.web.forms;

import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Pager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public final class SignerGroupForm extends BasePagedListForm<SignerGroupForm.Certificate> {

    private static final long serialVersionUID = 1L;

    /**
     * Row type for the paged certificate list; the root and ca flags drive the role queries below,
     * and instances sort by alias.
     */
    public static final class Certificate implements Comparable<Certificate> {
        private String _alias;
        private boolean _root;
        private boolean _ca;
        /**
         * Starts true, so a certificate is shown unless something calls setDisplay(false).
         */
        private boolean _display = true;

        public String getAlias() {
            return _alias;
        }

        public void setAlias(String alias) {
            _alias = alias;
        }

        public boolean isRoot() {
            return _root;
        }

        public void setRoot(boolean root) {
            _root = root;
        }

        public boolean isCa() {
            return _ca;
        }

        public void setCa(boolean ca) {
            _ca = ca;
        }

        /**
         * True only for a CA that is not a root: ca=true with root=false gives true, and ca=true
         * with root=true gives false.
         */
        public boolean isIntermediate() {
            return isCa() && !isRoot();
        }

        /**
         * True only when neither flag is set. A certificate with root=true and ca=false is neither
         * intermediate nor end user, so the role queries do not always split the rows into
         * disjoint groups.
         */
        public boolean isEndUser() {
            return !isRoot() && !isCa();
        }

        public boolean isDisplay() {
            return _display;
        }

        public void setDisplay(boolean display) {
            _display = display;
        }

        /**
         * Orders by alias alone through NaturalOrderComparator.NATURAL, so the role and display
         * flags play no part in sorting.
         */
        @Override
        public int compareTo(@Nonnull Certificate o) {
            return NaturalOrderComparator.NATURAL.compare(_alias, o._alias);
        }
    }

    private String _name;
    private boolean _newSignerGroup;
    private boolean _readOnly;
    private List<String> _crlDropdown;
    /**
     * Selected CRL names from a multi-select; starts as an empty array rather than null, so it can
     * be iterated before any request has populated the form.
     */
    private String[] _crls = new String[0];

    private boolean _ocspEnabled;
    private boolean _ocspOverride;
    private String _ocspUri;
    private boolean _ocspSign;
    private String _ocspSigPolicy;
    private List<XmlChooserForm.Policy> _sigPolicyDropdown;
    private boolean _ocspVerify;
    private String _ocspVerPolicy;
    private List<XmlChooserForm.Policy> _verPolicyDropdown;
    private boolean _useOcspTimeout;
    private boolean _useOcspExpiration;
    /**
     * Bare count entered by the user; its unit comes separately from _ocspMultiplier.
     */
    private int _ocspCacheTimeout;
    /**
     * Seconds per unit of _ocspCacheTimeout, matching one of the integer values in
     * MULTIPLIER_DROPDOWN; the default 1 matches the seconds entry, and 3600 would select the
     * hours entry.
     */
    private int _ocspMultiplier = 1;
    /**
     * Shared by all instances and built once in the static block; each entry pairs a number of
     * seconds with a message key for its label.
     */
    private static final List<Pair<Integer, String>> MULTIPLIER_DROPDOWN;
    private boolean _sendAcceptedIssuers;

    private boolean _ocspHttpProxyEnabled;
    private String _ocspHttpProxyPolicy;
    private List<Pair<String, String>> _proxyPolicyDropdown;
    private boolean _includeDefaultRootCAs;

    /**
     * Paged list containing the certificates in this signer group.
     */
    private Pager<Certificate> _pager = new Pager<>();

    static {
        // Each unit is expressed in seconds through TimeUnit, giving 1, 60, 3600 and 86400. The
        // casts from long to int lose nothing, because the largest value, one day, is far below
        // Integer.MAX_VALUE.
        int seconds = 1;
        int minutes = (int) TimeUnit.MINUTES.toSeconds(1);
        int hours = (int) TimeUnit.HOURS.toSeconds(1);
        int days = (int) TimeUnit.DAYS.toSeconds(1);

        // The insertion order here is the order the options are listed: seconds, minutes, hours,
        // days.
        List<Pair<Integer, String>> multipliers = new ArrayList<>(4);
        multipliers.add(new Pair<>(seconds, "signerGroup.multiplier.seconds"));
        multipliers.add(new Pair<>(minutes, "signerGroup.multiplier.minutes"));
        multipliers.add(new Pair<>(hours, "signerGroup.multiplier.hours"));
        multipliers.add(new Pair<>(days, "signerGroup.multiplier.days"));
        MULTIPLIER_DROPDOWN = multipliers;
    }

    public String getName() {
        return _name;
    }

    /**
     * Stores the value returned by StringUtils.trimToNull rather than the raw parameter, so
     * getName returns that processed value.
     */
    public void setName(String name) {
        _name = StringUtils.trimToNull(name);
    }

    public boolean isNewSignerGroup() {
        return _newSignerGroup;
    }

    public void setNewSignerGroup(boolean newSignerGroup) {
        _newSignerGroup = newSignerGroup;
    }

    public boolean isReadOnly() {
        return _readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        _readOnly = readOnly;
    }

    public List<String> getCrlDropdown() {
        return _crlDropdown;
    }

    public void setCrlDropdown(List<String> crlDropdown) {
        _crlDropdown = crlDropdown;
    }

    public String[] getCrls() {
        return _crls;
    }

    public void setCrls(String[] crls) {
        _crls = crls;
    }

    public boolean isOcspEnabled() {
        return _ocspEnabled;
    }

    public void setOcspEnabled(boolean ocspEnabled) {
        _ocspEnabled = ocspEnabled;
    }

    public boolean isUseOcspTimeout() {
        return _useOcspTimeout;
    }

    public void setUseOcspTimeout(boolean useOcspTimeout) {
        _useOcspTimeout = useOcspTimeout;
    }

    public int getOcspCacheTimeout() {
        return _ocspCacheTimeout;
    }

    public void setOcspCacheTimeout(int ocspCacheTimeout) {
        _ocspCacheTimeout = ocspCacheTimeout;
    }

    public int getOcspMultiplier() {
        return _ocspMultiplier;
    }

    public void setOcspMultiplier(int ocspMultiplier) {
        _ocspMultiplier = ocspMultiplier;
    }

    /**
     * Returns the shared static list itself, so every form hands out the same object, and a change
     * made through one form would show in all of them.
     */
    public List<Pair<Integer, String>> getMultiplierDropdown() {
        return MULTIPLIER_DROPDOWN;
    }

    public boolean isUseOcspExpiration() {
        return _useOcspExpiration;
    }

    public void setUseOcspExpiration(boolean useOcspExpiration) {
        _useOcspExpiration = useOcspExpiration;
    }

    public boolean isOcspOverride() {
        return _ocspOverride;
    }

    public void setOcspOverride(boolean ocspOverride) {
        _ocspOverride = ocspOverride;
    }

    public String getOcspUri() {
        return _ocspUri;
    }

    /**
     * Goes through StringUtils.trimToNull in the same way as setName.
     */
    public void setOcspUri(String uri) {
        _ocspUri = StringUtils.trimToNull(uri);
    }

    public boolean isOcspSign() {
        return _ocspSign;
    }

    public void setOcspSign(boolean ocspSign) {
        _ocspSign = ocspSign;
    }

    public String getOcspSigPolicy() {
        return _ocspSigPolicy;
    }

    public void setOcspSigPolicy(String ocspSigPolicy) {
        _ocspSigPolicy = ocspSigPolicy;
    }

    public List<XmlChooserForm.Policy> getSigPolicyDropdown() {
        return _sigPolicyDropdown;
    }

    public void setSigPolicyDropdown(List<XmlChooserForm.Policy> sigPolicyDropdown) {
        _sigPolicyDropdown = sigPolicyDropdown;
    }

    public boolean isOcspVerify() {
        return _ocspVerify;
    }

    public void setOcspVerify(boolean ocspVerify) {
        _ocspVerify = ocspVerify;
    }

    public String getOcspVerPolicy() {
        return _ocspVerPolicy;
    }

    public void setOcspVerPolicy(String ocspVerPolicy) {
        _ocspVerPolicy = ocspVerPolicy;
    }

    public List<XmlChooserForm.Policy> getVerPolicyDropdown() {
        return _verPolicyDropdown;
    }

    public void setVerPolicyDropdown(List<XmlChooserForm.Policy> verPolicyDropdown) {
        _verPolicyDropdown = verPolicyDropdown;
    }

    public boolean isSendAcceptedIssuers() {
        return _sendAcceptedIssuers;
    }

    public void setSendAcceptedIssuers(boolean sendAcceptedIssuers) {
        _sendAcceptedIssuers = sendAcceptedIssuers;
    }

    public boolean isOcspHttpProxyEnabled() {
        return _ocspHttpProxyEnabled;
    }

    public void setOcspHttpProxyEnabled(boolean ocspHttpProxyEnabled) {
        _ocspHttpProxyEnabled = ocspHttpProxyEnabled;
    }

    public String getOcspHttpProxyPolicy() {
        return _ocspHttpProxyPolicy;
    }

    public void setOcspHttpProxyPolicy(String ocspHttpProxyPolicy) {
        _ocspHttpProxyPolicy = ocspHttpProxyPolicy;
    }

    public List<Pair<String, String>> getProxyPolicyDropdown() {
        return _proxyPolicyDropdown;
    }

    public void setProxyPolicyDropdown(List<Pair<String, String>> proxyPolicyDropdown) {
        _proxyPolicyDropdown = proxyPolicyDropdown;
    }

    public boolean isIncludeDefaultRootCAs() {
        return _includeDefaultRootCAs;
    }

    public void setIncludeDefaultRootCAs(boolean includeDefaultRootCAs) {
        _includeDefaultRootCAs = includeDefaultRootCAs;
    }

    /**
     * Replaces the pager wholesale; the field starts as a new Pager, so the getter returns
     * non-null until a null is passed here.
     */
    public void setSignerGroupPager(Pager<Certificate> pager) {
        this._pager = pager;
    }

    public Pager<Certificate> getSignerGroupPager() {
        return this._pager;
    }

    /**
     * Struts calls reset before copying request parameters into the form. Unticked HTML checkboxes
     * send no parameter, so each checkbox-backed flag is cleared here, and only the ticked ones
     * are set back to true during population.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Lets the base class reset its own state before the fields of this form are cleared.
        super.reset(mapping, request);

        _newSignerGroup = false;
        _readOnly = false;
        // Follows the same reasoning for the CRL multi-select: with nothing selected the browser
        // sends no value, and this keeps the previous selection from surviving.
        _crls = StringUtils.EMPTY_STRING_ARRAY;

        _ocspEnabled = false;
        _useOcspTimeout = false;
        _useOcspExpiration = false;
        _ocspOverride = false;
        _ocspHttpProxyEnabled = false;
        _ocspSign = false;
        _ocspVerify = false;
        _sendAcceptedIssuers = false;
    }
}
