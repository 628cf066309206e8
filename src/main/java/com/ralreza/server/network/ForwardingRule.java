/*
 * Holds one firewall forwarding rule as a managed object: an enabled flag, a target address, port
 * and netmask, a destination address, an interface index and a rule number, each kept by plain
 * accessors. getDisplayParameterMap turns these into localized label/value pairs added on top of
 * the superclass map. When a netmask is set, it is applied to both the target and destination
 * addresses. equals and hashCode work from the same five fields, so equal rules hash alike.
 */
package com.ralreza.server.network;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

/**
 * These URLs repeat LINK_URL and LIST_LINK_URL below, so a change to one needs the same change to
 * the other.
 */
@TaskLink(url = "/webadmin/fw/ForwardRule/%s")
@ListLink(url = "/webadmin/fw/Rules")
@ObjectType(displayKey = "FW_FORWARDING_RULE")
public class ForwardingRule extends AbstractManagedObject
{
	public static final String LINK_URL = "/webadmin/fw/ForwardRule/%s";
	public static final String LIST_LINK_URL = "/webadmin/fw/Rules";
	
	private boolean _enabled;
	private String _targetIp;
	private String _targetPort;
	private String _destinationIp;
	/**
	 * Index into NetworkInterfacePolicy.INTERFACE_LIST; getDisplayParameterMap looks the interface
	 * name up by this position.
	 */
	private int _iface;
	private String _targetNetmask;
	/**
	 * Stored zero-based; getDisplayParameterMap shows it one higher.
	 */
	private int _ruleNumber;
	

	public final boolean isEnabled()
	{
		return _enabled;
	}

	public final void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	public final String getTargetIp()
	{
		return _targetIp;
	}

	public final void setTargetIp(String targetIp)
	{
		_targetIp = targetIp;
	}

	public final String getTargetPort()
	{
		return _targetPort;
	}

	public final void setTargetPort(String targetPort)
	{
		_targetPort = targetPort;
	}

	public final String getDestinationIp()
	{
		return _destinationIp;
	}

	public final void setDestinationIp(String destinationIp)
	{
		_destinationIp = destinationIp;
	}

	public final int getIface()
	{
		return _iface;
	}

	public final void setIface(int iface)
	{
		_iface = iface;
	}

	public final String getTargetNetmask()
	{
		return _targetNetmask;
	}

	public final void setTargetNetmask(String targetNetmask)
	{
		_targetNetmask = targetNetmask;
	}

	public int getRuleNumber()
	{
		return _ruleNumber;
	}

	public void setRuleNumber(int ruleNumber)
	{
		_ruleNumber = ruleNumber;
	}

	/**
	 * Inhibit rendering using {@link XmlTransient}.
	 */
	@Override
	@XmlTransient
	public String getReferenceName()
	{
		return super.getReferenceName();
	}

	/**
	 * Inhibit rendering using {@link XmlTransient}.
	 */
	@Override
	@XmlTransient
	public String getDisplayName()
	{
		return super.getDisplayName();
	}

	@Override
	public final Map<String, String> getDisplayParameterMap()
	{
		// Starts from the superclass entries. Every key added below is a label from the LOGGING
		// bundle, so two labels that resolve to the same text overwrite each other.
		Map<String, String> displayParameterMap = super.getDisplayParameterMap();
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("FW_ENABLED"), LogUtils.enabledText(isEnabled()));
		String ifaceStr = getTargetIp();
		String networkMask = getTargetNetmask();
		String destIface = getDestinationIp();
		// With an empty netmask the raw target and destination addresses are shown. Otherwise both
		// go through toAddressRange with the same netmask, while the netmask entry itself stays
		// unchanged.
		if (!StringUtils.isEmpty(networkMask))
		{
			ifaceStr = AddressValidator.toAddressRange(ifaceStr, networkMask);
			destIface = AddressValidator.toAddressRange(destIface, networkMask);
		}
		// Converts to one-based for display, so rule number 0 appears as "1" and 4 as "5".
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("FW_RULE_NUMBER"), Integer.toString(getRuleNumber() + 1));
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("FW_TARGET_IP"), ifaceStr);
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("FW_TARGET_NETMASK"), networkMask);
		String targetPort = getTargetPort();
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("FW_TARGET_PORT"), targetPort);
		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("FW_DESTINATION_IP"), destIface);
		int destinationInterface = getIface();
		// An index equal to or beyond the list size adds no destination interface entry rather
		// than failing the lookup.
		if (destinationInterface < NetworkInterfacePolicy.INTERFACE_LIST.size())
		{
			String destString = NetworkInterfacePolicy.INTERFACE_LIST.get(destinationInterface);
			displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("FW_DESTINATION_INTERFACE"), destString);
		}
		return displayParameterMap;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Also rejects null, since instanceof is false for null.
		if (!(obj instanceof ForwardingRule))
		{
			return false;
		}
		ForwardingRule rule = (ForwardingRule) obj;
		// The enabled flag and rule number are not compared, so enabling, disabling or renumbering
		// a rule does not change its equality with another.
		return DeepObjects.areEqual(getIface(), rule.getIface()) &&
				DeepObjects.deepEquals(getTargetIp(), rule.getTargetIp()) &&
				DeepObjects.deepEquals(getTargetPort(), rule.getTargetPort()) &&
				DeepObjects.deepEquals(getDestinationIp(), rule.getDestinationIp()) &&
				DeepObjects.deepEquals(getTargetNetmask(), rule.getTargetNetmask());
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the fields equals compares, keeping equal rules in the same hash bucket.
		return Objects.hash(_targetIp, _targetPort, _destinationIp, _iface, _targetNetmask);
	}

	// public clone() with covariant return type
	@Override
	public ForwardingRule clone()
	{
		return (ForwardingRule) super.clone();
	}
}
