/*
 * Singleton manager of partner policies that loads, groups and dispatches to
 * PartnerServiceContract modules. registerModules loads each module class by reflection when FIPS
 * mode is off and the feature is licensed, or is ICAP. Modules are keyed by the class's static
 * getKeyName result; categorizeModules then sorts them into four arrays by their flags. The
 * request, XML, IDP, virus-scan and stage methods iterate those arrays, and the module collections
 * are static and rebuilt on license import or reset. Each module's stop and start check runs under
 * a 30-second TimedRunnable.
 */
package com.ralreza.server.partner;

import com.ralreza.server.management.ManagedBy;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseEvent;
import com.ralreza.license.LicenseImportEvent;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpEntry;
import com.ralreza.server.idp.Sensor;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.partner.icap.IcapPolicy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.TimedRunnable;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.xml.namespace.QName;

@com.ralreza.annotation.ManagedOperation(enabled = false)
@ManagedBy(value = {AbstractPartnerPolicy.class, ClamPolicy.class,
		CoreSvPolicy.class, IcapPolicy.class, SpectrumProxyPolicy.class})
public final class PartnerManager  extends ManagerBase implements LicenseEvent
{
	// The name of the type of objects this manager manages.
	private static final String managerName = "PartnerManager";
	// The only directory name this manager reports through getDirectoryNames.
	private static final String [] managerNames = { managerName };
	private static final boolean autoStart = false;
	// Created lazily by getInstance and returned by advance.
	private static PartnerManager instance;

	// Keyed by each module class's getKeyName result. loadModule skips a class whose key is
	// already present, so repeated registration never creates a second instance.
	private static Map<String, PartnerServiceContract<?>> modulesByKey;
	// Maps a feature to the class that failed to load for it. Any entry makes isFeatureAvailable
	// return false for that feature until initCollections clears the map.
	private static EnumMap<Feature, String> featureErrors;
	// These four arrays are only ever replaced whole, never changed in place. An unsynchronized
	// dispatch loop therefore keeps iterating the array it started with.
	private static PartnerServiceContract<?> [] requestModules;
	private static PartnerServiceContract<?> [] virusScanModules;
	private static PartnerServiceContract<?> [] idpModules;
	private static PartnerServiceContract<?> [] processModules;

	// 30 seconds, that is 30000 ms, per module stop or start check.
	private static final long moduleTimeoutMillis = TimeUnit.SECONDS.toMillis(30);

	private PartnerManager()
	{
		super("PSC_PARTNER_MANAGER_NAME", 3);
		// setup collections
		initCollections();
	}

	private void initCollections()
	{
		// init local containers
		modulesByKey = new HashMap<>();
		// Clearing the recorded failures lets a later registration, for example after a license
		// import, try failed features again.
		featureErrors = new EnumMap<>(Feature.class);
		requestModules = new PartnerServiceContract<?>[0];
		virusScanModules = new PartnerServiceContract<?>[0];
		idpModules = new PartnerServiceContract<?>[0];
		processModules = new PartnerServiceContract<?>[0];
	}

	public static boolean isFeatureAvailable(Feature feature)
	{
		// A recorded load failure overrides the license, even when the license supports the
		// feature.
		if (featureErrors.get(feature) != null)
			return false;
        return LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(feature);
	}

	@com.ralreza.annotation.ManagedOperation
	public static synchronized PartnerManager getInstance()
	{
		// The check and the creation both happen inside the synchronized method, so concurrent
		// callers get one instance.
		if (instance == null)
			instance =  new PartnerManager();
		return instance;
	}

	@Override
	public synchronized void execute() throws Exception
	{
		// Every loaded module is stopped, each within the timeout, before the base-class execute
		// runs.
		stopModules();

		super.execute();

		systemLog.info("PARTM_STOP");
	}

	private void stopModules()
	{
		for (PartnerServiceContract<?> module : modulesByKey.values())
		{
			String name = module.getName();

			Runnable stop = () -> {
				module.stop();
				systemLog.debug("PARTM_MODULE_STOP", name);
			};

			TimedRunnable timedRunnable = new TimedRunnable(moduleTimeoutMillis, stop);

			timedRunnable.execute();
			// A timeout is only logged; the loop goes on with the next module.
			if (timedRunnable.isTimedOut())
			{
				systemLog.error("PARTM_MODULE_SHUTDOWN_TIMED_OUT", name, timedRunnable.createTimeoutException());
			}
		}
	}

	@Override
	public synchronized Stage advance() throws Exception
	{
		super.advance();

		// Registers for license events so onLicenseImported reloads the modules after a new
		// license is imported.
		LicenseManagerFactory.getLicenseManagerInstance().addLicenseListener(this);
		systemLog.info("PARTM_START");
		return instance;
	}

	@Override
	public void onLicenseImported(LicenseImportEvent evt)
	{
		// The order matters: old modules are stopped, then the maps and recorded failures are
		// cleared, then modules are loaded again under the new license.
		stopModules();
		initCollections();
		registerModules();
	}

	private synchronized void loadModule(Feature feature, String modClassName)
	{
		// Skip all modules in FIPS mode, and modules whose feature is unavailable unless the feature is ICAP.
		if (FipsManager.getInstance().isFipsMode() || (!isFeatureAvailable(feature) && Feature.ICAP != feature))
			return;

		try
		{
			Class<?>[] argZero = new Class[0];
			Object[] o = new Object[0];

			Class<?> partnerClazz = Class.forName(modClassName);
			// getKeyName is looked up as a public no-argument method and invoked with a null
			// target, so it must be static on the module class.
			Method nameService = partnerClazz.getMethod("getKeyName", argZero);
			String key = (String)nameService.invoke(null);
			if (modulesByKey.get(key) != null)
				return;

			// The class needs a public no-argument constructor and must implement
			// PartnerServiceContract, or the cast fails into the catch below.
			PartnerServiceContract<?> partner =
					(PartnerServiceContract<?>)partnerClazz.getConstructor(argZero).newInstance(o);
			modulesByKey.put(key, partner);
			// The module is stored before its policy is loaded. An exception from loadPolicy is
			// handled by the catch like any other load error.
			partner.loadPolicy();
		}
		catch (Exception | UnsatisfiedLinkError | NoClassDefFoundError e)
		{
			recordModuleError(feature, modClassName, e);
		}
	}

	private synchronized void recordModuleError(Feature feature, String modClassName, Throwable t)
	{
		// Overwrites any earlier failed class name for the same feature.
		featureErrors.put(feature, modClassName);
		String[] args = {ClassScanner.simpleName(modClassName), feature.getName()};
		systemLog.error("PARTM_CREATE_ERROR", args, t);
	}

	private synchronized void registerModules()
	{
		// Dispatch order inside each category follows HashMap iteration of modulesByKey, not the
		// order of these calls.
		loadModule(Feature.CORESV, "com.ralreza.server.partner.CoreSvService");
		loadModule(Feature.CLAM_AV, "com.ralreza.server.partner.ClamAVModule");
		loadModule(Feature.CNIPA, "com.ralreza.server.partner.cnipa.CnipaPartner");
		loadModule(Feature.ICAP, "com.ralreza.server.partner.icap.IcapPartner");
		loadModule(Feature.SPECTRUM, "com.ralreza.server.partner.SpectrumProxyModule");
		// All loads finish before the start check, and categorizing comes last so the arrays
		// reflect the modules' flags afterwards.
		startModules();
		categorizeModules();
	}

	private void startModules()
	{
		for (PartnerServiceContract<?> module : modulesByKey.values())
		{
			if (module.isActive())
				continue;

			String moduleName = module.getName();

			Runnable starter = () -> {
				try
				{
					// Only reports whether the module is initialized; any exception here is
					// logged, not rethrown.
					if (!module.isInitialized())
						systemLog.warning("PARTM_MODULE_START_FAIL", moduleName);
					else
						systemLog.debug("PARTM_MODULE_START", moduleName);
				} catch (Exception e)
				{
					systemLog.error("PARTM_MODULE_START_FAIL", moduleName, e);
				}
			};

			TimedRunnable runnable = new TimedRunnable(moduleTimeoutMillis, starter);
			runnable.execute();
			if (runnable.isTimedOut())
				systemLog.error("PARTM_MODULE_INIT_TIMED_OUT", moduleName, runnable.createTimeoutException());
		}
	}

	private synchronized void categorizeModules()
	{
		List<PartnerServiceContract<?>> requestModuleList = new ArrayList<>();
		List<PartnerServiceContract<?>> virusScanList = new ArrayList<>();
		List<PartnerServiceContract<?>> idpList = new ArrayList<>();
		List<PartnerServiceContract<?>> processTaskList = new ArrayList<>();

		// One module can land in several arrays. requiresReporting feeds requestModules, isReady
		// feeds virusScanModules, isScanning feeds idpModules, and isRequired feeds
		// processModules.
		for (PartnerServiceContract<?> module : modulesByKey.values())
		{
			if (module.requiresReporting())
				requestModuleList.add(module);
			if (module.isReady())
				virusScanList.add(module);
			if (module.isScanning())
				idpList.add(module);
			if (module.isRequired())
				processTaskList.add(module);
		}

		requestModules = requestModuleList.toArray(new PartnerServiceContract<?>[0]);
		virusScanModules = virusScanList.toArray(new PartnerServiceContract<?>[0]);
		idpModules = idpList.toArray(new PartnerServiceContract<?>[0]);
		processModules = processTaskList.toArray(new PartnerServiceContract<?>[0]);
	}

	public synchronized PartnerServiceContract<?> getModule(String keyName)
	{
		return modulesByKey.get(keyName);
	}

	// REQUEST calls onNodeStart, RESPONSE calls onNodeEnd, and any other state calls markFault. A
	// ConstraintException aborts the loop and propagates, while other exceptions are logged and
	// the next module still runs.
	public void processSoapMessage(DataFunnel dataFunnel, ProcessState state, QName operation) throws ConstraintException
	{
		ProcessState.ProcessAs processAs = state.getProcessAs();
		if (processAs == ProcessState.ProcessAs.REQUEST)
		{
			for (PartnerServiceContract<?> module : requestModules)
			{
				try
				{
					module.onNodeStart(dataFunnel, state, operation);
				}
				catch (ConstraintException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					systemLog.error("PARTM_SOAP_REQ_EXCEPTION", module.getName(), e);
				}
			}
		}
		else if (processAs == ProcessState.ProcessAs.RESPONSE)
		{
			for (PartnerServiceContract<?> module : requestModules)
			{
				try
				{
					module.onNodeEnd(dataFunnel, state);
				}
				catch (ConstraintException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					systemLog.error("PARTM_SOAP_RESP_EXCEPTION", module.getName(), e);
				}
			}
		}
		else
		{
			for (PartnerServiceContract<?> module : requestModules)
			{
				try
				{
					module.markFault(dataFunnel, state);
				}
				catch (ConstraintException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					systemLog.error("PARTM_SOAP_FAULT_EXCEPTION", module.getName(), e);
				}
			}
		}
	}

	public void exportWsdl(FSVirtualDirectoryNode vdn)
	{
		for (PartnerServiceContract<?> module : requestModules)
		{
			try
			{
				module.onDirectoryNode(vdn);
			}
			catch (Exception e)
			{
				systemLog.error("PARTM_WSDL_EXPORT_EXCEPTION", module.getName(), e);
			}
		}
	}

	// Same pattern as processSoapMessage: REQUEST calls onStageStart, RESPONSE calls onStageEnd,
	// and any other state calls onExportStart.
	public void processXml(DataFunnel dataFunnel, ProcessState state) throws ConstraintException
	{
		ProcessState.ProcessAs processAs = state.getProcessAs();
		if (processAs == ProcessState.ProcessAs.REQUEST)
		{
			for (PartnerServiceContract<?> module : requestModules)
			{
				try
				{
					module.onStageStart(dataFunnel, state);
				}
				catch (ConstraintException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					systemLog.error("PARTM_XML_REQ_EXCEPTION", module.getName(), e);
				}
			}
		}
		else if (processAs == ProcessState.ProcessAs.RESPONSE)
		{
			for (PartnerServiceContract<?> module : requestModules)
			{
				try
				{
					module.onStageEnd(dataFunnel, state);
				}
				catch (ConstraintException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					systemLog.error("PARTM_XML_RESP_EXCEPTION", module.getName(), e);
				}
			}
		}
		else
		{
			for (PartnerServiceContract<?> module : requestModules)
			{
				try
				{
					module.onExportStart(dataFunnel, state);
				}
				catch (ConstraintException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					systemLog.error("PARTM_XML_FAULT_EXCEPTION", module.getName(), e);
				}
			}
		}
	}

	// Gathers stage names from every loaded module, not just one category, and drops those that
	// refer to this device.
	public String [] getServiceAddresses()
	{
		String hostname = SystemUtil.getSystemName();
		NetworkInterfacePolicy inp = NetworkInterfacePolicy.getNetworkInterfacePolicy();
		String deviceIpLan = inp.getDeviceIpLan();
		String deviceIpWan = inp.getDeviceIpWan();
		String deviceIpWanEx = inp.getIpForMgmtListeners();
		List<String> urlStrings = new ArrayList<>();
		for (PartnerServiceContract<?> module : modulesByKey.values())
		{
			try
			{
				// skip empty endpoints and those pointing at this device
				for (String endpoint : module.getStageNames())
				{
					// Matching is by substring, so an endpoint is dropped whenever any non-empty
					// local name or address appears anywhere in it.
					if (StringUtils.isEmpty(endpoint) ||
							(!StringUtils.isEmpty(hostname) && endpoint.contains(hostname)) ||
							(!StringUtils.isEmpty(deviceIpLan) && endpoint.contains(deviceIpLan)) ||
							(!StringUtils.isEmpty(deviceIpWan) && endpoint.contains(deviceIpWan)) ||
							(!StringUtils.isEmpty(deviceIpWanEx) && endpoint.contains(deviceIpWanEx)))
						continue;
					urlStrings.add(endpoint);
				}
			}
			catch (Exception e)
			{
				// An exception from one module's stage names loses only that module's remaining
				// endpoints; the ones already added stay.
				systemLog.error("PARTM_WSDL_EXCEPT", module.getName(), e);
			}

		}
		return urlStrings.toArray(new String[0]);
	}

	// Per-module failures are logged, so one failing module does not stop the others from seeing
	// the sensor event.
	public void processIdp(Sensor sensor, IdpEntry entry, ProcessState state)
	{
		for (PartnerServiceContract<?> module : idpModules)
		{
			try
			{
				module.onSensorEvent(sensor, entry, state);
			}
			catch (Exception e)
			{
				systemLog.error("PARTM_IDP_EXCEPT", module.getName(), e);
			}
		}
	}

	public void processResponse(DataFunnel dataFunnel, ProcessState state)
	{
		for (PartnerServiceContract<?> module : requestModules)
		{
			try
			{
				module.reportExport(dataFunnel, state);
			}
			catch (Exception e)
			{
				systemLog.error("PARTM_RESP_EXCEPTION", module.getName(), e);
			}
		}
	}

	public void processError(DataFunnel dataFunnel, ProcessState state)
	{
		for (PartnerServiceContract<?> module : requestModules)
		{
			try
			{
				module.reportSuccess(dataFunnel, state);
			}
			catch (Exception e)
			{
				systemLog.error("PARTM_ERR_EXCEPTION", module.getName(), e);
			}
		}
	}

	public String scanForVirus(DataFunnel dataFunnel, ProcessState state, VirusScan task) throws ProcessException
	{
		if (virusScanModules.length > 0)
		{
			// Counted once per call when any scanner module exists, whatever the result.
			incrementStat("fsgsDocVirusScan", state);
		}
		for (PartnerServiceContract<?> module : virusScanModules)
		{
			try
			{
				// The first non-null name wins, and later modules are not asked.
				String virus = module.scanFile(dataFunnel, state, task);
				if (virus != null)
				{
					incrementStat("fsgsDocVirusFound", state);
					return virus;
				}
			}
			catch (ProcessException e)
			{
				throw e;
			}
			catch (Exception e)
			{

				// Any exception other than ProcessException stops scanning and returns a localized
				// message naming the module. That message is a non-null string just like a virus
				// name.
				systemLog.severe("PARTM_VIRUS_PROBLEM", e);
				return ResourceBundleWrapper.LOGGING.getString("PARTM_VIRUS_EXCEPTION", module.getName());
			}
		}
		// Null means no module reported anything.
		return null;
	}

	private void incrementStat(String statName, ProcessState msgState)
	{
		try
		{
			StatisticsRecorder.increment(StatisticsManager.getInstance().getCounter(statName), msgState);
		}
		catch (StatisticsCounterException e)
		{
			systemLog.debug("error incrementing stat", e);
		}
	}

	public boolean noVirusScannerEnabled()
	{
		// Returns true when there are no scanner modules. An isEnabled that throws leaves
		// runScanner false, because the loop breaks as soon as it turns true. For example, modules
		// answering throw, false, true give a false result.
		boolean runScanner = false;
		for (PartnerServiceContract<?> module : virusScanModules)
		{
			try
			{
				runScanner = module.isEnabled();
			}
			catch (Exception e)
			{
				systemLog.debug("Failed to enable module", e);
			}
			if (runScanner)
				break;
		}
        return !runScanner;
	}

	// The first failure stops the remaining modules. Non-ProcessException failures are wrapped in
	// a ProcessException.
	public void processStage(DataFunnel dataFunnel, ProcessState state, ProcessStage stage) throws ProcessException
	{
		for (PartnerServiceContract<?> module : processModules)
		{
			try
			{
				module.onProcessStage(dataFunnel, state, stage);
			}
			catch (ProcessException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new ProcessException(e);
			}
		}
	}

	// Unlike processStage, failures here are logged and every module still runs.
	public void processFaultState(ProcessState state)
	{
		for (PartnerServiceContract<?> module : processModules)
		{
			try
			{
				module.onStateChange(state);
			}
			catch (Exception e)
			{
				systemLog.error("PARTM_PROCESS_ERROR_FAILED", module.getName(), e);
			}
		}
	}

	/**
	 * Associates an {@link AbstractPartnerPolicy} with this manager, and then
	 * registers its {@link com.ralreza.server.partner.PartnerServiceContract}.
	 *
	 * @param policy an {@link AbstractPartnerPolicy} instance.
	 * @throws ManagerException thrown if any errors are detected.
	 */
	@com.ralreza.annotation.ManagedOperation
	public void addPartnerPolicy(AbstractPartnerPolicy policy) throws ManagerException
	{
		// Registering after the add lets a new policy bring in a module that was not loaded
		// before; modules already loaded are skipped.
		addObject(managerName, policy);
		registerModules();
	}

	/**
	 * Modifies an existing {@link AbstractPartnerPolicy}. The module registered under the policy's
	 * reference name is restarted; if there is none, the modules are registered again.
	 *
	 * @param policy an {@link AbstractPartnerPolicy} instance.
	 * @throws ManagerException thrown if any errors are detected.
	 */
	@com.ralreza.annotation.ManagedOperation
	public synchronized void modifyPartnerPolicy(AbstractPartnerPolicy policy) throws ManagerException
	{
		modifyObjectQuietly(managerName, policy);
		try
		{
			// The policy's reference name is used as the module key, so it must equal the module's
			// getKeyName result for a restart to happen.
			PartnerServiceContract<?> module = getModule(policy.getReferenceName());
			if (module != null)
			{
				module.start();
			}
			else
			{
				registerModules();
			}
		}
		finally
		{
			// Runs in finally, so dependents hear of the change even if starting the module or
			// registering throws.
			DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
		}
	}

	/**
	 * Retrieves an {@link AbstractPartnerPolicy} instance referenced by name.
	 *
	 * @param nameReference the reference name of the desired policy.
	 * @return an {@link AbstractPartnerPolicy} if manager contains one otherwise null.
	 */
	@com.ralreza.annotation.ManagedOperation
	public AbstractPartnerPolicy getPartnerPolicy(String nameReference)
	{
		// Null when no policy has that name; a non-partner object under the name would fail the
		// cast.
		return (AbstractPartnerPolicy)getObject(managerName, nameReference);
	}

	/**
	 * List all types of {@link AbstractPartnerPolicy} objects registered with the manager.
	 *
	 * @return an {@link AbstractPartnerPolicy} array containing all types.
	 */
	@com.ralreza.annotation.ManagedOperation
	public synchronized AbstractPartnerPolicy[] getPartnerPolicies()
	{
		return listObjects(managerName, false, new AbstractPartnerPolicy[0]);
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractPartnerPolicy> T [] findPartnerPolicies(Predicate<AbstractPartnerPolicy> condition, Class<T> rv)
	{
		// The result array has the runtime type rv, so condition must pass only rv instances.
		// Otherwise storing into the array throws ArrayStoreException.
		return Arrays.stream(getPartnerPolicies())
				.filter(condition)
				.map(p -> p)
				.toArray(size -> (T [])java.lang.reflect.Array.newInstance(rv, size));
	}

	/**
	 * List the names of all {@link AbstractPartnerPolicy} objects registered with the manager.
	 *
	 * @return an array of {@link String} names.
	 */
	public synchronized String[] getPolicyNames()
	{
		return listNames(managerName, false);
	}

	@Override
	protected String[] getDirectoryNames()
	{
		return managerNames;
	}

	/**
	 * @return each managed policy type paired with the {@link ConfigurationParameter} store that reads and saves it.
	 */
	@Override public final Set<ConfigurationParameter<?>> getDependencies()
	{
		// A LinkedHashSet keeps the pairs in the order they are added here.
		Set<ConfigurationParameter<?>> partnerEntities = new LinkedHashSet<>();
		partnerEntities.add(new ConfigurationParameter<>(AbstractPartnerPolicy.class, new PartnerPolicyAdapter()));
		partnerEntities.add(new ConfigurationParameter<>(ClamPolicy.class, new com.ralreza.server.partner.clam.ClamPolicyStore()));
		partnerEntities.add(new ConfigurationParameter<>(IcapPolicy.class, new com.ralreza.server.partner.icap.IcapPolicyStore()));
		partnerEntities.add(new ConfigurationParameter<>(CoreSvPolicy.class, new CoreSvPolicyStore()));
		partnerEntities.add(new ConfigurationParameter<>(SpectrumProxyPolicy.class, new SpectrumProxyPolicyStore()));
		return partnerEntities;
	}

	@Override
	protected void onDirectoryLoading(String directoryName)
	{
	}

	@Override
	protected void onObjectsLoaded(String s, ManagedObject[] o)
	{
		// Once stored policies are loaded, modules are registered so that each loaded policy has
		// its module.
		registerModules();
	}

	@Override protected synchronized void onReset()
	{
		// Only stops and clears the modules; nothing is registered again until a later load,
		// policy add or license import.
		stopModules();
		initCollections();
	}

	/**
	 * Removing partner policies is not allowed.
	 */
	@com.ralreza.annotation.ManagedOperation
	public final void removePartnerPolicy(final String name) throws ManagerException
	{
		throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PARTM_CANNOT_REMOVE_POLICY", name));
	}

	@Override
	public void onObjectEvent(ManagedObjectEvent event)
	{
		// Events arriving before isFinished returns true are ignored.
		if (!isFinished())
			return;

		for (ManagedObjectDescriptor<?> descriptor : event.getDependents())
		{
			try
			{
				// Restarts only the module whose policy type matches the dependent's class.
				PartnerServiceContract<?> module = findModule(descriptor);
				if (module != null)
					module.start();
			}
			catch (ManagerException e)
			{

				auditLogger.error("PARTM_EVENT_HANDLING", descriptor.getDisplayString(), e);
			}
		}
	}

	private PartnerServiceContract<?> findModule(ManagedObjectDescriptor<?> objectDescriptor) throws ManagerException
	{
		Class<?> type = objectDescriptor.getManagedObjectClass();
		for (PartnerServiceContract<?> module : modulesByKey.values())
		{
			// Each module's loadPolicy is called during the search. A module matches when its
			// policy class is the descriptor's class or a supertype of it, and the first match in
			// HashMap order is returned.
			Class<?> policyClass = module.loadPolicy().getClass();
			if (policyClass.isAssignableFrom(type))
				return module;
		}
		return null;
	}
}
