/*
 * Stores the Spectrum proxy settings: a diagnostics flag, an ordered list of Destination objects
 * and an optional SSL initiation policy name. The display map renders the destinations as one
 * comma-separated host:port string. clone copies each destination, so a clone can be edited
 * without touching the source.
 */
package com.ralreza.server.partner;

import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The policy of the Spectrum proxy module: the Spectrum servers it forwards to, and whether it
 * connects to them through an SSL initiation policy.
 */
@com.ralreza.annotation.ObjectType(displayKey = "PARTM_POLICY_TYPE", isSingleton = true)
public class SpectrumProxyPolicy extends AbstractPartnerPolicy
{
	private boolean _enableDiagnostics;
	/**
	 * Never null after construction or setDestinationList, which the display loop and clone rely
	 * on.
	 */
	private List<Destination> _destinationList = new ArrayList<>();
	private boolean _useSslInitiationPolicy;
	private String _sslInitiationPolicyName;

	public boolean isEnableDiagnostics()
	{
		return _enableDiagnostics;
	}

	public void setEnableDiagnostics(boolean enableDiagnostics)
	{
		_enableDiagnostics = enableDiagnostics;
	}

	public List<Destination> getDestinationList()
	{
		// Returns the live list, not a copy: adding to it or removing from it changes this policy.
		return _destinationList;
	}

	public void setDestinationList(List<Destination> destinationList)
	{
		// Keeps the caller's list itself, not a copy; null becomes a new empty list.
		_destinationList = (destinationList == null) ? new ArrayList<>() : destinationList;
	}

	public boolean isUseSslInitiationPolicy()
	{
		return _useSslInitiationPolicy;
	}

	public void setUseSslInitiationPolicy(boolean useSslInitiationPolicy)
	{
		_useSslInitiationPolicy = useSslInitiationPolicy;
	}

	public String getSslInitiationPolicyName()
	{
		return _sslInitiationPolicyName;
	}

	public void setSslInitiationPolicyName(String sslInitiationPolicyName)
	{
		_sslInitiationPolicyName = sslInitiationPolicyName;
	}

	@Override
	public Map<String, String> getDisplayParameterMap()
	{
		Map<String, String> parameterMap = super.getDisplayParameterMap();
		parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SPECTRUM_ENABLE_DIAGNOSTICS"), LogUtils.yesNo(_enableDiagnostics));
		StringBuilder destinations = new StringBuilder();
		for (Destination destination : _destinationList)
		{
			// Puts a separator before every entry except the first. Example: two destinations give
			// "a:1, b:2"; an empty list gives an empty value.
			if (destinations.length() > 0)
			{
				destinations.append(", ");
			}
			destinations.append(destination.getHost()).append(':').append(destination.getPort());
		}
		parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SPECTRUM_DESTINATIONS"), destinations.toString());
		parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SPECTRUM_SSL_INITIATION_POLICY"),
				_useSslInitiationPolicy ? _sslInitiationPolicyName : LogUtils.yesNo(false));
		return parameterMap;
	}

	@Override
	public SpectrumProxyPolicy clone()
	{
		SpectrumProxyPolicy policy = (SpectrumProxyPolicy)super.clone();
		// Builds a new list sized like the source and fills it with each destination's clone, so
		// the two policies share neither the list nor its elements.
		policy._destinationList = new ArrayList<>(_destinationList.size());
		for (Destination destination : _destinationList)
		{
			policy._destinationList.add(destination.clone());
		}
		return policy;
	}
}
