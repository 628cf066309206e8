/*
 * A firewall filtering rule stored as a managed object: source and destination addresses with
 * netmasks, an accept-or-block action, interface, chain, ICMP flag and a rule number. The class
 * annotations supply the admin page links and the display key used for this object type.
 * getDisplayParameterMap turns the rule into localized label/value pairs for display, and equals,
 * hashCode and clone build on the superclass versions.
 */
package com.ralreza.server.network;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

@TaskLink(url = FilteringRule.LINK_URL)
@ListLink(url = FilteringRule.LIST_LINK_URL)
@ObjectType(displayKey = "FW_FILTERING_RULE")
public class FilteringRule extends AbstractManagedObject {

    public static final String LINK_URL = "/webadmin/fw/FilterRule/%s";
    public static final String LIST_LINK_URL = "/webadmin/fw/Rules";
    private boolean _enabled;
    private String _sourceIp;
    private String _sourceNetmask;
    private String _destinationIp;
    private String _destinationNetmask;
    /**
     * true means the rule accepts matching traffic; false selects the other action option in the
     * display map.
     */
    private boolean _accept;
    private String _iface;
    private Rule.Chain _chain;
    private boolean _blockIcmp;
    /**
     * Shown in the display map but not compared by equals.
     */
    private int _ruleNumber;

    
    public FilteringRule() {
        super();
        // A new rule starts in the FORWARD chain, so getChain is never null unless setChain(null)
        // is called.
        _chain = Rule.Chain.FORWARD;
    }


    public final boolean isEnabled() {
        return _enabled;
    }


    public final void setEnabled(boolean enabled) {
        _enabled = enabled;
    }


    public final String getSourceIp() {
        return _sourceIp;
    }


    public final void setSourceIp(String sourceIp) {
        _sourceIp = sourceIp;
    }


    public final String getSourceNetmask() {
        return _sourceNetmask;
    }


    public final void setSourceNetmask(String sourceNetmask) {
        _sourceNetmask = sourceNetmask;
    }


    public final String getDestinationIp() {
        return _destinationIp;
    }


    public final void setDestinationIp(String destinationIp) {
        _destinationIp = destinationIp;
    }


    public final String getDestinationNetmask() {
        return _destinationNetmask;
    }


    public final void setDestinationNetmask(String destinationNetmask) {
        _destinationNetmask = destinationNetmask;
    }


    public final boolean isAccept() {
        return _accept;
    }


    public final void setAccept(boolean accept) {
        _accept = accept;
    }


    public final String getIface() {
        return _iface;
    }


    public final void setIface(String _iface) {
        this._iface = _iface;
    }


    public final Rule.Chain getChain() {
        return _chain;
    }


    public final void setChain(Rule.Chain chain) {
        _chain = chain;
    }


    public final boolean isBlockIcmp() {
        return _blockIcmp;
    }

    
    public int getRuleNumber() {
        return _ruleNumber;
    }


    public void setRuleNumber(int ruleNumber) {
        _ruleNumber = ruleNumber;
    }


    public final void setBlockIcmp(boolean blockIcmp) {
        _blockIcmp = blockIcmp;
    }


    @Override
    @XmlTransient
    public String getReferenceName() {
        return super.getReferenceName();
    }


    @Override
    @XmlTransient
    public String getDisplayName() {
        return super.getDisplayName();
    }


    @Override
    public final Map<String, String> getDisplayParameterMap() {
        // Starts from the superclass map and adds entries keyed by localized label text, so the
        // keys depend on the loaded resource bundle.
        Map<String, String> map = super.getDisplayParameterMap();
        String text =
            ResourceBundleWrapper.LOGGING.getString("FW_RULE_NUMBER");
        String value = Integer.toString(getRuleNumber());
        map.put(text, value);
        text = ResourceBundleWrapper.LOGGING.getString("FW_ENABLED");
        value = LogUtils.enabledText(isEnabled());
        map.put(text, value);
        text = ResourceBundleWrapper.LOGGING.getString("FW_ACTION");
        // The action text is chosen by index from the FW_ACTION_OPTION resource: accept=true gives
        // 0, accept=false gives 1.
        int selection = isAccept() ? 0 : 1;
        value =
            ResourceBundleWrapper.LOGGING.getString("FW_ACTION_OPTION",
                selection);
        map.put(text, value);
        text = ResourceBundleWrapper.LOGGING.getString("FW_SOURCE_IP");
        // Address and netmask values are put as stored and may be null if never set.
        map.put(text, getSourceIp());
        text =
            ResourceBundleWrapper.LOGGING.getString("FW_SOURCE_NETMASK");
        map.put(text, getSourceNetmask());
        text =
            ResourceBundleWrapper.LOGGING.getString("FW_DESTINATION_IP");
        map.put(text, getDestinationIp());
        text =
            ResourceBundleWrapper.LOGGING.getString(
                "FW_DESTINATION_NETMASK");
        map.put(text, getDestinationNetmask());
        return map;
    }


    @Override
    public final boolean equals(Object obj) {
        // The superclass must agree first; when it returns false the result is false, and when obj
        // is not a FilteringRule the superclass result is returned unchanged.
        boolean equal = super.equals(obj);
        if (equal && obj instanceof FilteringRule) {
            FilteringRule fr = (FilteringRule) obj;
            // Interface, blockIcmp and rule number are not compared, so two rules that differ only
            // in those fields are equal.
            equal =
                isEnabled() == fr.isEnabled() &&
                DeepObjects.deepEquals(getSourceIp(),
                    fr.getSourceIp()) &&
                DeepObjects.deepEquals(getSourceNetmask(),
                    fr.getSourceNetmask()) &&
                DeepObjects.deepEquals(getDestinationIp(),
                    fr.getDestinationIp()) &&
                DeepObjects.deepEquals(getDestinationNetmask(),
                    fr.getDestinationNetmask()) &&
                DeepObjects.areEqual(isAccept(), fr.isAccept()) &&
                DeepObjects.deepEquals(getChain(), fr.getChain());
        }
        return equal;
    }


    /**
     * Combines the superclass hash with the fields of this class that take part in equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), _enabled, _sourceIp,
            _sourceNetmask, _destinationIp, _destinationNetmask,
            _accept, _chain);
    }


    /**
     * Narrows the return type so callers get a FilteringRule without casting; the copy itself is
     * made by the superclass clone.
     */
    @Override
    public FilteringRule clone() {
        return (FilteringRule) super.clone();
    }

}
