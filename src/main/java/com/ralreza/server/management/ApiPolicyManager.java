/*
 * Manages one directory of API policies of type T and keeps a single listener context, built from
 * a policy, registered with CommunicationManager while a subclass-defined process runs. When the
 * directory loads, it creates a disabled system default policy if none exists and gives loaded
 * policies lacking one a Default domain policy. The listener starts on bootup, at the finish of a
 * configuration import, when a license import makes the default policy licensed, and when an
 * enabled policy is added. It stops at the start of an import, when the default policy is removed,
 * or when the license no longer covers it; modifying the default policy or any managed-object
 * event stops and restarts it. Subclasses supply the names, message keys and the process start and
 * stop.
 */
package com.ralreza.server.management;

import com.ralreza.license.LicenseEvent;
import com.ralreza.license.LicenseImportEvent;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.BootupListener;
import com.ralreza.server.events.BootupNotificationEvent;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextConflictException;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Stage;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base manager for API policies that registers a listener context for the enabled default policy.
 */
public abstract class ApiPolicyManager<T extends ApiPolicy> extends ManagerBase implements BootupListener, LicenseEvent
{
	/**
	 * Instantiated reflectively when no default policy exists, so T needs an accessible
	 * no-argument constructor.
	 */
	private final Class<T> policyClass;

	/**
	 * One flag for the whole manager, not per policy: true from the moment a start claims it until
	 * a stop or a failed start clears it; compareAndSet makes each start and stop act at most
	 * once.
	 */
	private final AtomicBoolean listenerActive;

	protected ApiPolicyManager(Class<T> policyClass, String requiredFeature, int firmwareVersion)
	{
		super(requiredFeature, firmwareVersion);
		this.policyClass = policyClass;
		// Registers for the bootup notification that drives onBootup.
		XmlServer.addBootupListener(this);
		this.listenerActive = new AtomicBoolean();
	}

	protected abstract String getDefaultPolicyName();
	protected abstract String getContextName();
	protected abstract String getDirectoryName();

	protected abstract T[] newPolicyArray();

	protected abstract String getAddErrorKey();
	protected abstract String getListenerErrorKey();
	protected abstract String getConflictMessageKey();

	@Override
	public synchronized Stage advance() throws Exception
	{
		ConfigurationManager configMgr = ConfigurationManager.getInstance();
		// Subscribes this manager to the start and finish of configuration imports and to license
		// imports before the base stage advance runs.
		configMgr.addStartListener(this);
		configMgr.addFinishListener(this);
		LicenseManagerFactory.getLicenseManagerInstance().addLicenseListener(this);

		return super.advance();
	}

	@Override
	protected synchronized void onReset()
	{
	}

	@Override
	protected void onDirectoryLoading(String directory)
	{
	}

	@Override
	protected void onObjectsLoaded(String directory, ManagedObject[] objects)
	{
		// used to make sure that there is a default policy
		if (getDirectoryName().equals(directory))
		{
			String defaultPolicyName = getDefaultPolicyName();
			T defaultPolicy = findPolicy(defaultPolicyName);
			if (defaultPolicy == null)
			{
				try
				{
					// Reflection failures become IllegalStateException and propagate out of
					// onObjectsLoaded.
					defaultPolicy = policyClass.newInstance();
				}
				catch (InstantiationException | IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}

				try
				{
					defaultPolicy.setReferenceName(defaultPolicyName);
					defaultPolicy.setDisplayName(defaultPolicyName);
					defaultPolicy.setSystemDefault(true);
					// Created disabled, so the addPolicy call below stores it without starting a
					// listener.
					defaultPolicy.setEnabled(false);
				}
				catch (ValidationException e)
				{
					throw new IllegalArgumentException(e.getMessage());
				}

				try
				{
					addPolicy(defaultPolicy);
				}
				catch (Exception e)
				{
					// A failed add is only logged, so loading carries on without a stored default.
					systemLog.severe(getAddErrorKey(), new String[] { ManagedObjectUtil.describeWithName(defaultPolicy) }, e);
				}
			}

			for (int i = 0; i < objects.length; i++)
			{
				if (objects[i] instanceof AbstractApiPolicy)
				{
					AbstractApiPolicy policy = (AbstractApiPolicy) objects[i];
					// Every loaded AbstractApiPolicy still lacking a domain policy gets Default
					// and is marked to be saved.
					if (!policy.isDomainPolicySet())
					{
						policy.setDomainPolicy("Default");
						policy.setDomainPolicySet(true);
						policy.setMarkedToBeSaved(true);
					}
				}
			}
		}
	}

	@Override
	public synchronized void configurationImported(ImportEvent event)
	{
		T defaultPolicy;
		switch (event.getImportStage())
		{
		case START:
			// shutdown the listener before the configuration gets imported.
			defaultPolicy = getDefaultPolicy();
			stopListener(defaultPolicy);
			break;

		case RELOAD:
			// Only the reload stage goes to the base class handling.
			super.configurationImported(event);
			break;

		case FINISH:
			defaultPolicy = getDefaultPolicy();

			try
			{
				startListenerIfEnabled(defaultPolicy);
			}
			catch (ManagerException e)
			{
				// A context conflict at finish is logged rather than thrown to the import caller.
				systemLog.severe(getListenerErrorKey(), e);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Null when the default policy is absent, which the start and stop paths handle through
	 * isPolicyEnabled.
	 */
	public T getDefaultPolicy()
	{
		return findPolicy(getDefaultPolicyName());
	}

	@Override
	public void onBootup(BootupNotificationEvent event)
	{
		T defaultPolicy = findPolicy(getDefaultPolicyName());
		try
		{
			startListenerIfEnabled(defaultPolicy);
		}
		catch (ManagerException e)
		{
			systemLog.severe(getListenerErrorKey(), e);
		}
	}

	@Override
	protected synchronized String[] getDirectoryNames()
	{
		return new String[] { getDirectoryName() };
	}

	/**
	 * Any enabled policy, not only the default, starts the listener here when none is active yet.
	 */
	protected final void addPolicy(T policy) throws ManagerException
	{
		addObject(getDirectoryName(), policy);
		startListenerIfEnabled(policy);
	}

	protected final void modifyPolicy(T policy) throws ManagerException
	{
		// The original is fetched before modifying, so its context is the one removed. Only the
		// default policy's listener is restarted. The MODIFY event fires even if the restart throws.
		T origPolicy = findPolicy(policy.getReferenceName());
		modifyObjectQuietly(getDirectoryName(), policy);

		try
		{
			if (getDefaultPolicyName().equals(policy.getReferenceName()))
			{
				replacePolicy(policy, origPolicy);
			}
		}
		finally
		{
			DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
		}
	}

	private void replacePolicy(T newPolicy, T origPolicy) throws ManagerException
	{
		// Stops with the old policy so the removed context matches the registered one, then starts
		// from the new policy only if it is enabled.
		stopListener(origPolicy);
		startListenerIfEnabled(newPolicy);
	}

	protected final void removePolicy(String referenceName) throws ManagerException, DependencyException
	{
		// Fetched before removal so its context can still be built to stop the listener.
		T origPolicy = findPolicy(referenceName);
		removeObject(getDirectoryName(), referenceName);
		if ((origPolicy != null) && getDefaultPolicyName().equals(referenceName))
		{
			stopListener(origPolicy);
		}
	}

	@SuppressWarnings("unchecked")
	protected final T findPolicy(String name)
	{
		// Unchecked cast of the directory lookup; callers such as onObjectsLoaded treat null as
		// absent.
		return (T) getObject(getDirectoryName(), name);
	}

	@SuppressWarnings("unchecked")
	protected final T[] getAllPolicies()
	{
		// newPolicyArray supplies the typed array passed to listObjects.
		return (T[]) listObjects(getDirectoryName(), false, newPolicyArray());
	}

	protected final String[] getAllPolicyNames()
	{
		return listNames(getDirectoryName(), false);
	}

	private final void startListenerIfEnabled(T policy) throws ManagerException
	{
		// The flag is claimed before any registration, so a concurrent second caller sees it set
		// and does nothing; a null or disabled policy never claims it.
		if ((isPolicyEnabled(policy)) && listenerActive.compareAndSet(false, true))
		{
			String listenerPolicy = policy.getListenerPolicy();
			ContextDefinition context = createContext(policy);
			CommunicationManager communicationMgr = CommunicationManager.getInstance();
			try
			{
				communicationMgr.addPolicyContext(listenerPolicy, context);
				try
				{
					startProcess();
				}
				catch (ProcessException e)
				{
					// Undoes the context registration when the process fails to start, then
					// rethrows to the reset below, so the context and the flag are cleared
					// together.
					communicationMgr.removePolicyContext(listenerPolicy, context);
					throw e;
				}
			}
			catch (PolicyNotFoundException | ProcessException e)
			{
				// A missing listener policy or a failed process start is logged and swallowed, so
				// the caller returns normally with the listener inactive.
				listenerActive.set(false);
				systemLog.severe(getListenerErrorKey(), e);
			}
			catch (ContextConflictException e)
			{
				// A conflict with an existing context is the one failure thrown to callers, with
				// the conflicting context's description in the message.
				listenerActive.set(false);
				String contextSpec = e.getContextSpec().describe();
				throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(getConflictMessageKey(), contextSpec));
			}
		}
	}

	private boolean isPolicyEnabled(T policy)
	{
		return ((policy != null) && (policy.isEnabled()));
	}

	private boolean isLicensed(T policy)
	{
		return LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(policy.getLicensableFeature());
	}

	private final void stopListener(T policy)
	{
		// Does nothing unless a listener is active; the context is rebuilt from the given policy,
		// so callers pass the policy that was started.
		if (listenerActive.compareAndSet(true, false))
		{
			ContextDefinition context = createContext(policy);
			String listenerPolicy = policy.getListenerPolicy();
			CommunicationManager communicationMgr = CommunicationManager.getInstance();
			communicationMgr.removePolicyContext(listenerPolicy, context);
			stopProcess();
		}
	}

	protected abstract void startProcess() throws ProcessException;

	protected abstract void stopProcess();

	/**
	 * Start and stop both build the context this way, from the virtual directory, this manager's
	 * context name, the policy's reference name and its dummy node id.
	 */
	private final ContextDefinition createContext(T policy)
	{
		VirtualDirectory directory = policy.getVirtualDirectory();
		ContextDefinition context = new ContextDefinition(directory);
		context.setProxyEngine(getContextName());
		context.setOwnerName(policy.getReferenceName());
		context.setNodeId(policy.getDummyNodeId());
		return context;
	}

	@Override
	public void onLicenseImported(LicenseImportEvent event)
	{
		T defaultPolicy = getDefaultPolicy();

		// Stops when the feature is no longer licensed while running, and tries to start when it
		// is licensed and nothing runs; otherwise nothing changes.
		if (listenerActive.get() && !isLicensed(defaultPolicy))
		{
			stopListener(defaultPolicy);
		}
		else if (!listenerActive.get() && isLicensed(defaultPolicy))
		{
			try
			{
				startListenerIfEnabled(defaultPolicy);
			}
			catch (ManagerException e)
			{
				systemLog.severe(getListenerErrorKey(), e);
			}
		}
	}

	@Override
	public final void onObjectEvent(ManagedObjectEvent event)
	{
		T defaultPolicy = findPolicy(getDefaultPolicyName());
		try
		{
			// Stops and restarts the listener, both times using the current stored default policy;
			// a disabled default stays stopped afterwards.
			replacePolicy(defaultPolicy, defaultPolicy);
		}
		catch (ManagerException e)
		{
			e.printStackTrace();
		}
	}

}
