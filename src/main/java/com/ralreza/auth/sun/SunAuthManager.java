package com.ralreza.auth.sun;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.LoginListener;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.ShutdownListener;
import com.ralreza.server.events.ShutdownNotificationEvent;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.ShutdownManager;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

/**
 * The SunAuthManager manages the Sun Auth1 (OpenAM) policies, the groups created for them
 * and the authenticators cached per policy.
 * Sun Auth1 policies are used during the login process in order to determine if a particular login
 * credential is valid.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = SunAuthPolicy.class)
public final class SunAuthManager extends ManagerBase
{
	private static final String POLICY_TYPE = "sunauth-policies";
	private static final SunAuthPolicy[] NO_POLICIES = new SunAuthPolicy[0];
	private static final String[] POLICY_TYPES = { POLICY_TYPE };

	public static final String GROUP_NAME_PREFIX = "OpenAM-";
	final static String SESSION_COOKIE_NAME = "iPlanetDirectoryPro";

	final static String LEGACY_POLICY_NAME = "SunAuthPolicy";
	final static String DEFAULT_POLICY_NAME = "OpenAMPolicy";

	static
	{
		// Register a shutdown listener that shuts down the identity libraries during shutdown.
		XmlServer.addShutdownListener(new ShutdownListener()
		{
			@Override
			public void onShutdown(ShutdownNotificationEvent event)
			{
				shutdownIdentityManager();
			}

			@Override
			public long getTimeout()
			{
				return TimeUnit.SECONDS.toMillis(10);
			}
		});
	}

	/** Static Singleton instance of the login module. */
	private static final LoginListener<SunAuthPolicy> loginModule = new SunAuthLoginModule();

	private static SunAuthManager instance;

	private final Map<String,SunAuthenticator> adapters = new Hashtable<String,SunAuthenticator>();

	private SunAuthManager()
	{
		super("PSC_SUNAUTH_MANAGER_NAME", 3);
	}

	/**
	 * Returns the singleton instance of this manager.
	 * @return a Sun Auth1 manager instance
	 */
	@ManagedOperation
	public synchronized static SunAuthManager getInstance()
	{
		if(instance == null) instance = new SunAuthManager();
		return instance;
	}

	/**
	 * Returns the Sun Auth1 policy with the given name.
	 * @param name name of the auth policy
	 * @return the Sun Auth1 policy or null if none found with the given name
	 */
	@ManagedOperation
	public SunAuthPolicy getSunAuthPolicy(String name)
	{
		return (SunAuthPolicy)getObject(POLICY_TYPE, name);
	}

	/**
	 * Adds a Sun Auth1 policy to the system.
	 * @param policy the applicable policy
	 * @throws ManagerException if the auth type cannot be added
	 */
	@ManagedOperation
	public void addSunAuthPolicy(SunAuthPolicy policy)
			throws ManagerException
	{
		addObject(POLICY_TYPE, policy);

		SunAuthGroup group = new SunAuthGroup();
		String tempName = GROUP_NAME_PREFIX + policy.getReferenceName();
		AccessManager mgr = AccessManager.getInstance();
		try
		{
			// Generate unique group name from the supplied value
			String genName = ManagedObjectSupport.generateNameFrom(SunAuthGroup.class, tempName);
			group.setReferenceName(genName);
			group.setDisplayName(genName);
			group.setSunAuthPolicyName(policy.getReferenceName());
		}
		catch(ValidationException vxe)
		{
			throw new ManagerException(vxe.getMessage(), vxe);
		}
		mgr.addGroupPolicy(group);

		// Remove the cached adapter for this policy, if one exists
		removeAdapter(policy);
		refreshLoginModule();
	}

	/**
	 * Modifies an existing Sun Auth1 type.
	 *
	 * @param policy the Sun Auth1 policy
	 * @throws ManagerException if the object cannot be modified
	 */
	@ManagedOperation
	public void modifySunAuthPolicy(SunAuthPolicy policy)
			throws ManagerException
	{
		String oldReferenceName = policy.getReferenceName();
		modifyObjectQuietly(POLICY_TYPE, policy);
		try
		{
			// Remove the cached adapter for this policy, if one exists
			removeAdapter(policy);
			refreshLoginModule();
		}
		finally
		{
			DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
		}

		String newReferenceName = policy.getReferenceName();
		if (!newReferenceName.equals(oldReferenceName)) {
			// The groups still carry the old name; they are linked to the new one first.
			AccessManager accessManager = AccessManager.getInstance();
			for (GroupPolicy group : accessManager.getGroupPolicies(new PolicyGroupFilter(oldReferenceName))) {
				((SunAuthGroup) group).setSunAuthPolicyName(newReferenceName);
				accessManager.modifyGroupPolicy(group);
			}
		}
		AccessSessionUtil.renameGroup(oldReferenceName, newReferenceName,
			new PolicyGroupFilter(newReferenceName), GROUP_NAME_PREFIX);
	}

	/**
	 * Removes the Sun Auth1 policy with the given identifier.
	 * @param name the ID of the applicable potential Sun Auth1 policy
	 * @throws ManagerException if the given Sun Auth1 policy cannot be removed
	 * @throws DependencyException if the Sun Auth1 policy cannot be removed due to one or more dependencies
	 */
	@ManagedOperation
	public void removeSunAuthPolicy(String name)
			throws ManagerException, DependencyException
	{
		SunAuthPolicy policy = (SunAuthPolicy)getObject(POLICY_TYPE, name);
		if(policy != null)
		{
			AccessManager mgr = AccessManager.getInstance();
			GroupPolicy[] policies = mgr.getGroupPolicies(new PolicyGroupFilter(name));
			for(GroupPolicy p : policies)
			{
				mgr.removeGroupPolicy(p.getReferenceName());
			}

			removeObject(POLICY_TYPE, policy.getReferenceName());

			removeAdapter(policy);
		}
		refreshLoginModule();
	}

	/**
	 * Returns an array of Sun Auth1 policy types in the system.
	 *
	 * @return the list of Sun Auth1 policies
	 */
	@ManagedOperation
	public SunAuthPolicy[] getSunAuthPolicies()
	{
		return listObjects(POLICY_TYPE, false, NO_POLICIES);
	}

	/**
	 * Returns an array of unique IDs for all Sun Auth1 policies in the system.
	 *
	 * @return the list of unique IDs
	 */
	public String[] getSunAuthPolicyNames()
	{
		return listNames(POLICY_TYPE, false);
	}

	/**
	 * Gets the Sun Auth1 group belonging to the policy with the given name.
	 * @param name name of the Sun Auth1 policy
	 * @return the Sun Auth1 group or null if none found for the given policy
	 * @throws IllegalArgumentException if more than one group is found
	 */
	@ManagedOperation
	public SunAuthGroup getSunAuthGroup(String name)
	{
		GroupPolicy[] policies = AccessManager.getInstance().getGroupPolicies(new PolicyGroupFilter(name));
		if(policies.length == 0) return null;
		if(policies.length == 1) return (SunAuthGroup)policies[0];

		throw new IllegalArgumentException("More than one group found");
	}

	/**
	 * Processes basic authentication by calling the provider and if valid, sets
	 * the user in the supplied login credentials.
	 *
	 * @param credentials the credentials for basic authentication
	 * @return true if this credential is valid, false otherwise
	 */
	public boolean processBasicAuth(LoginCredentials credentials, SunAuthPolicy adapterPolicy, ProcessState processState)
	{
		boolean isAdmin = credentials.isAdmin();
		TypedLogger logger = LogUtils.sinkFor(isAdmin);

		boolean isUserValid = false;

		if(adapterPolicy.isEnabled())
		{
			SunAuthenticator adapter = getAdapter(adapterPolicy);
			String name = credentials.getDnAlias();
			String pword = credentials.getPassword();
			String context = getStateKey(processState);

			String resource = credentials.isAdmin()
				// when running in strict Admin mode (admin credential), always use the resource configured in the policy
				? adapterPolicy.getAdminResource()
				// otherwise, use the resource provided by the user
				: credentials.getResource();

			AccessUser user = adapter.authenticate(name, pword, resource, context, adapterPolicy, isAdmin);
			if(user != null)
			{
				isUserValid = true;
				credentials.setUser(user);
			}
		}

		if(logger.isFineEnabled())
		{
			Object[] args = {credentials.getDnAlias(), adapterPolicy.getDisplayName()};
			if(isUserValid)
			{
				logger.fine("SUNAUTH_SUCCEEDED_TO_GET_VALID_USER", args);
			}
			else
			{
				logger.fine("SUNAUTH_FAILED_TO_GET_VALID_USER", args);
			}
		}
		return isUserValid;
	}

	/**
	 * Processes cookie authentication by calling a third-party provider and if valid, sets
	 * the user in the supplied cookie credentials.
	 *
	 * @param credential the credential for cookie authentication
	 * @param adapterPolicy the policy relating to the login module requested
	 * @return true if this credential is valid, false otherwise
	 */
	public boolean processCookieAuth(CookieCredential credential, Cookie sunAuthCookie,
			SunAuthPolicy adapterPolicy, ProcessState processState)
	{
		boolean isAdmin = credential.isAdmin();
		TypedLogger logger = LogUtils.sinkFor(isAdmin);

		boolean isUserValid = false;

		if(adapterPolicy.isEnabled())
		{
			SunAuthenticator adapter = getAdapter(adapterPolicy);
			String context = getStateKey(processState);

			String resource = credential.isAdmin()
				// when running in strict Admin mode (admin credential), always use the resource configured in the policy
				? adapterPolicy.getAdminResource()
				// otherwise, use the resource provided by the user
				: credential.getResource();

			AccessUser user = adapter.authenticateWithCookie(
					sunAuthCookie, resource, context, adapterPolicy, logger);
			if(user != null)
			{
				isUserValid = true;
				credential.setUser(user);
			}
		}

		if(logger.isFineEnabled())
		{
			Object[] args = { SESSION_COOKIE_NAME, adapterPolicy.getDisplayName() };
			if(isUserValid)
			{
				logger.fine("SUNAUTH_SUCCEEDED_TO_GET_VALID_USER", args);
			}
			else
			{
				logger.fine("SUNAUTH_FAILED_TO_GET_VALID_USER", args);
			}
		}
		return isUserValid;
	}

	boolean validateCookie(SunAuthCookieContext credential, String method, String context, TypedLogger logger)
	{
		boolean isValid = false;
		SunAuthPolicy sunAuthPolicy = credential.getPolicy();
		if(sunAuthPolicy.isEnabled())
		{
			SunAuthenticator adapter = getAdapter(sunAuthPolicy);
			Cookie cookie = credential.getCookie();
			SSOToken result = cookie != null
				? adapter.validateCookieToken(cookie, method, context, logger)
				: null;
			isValid = cookie != null && result != null;
		}
		return isValid;
	}

	public static String getStateKey(ProcessState processState)
	{
		// The HTTP method, the action the resource is authorized for; empty without a state
		String context = null;
		if(processState != null)
		{
			String method = processState.getHttpMethod();
			context = method;
		}
		if(context == null) context = "";
		return context;
	}

	/**
	 * Hands the value of the credential's cookie to the policy's authenticator.
	 * @return the authenticator's result, or false if the policy is disabled or there is no cookie
	 */
	public boolean hasValidCookie(SunAuthCookieContext credential)
	{
		SunAuthPolicy sunAuthPolicy = credential.getPolicy();
		boolean isValid = false;
		if(sunAuthPolicy.isEnabled())
		{
			SunAuthenticator adapter = getAdapter(sunAuthPolicy);
			Cookie sunAuthCookie = credential.getCookie();
			isValid = sunAuthCookie != null && adapter.logout(sunAuthCookie.getValue());
		}
		return isValid;
	}

	private SunAuthenticator getAdapter(SunAuthPolicy adapterPolicy)
	{
		SunAuthenticator adapter;
		String key = adapterPolicy.getReferenceName();
		synchronized(adapters)
		{
			adapter = adapters.get(key);
			if(adapter == null)
			{
				adapter = new SunAuthenticator();
				adapter.initialize(adapterPolicy);
				adapters.put(key, adapter);
			}
		}
		return adapter;
	}
	
	private void clearAdapters()
	{
		synchronized(adapters)
		{
			Collection<SunAuthenticator> sas = adapters.values();
			for(SunAuthenticator sa : sas)
			{
				sa.clearCachedState();
			}
			adapters.clear();
		}
	}
	
	private void removeAdapter(SunAuthPolicy policy)
	{
		synchronized(adapters)
		{
			String key = policy.getReferenceName();
			SunAuthenticator adapter = adapters.remove(key);
			if(adapter != null)
			{
				adapter.clearCachedState();
			}
		}
	}

	/**
	 * Shuts down the identity libraries through their ShutdownManager.
	 */
	private static void shutdownIdentityManager()
	{
		ShutdownManager shutdownManager = ShutdownManager.getInstance();

		// The served ShutdownManager takes and releases its lock inside shutdown()
		try
		{
			shutdownManager.shutdown();
		}
		catch(IllegalMonitorStateException immse)
		{
			//ignore

		}
	}

	@Override
	public void execute()
			throws Exception
	{
		clearAdapters();
		super.execute();
	}

	// Overridden from ManagerBase

	@Override
	protected String[] getDirectoryNames()
	{
		return POLICY_TYPES.clone();
	}

	@Override
	public final Set<ConfigurationParameter<?>> getDependencies()
	{
		Set<ConfigurationParameter<?>> dependencies = new LinkedHashSet<ConfigurationParameter<?>>();
		dependencies.add(new ConfigurationParameter<SunAuthPolicy>(SunAuthPolicy.class, new SunAuthPolicyAdapter()));
		return dependencies;
	}

	@Override
	protected void onDirectoryLoading(String tagType)
	{
		/* NO-OP */
	}

	@Override
	protected void onObjectsLoaded(String tagType, ManagedObject[] objects)
	{
		if(POLICY_TYPE.equals(tagType))
		{
			refreshLoginModule();
		}
	}

	@Override
	protected synchronized void onReset()
	{
		clearAdapters();
	}


	/**
	 * Gets as an atomic operation the default policy, or obtains it as a new policy.
	 *
	 * @return the default policy; if adding a new default policy fails, the new policy that was not added
	 */
	public synchronized SunAuthPolicy getOrCreateDefaultPolicy()
	{
		SunAuthPolicy sunAuthPolicy = getSunAuthPolicy(SunAuthManager.DEFAULT_POLICY_NAME);

		//fall back to the policy under its legacy name
		if(sunAuthPolicy == null) sunAuthPolicy = getSunAuthPolicy(SunAuthManager.LEGACY_POLICY_NAME);

		if ( sunAuthPolicy == null )
		{
			try
			{
				sunAuthPolicy = new SunAuthPolicy();
				sunAuthPolicy.setReferenceName(SunAuthManager.DEFAULT_POLICY_NAME);
				sunAuthPolicy.setDisplayName(SunAuthManager.DEFAULT_POLICY_NAME);
				addSunAuthPolicy(sunAuthPolicy);

				//return the one that we just added (to verify that the add succeeded)
				sunAuthPolicy = getSunAuthPolicy(SunAuthManager.DEFAULT_POLICY_NAME);
			}
			catch ( ManagerException mxe )
			{
				// ignored
			}
			catch ( ValidationException vxe ) { }
		}

		return sunAuthPolicy;
	}

	private static final class PolicyGroupFilter implements GroupFilter
	{
		private final String policyName;

		public PolicyGroupFilter(String policyName)
		{
			this.policyName = policyName;
		}

		@Override
		public boolean accept(GroupPolicy group)
		{
			return (group instanceof SunAuthGroup)
				&& ((SunAuthGroup)group).getSunAuthPolicyName().equals(policyName);
		}
	}

	public String getAdapterName(SunAuthPolicy policy)
	{
		SunAuthenticator adapter;
		if(policy.isEnabled())
		{
			adapter = getAdapter(policy);
		}
		else
		{
			adapter = null;
		}
		return (adapter != null)
			? adapter.getErrorMessage()
			: ResourceBundleWrapper.LOGGING.getString("SUNAUTH_INIT_NO_ADAPTER");
	}

    private void refreshLoginModule()
    {
        LoginModuleRegistry registry = LoginModuleRegistry.getInstance();
        SunAuthPolicy[] policies = getSunAuthPolicies();
        LicenseManager licenseMgr = LicenseManagerFactory.getLicenseManagerInstance();

        boolean enableLoginModule = false;
        if( !FipsManager.getInstance().isFipsMode() )
        {
            if( licenseMgr.supportsFeature( Feature.SUN_AUTH ) )
            {
                for( SunAuthPolicy policy : policies )
                {
                    if( policy.isEnabled() )
                    {
                        enableLoginModule = true;
                        break;
                    }
                }
            }
        }

        if(enableLoginModule)
        {
            registry.register( "forum", loginModule);
        }
        else
        {
            registry.unregister( "forum", loginModule);
        }
    }
}
