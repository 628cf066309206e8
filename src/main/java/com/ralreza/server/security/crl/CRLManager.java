/*
 * Holds a single, lazily created manager for CRL policy objects kept under one directory type,
 * "CRLPolicy", and delegates storage and lookup to the base class methods. Each public policy
 * operation is synchronized on the instance. Modify and remove look up the stored policy first, so
 * that the previously stored object can reset its cert store after the change. When that directory
 * finishes loading, a default policy named DEFAULT_CDP is added if it is missing, and every listed
 * policy is then initialized from the database.
 */
package com.ralreza.server.security.crl;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashSet;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = CRLPolicy.class)
public final class CRLManager extends ManagerBase
{
	public static final String DEFAULT_POLICY_REFERENCE_NAME = "DEFAULT_CDP";
	private static final String POLICY_TYPE_NAME = "CRLPolicy";
	private static final CRLPolicy[] EMPTY_POLICIES = new CRLPolicy[0];
	private static final String[] POLICY_TYPE_NAMES = {POLICY_TYPE_NAME};
	
	@ManagedOperation
	public final synchronized static CRLManager getInstance()
	{
		// The method is synchronized on the class, so concurrent first calls still construct only
		// one instance.
		if (instance == null)
		{
			instance = new CRLManager();
		}
		return instance;
	}
	
	private static CRLManager instance;
	
	private CRLManager()
	{
		super("PSC_CRL_MANAGER_NAME", 3);
	}
	
	@ManagedOperation
	public final synchronized CRLPolicy getCRLPolicy(String referenceName)
	{
		return (CRLPolicy)getObject(POLICY_TYPE_NAME, referenceName);
	}

	public final synchronized CRLPolicy findCRLPolicy(String referenceName)
	{
		return (CRLPolicy)findObject(POLICY_TYPE_NAME, referenceName, false);
	}
	
	@ManagedOperation
	public final synchronized void addCRLPolicy(CRLPolicy policy) throws ManagerException
	{
		addObject(POLICY_TYPE_NAME, policy);
	}
	
	@ManagedOperation
	public final synchronized void modifyCRLPolicy(CRLPolicy policy) throws ManagerException
	{
		// The stored policy is captured before the modify, so the object that resets its cert
		// store is the previously stored one, not the argument.
		CRLPolicy existing = findCRLPolicy(policy.getReferenceName());
		modifyObjectQuietly(POLICY_TYPE_NAME, policy);
		try
		{
			if (existing != null)
			{
				existing.resetCertStore();
			}
		}
		finally
		{
			// The event is fired in finally, so listeners hear of the modification even when
			// resetting the old cert store throws.
			DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
		}
	}
	
	@ManagedOperation
	public final synchronized void removeCRLPolicy(String referenceName) throws ManagerException, DependencyException
	{
		CRLPolicy existing = findCRLPolicy(referenceName);
		// If removal throws, the old cert store is left untouched.
		removeObject(POLICY_TYPE_NAME, referenceName);
		if (existing != null)
		{
			existing.resetCertStore();
		}
	}
	
	@ManagedOperation
	public final synchronized CRLPolicy[] getCRLPolicies()
	{
		// The empty array is passed only as a typed template for the result array.
		return listObjects(POLICY_TYPE_NAME, false, EMPTY_POLICIES);
	}
	
	public final synchronized String[] getCRLPolicyNames()
	{
		return listNames(POLICY_TYPE_NAME, false);
	}
	
	@Override
	public final String[] getDirectoryNames()
	{
		// A clone is returned, so callers cannot alter the shared static array.
		return POLICY_TYPE_NAMES.clone();
	}

	@Override
	public final Set<ConfigurationParameter<?>> getDependencies()
	{
		Set<ConfigurationParameter<?>> result = new LinkedHashSet<ConfigurationParameter<?>>();
		result.add(new ConfigurationParameter<CRLPolicy>(CRLPolicy.class, new PolicyFactory()));
		return result;
	}

	@Override
	public final void onDirectoryLoading(String directoryName)
	{
		// no pre-processing required at this time
	}

	@Override
	public final void onObjectsLoaded(String directoryName, ManagedObject[] objects)
	{
		if (POLICY_TYPE_NAME.equals(directoryName))
		{
			if (getCRLPolicy(DEFAULT_POLICY_REFERENCE_NAME) == null)
			{
				CRLPolicy policy = createDefaultPolicy();
				try
				{
					addCRLPolicy(policy);
				}
				catch(Exception e)
				{
					// A failed add of the default is logged rather than thrown, and the loop below
					// still initializes whichever policies exist.
					systemLog.error("CRLM_COULD_NOT_ADD_DEFAULT_POLICY", new String[] { ManagedObjectUtil.describeWithName(policy)}, e);
				}
			}
			
			// The list is taken after the add, so it includes the default whenever that add
			// succeeded.
			for(CRLPolicy cp : getCRLPolicies())
			{
				cp.initFromDatabase();
			}
		}
	}

	@Override
	public final synchronized void onReset() {}
	
	private final CRLPolicy createDefaultPolicy()
	{
		CRLPolicy policy;
		try
		{
			policy = new CRLPolicy();
			policy.setReferenceName(DEFAULT_POLICY_REFERENCE_NAME);
			policy.setCRLPolicyType("cdp");
			policy.setSystemDefault(true);
		}
		catch (ValidationException e)
		{
			// Setter validation failures become unchecked; only the message is kept, not the
			// original cause.
			throw new IllegalArgumentException(e.getMessage());
		}
		try
		{
			policy.setDisplayName(ResourceBundleWrapper.LOGGING.getString("CRLM_DEFAULT_CDP_POLICY_DISPLAY"));
		}
		catch (ValidationException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
		return policy;
	}
}
