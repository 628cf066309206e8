/*
 * Base class that adds one enabled flag to a managed object and shows it as yes or no in the
 * display map. Subclasses extend both the display map and clone.
 */
package com.ralreza.server.partner;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * The base of the policies of the partner modules (virus scanners, CoreSv, Spectrum, ICAP,
 * WS-I): a module runs only while its policy is enabled.
 */
public abstract class AbstractPartnerPolicy extends AbstractManagedObject
{
	private boolean _enabled;

	public boolean isEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	@Override
	public Map<String, String> getDisplayParameterMap()
	{
		Map<String, String> parameterMap = super.getDisplayParameterMap();
		// Subclasses call super first, so this entry comes before theirs.
		parameterMap.put(ResourceBundleWrapper.LOGGING.getString("PARTM_POLICY_ENABLED"), LogUtils.yesNo(_enabled));
		return parameterMap;
	}

	@Override
	public AbstractPartnerPolicy clone()
	{
		// Narrows the return type so each subclass can narrow it again to its own type.
		return (AbstractPartnerPolicy)super.clone();
	}
}
