/*
 * Holds the WSI partner policy: a set of disabled design assertion names and a version 1.1 flag,
 * stored under the key "WSI". makeDefaultWsiPolicy returns the manager's policy under that key, or
 * builds one from stored preferences, registers it and then returns the manager's copy. The
 * display map and clone both work from the same set.
 */
package com.ralreza.server.partner;

import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@com.ralreza.annotation.ObjectType(displayKey = "PARTM_POLICY_TYPE", isSingleton = true)
public class WsiPolicy extends AbstractPartnerPolicy
{
	public final static String DISABLED_WSI_TESTS = "DISABLED_WSI_TESTS";
	private static final String MODULE_PRETTY_NAME = "WSI";
	private static final String MODULE_NAME = "WSI";
	/**
	 * Replaced as a whole by either setter; the String[] form builds a new set, and duplicate
	 * names collapse into one entry.
	 */
	private Set<String> _disabledDesignAssertions = new HashSet<>();
	private boolean _version11;

	public String getName()
	{
		return MODULE_PRETTY_NAME;
	}

	public static String getKeyName()
	{
		return MODULE_NAME;
	}

	public Set<String> getDisabledDesignAssertions()
	{
		return _disabledDesignAssertions;
	}

	public void setDisabledDesignAssertions(Set<String> disabledDesignAssertions)
	{
		_disabledDesignAssertions = disabledDesignAssertions;
	}

	public void setDisabledDesignAssertions(String[] annotations)
	{
		_disabledDesignAssertions = new HashSet<>(annotations.length * 2);
		Collections.addAll(_disabledDesignAssertions, annotations);
	}

	public boolean isVersion11()
	{
		return _version11;
	}

	public void setVersion11(boolean version11)
	{
		_version11 = version11;
	}

	public static WsiPolicy makeDefaultWsiPolicy()
	{
		PartnerManager pmgr = PartnerManager.getInstance();
		// Whatever is stored under "WSI" must be a WsiPolicy, or this cast throws.
		WsiPolicy policy = (WsiPolicy)pmgr.getPartnerPolicy(WsiPolicy.getKeyName());
		if (policy != null)
		{
			return policy;
		}
		else
		{
			policy = new WsiPolicy();
			PreferencesWrapper preferences = new PreferencesWrapper(com.ralreza.server.wsi.WsiValidator.class);
			// The preference defaults to an empty array, so no tests are disabled when it is
			// unset.
			policy.setDisabledDesignAssertions(preferences.getStringArray(DISABLED_WSI_TESTS, new String[0]));
			policy.setVersion11(false);

			try
			{
				policy.setReferenceName(WsiPolicy.getKeyName());
				policy.setDisplayName(WsiPolicy.getKeyName());
				// On success the manager's stored instance is fetched and returned. If the add
				// throws, the locally built policy is returned unregistered and the error is
				// logged only at info level.
				pmgr.addPartnerPolicy(policy);
				//return back management cached policy
				policy = (WsiPolicy)pmgr.getPartnerPolicy(WsiPolicy.getKeyName());
			}
			catch (Exception e)
			{
				SYSTEM_LOG.info("WSI_BAD_DEFAULT", e);
			}
			return policy;
		}
	}

	@Override
	public Map<String,String> getDisplayParameterMap()
	{
		Map<String,String> parameterMap = super.getDisplayParameterMap();

		String assertionsString = "";

		// Each name is prefixed with a space, in set iteration order, so a set holding A and B
		// gives " A B" or " B A". An empty set gives an empty string, which becomes "none" below.
		for (String assertion : _disabledDesignAssertions)
		{
			assertionsString += (" " + assertion);
		}

		if (assertionsString.length() == 0)
		{
			assertionsString = "none";
		}

		parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WSI_VERSION11"), "" + _version11);
		parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WSI_WA_DISABLED_TESTS"), assertionsString);

		return parameterMap;
	}

	@Override
	public WsiPolicy clone()
	{
		WsiPolicy policy = (WsiPolicy)super.clone();
		if (_disabledDesignAssertions != null)
		{
			// The clone gets its own set, so adding or removing names on either copy leaves the
			// other unchanged.
			policy._disabledDesignAssertions = new HashSet<>(_disabledDesignAssertions);
		}
		return policy;
	}
}
