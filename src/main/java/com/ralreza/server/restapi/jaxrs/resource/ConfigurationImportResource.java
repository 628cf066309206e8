package com.ralreza.server.restapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.RunServer;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.EditableField;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.gdm.MachinePolicyExporter;
import com.ralreza.server.gdm.ManagedMachinePolicy;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.management.ConfigurationImportListener;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ImportInfo;
import com.ralreza.server.process.NodeStore;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;
import com.ralreza.server.restapi.jaxrs.SuccessMessage;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.web.menus.MenuId;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * REST API resource for the import service.
 *
 * An FSX import is run in a separate thread, and the request waits until the
 * import has started or finished. An FSG import is run under the write lock.
 */
@ManagedOperation
@Path("/configuration/import")
public final class ConfigurationImportResource implements AdminResource
{
	/**
	 * Form and query parameter names; they must match the clients' field names.
	 */
	private static final String FORMAT_PARAM = "format";
	private static final String FILE_PARAM = "file";
	private static final String PASSWORD_PARAM = "password";
	private static final String REMOVE_ORPHANS_PARAM = "removeOrphans";
	private static final String EXCLUDE_GLOBAL_VARIABLES_PARAM = "excludeGlobalVariables";
	private static final ManagedObjectRegistry FACTORY = ManagedObjectRegistry.getInstance();
	/** Wait time for initial import, which simply waits for the import to start, not finish */
	public static final long WAIT_TIME = TimeUnit.SECONDS.toMillis(5);

	private enum FormatType
	{
		fsg,
		fsx
	}

	/**
	 * Run the import in a separate thread and wait until it has started or
	 * finished.
	 * 
	 * @param fsx Byte array containing the configuration file.
	 * @param password Password protecting the configuration file.
	 * @param excludeGlobalVariables Whether global variables should be excluded during import.
	 * @throws ProcessException An import error occurred.
	 */
	public static final void importFsxInSeparateThread(byte[] fsx, char[] password, boolean excludeGlobalVariables) throws ProcessException
	{
		// The session belongs to the request thread, so its id is handed to the import thread.
		AccessManager am = AccessManager.getInstance();
		String sessionId = am.getCurrentSessionId();
		ImportThread t = new ImportThread(fsx, password, sessionId, excludeGlobalVariables);
		t.start();
		// Each wake-up re-checks isDone, so the wait ends only when the import reaches its START
		// event or run() finishes.
		synchronized (t)
		{
			try
			{
				while (!t.isDone())
				{
					t.wait();
				}
			}
			catch (InterruptedException ex)
			{
				// The import thread keeps running after the caller is interrupted.
				throw new ProcessException(ex.getMessage(), ex);
			}
		}
		// Only an error raised before START is seen here; after START the caller has already
		// returned.
		ProcessException pe = t.getException();
		if (pe != null)
		{
			throw pe;
		}
	}

	/**
	 * Create a byte array representing an FSX. The configuration is generated
	 * from the named machine policy if it has selected editables, otherwise
	 * the full configuration is exported.
	 *
	 * @param managedObjectName User-specified name of the machine policy. May be empty.
	 * @param password Password protecting the FSX file.
	 * @return Byte array containing the FSX configuration.
	 *
	 * @throws ConfigurationManagerException An error occurred during export.
	 * @throws ProcessException An error occurred during export.
	 * @throws ValidationException A validation error occurred during export.
	 */
	public static final byte[] createFsxBytes(String managedObjectName, String password) throws ConfigurationManagerException, ProcessException, ValidationException
	{
		try
		{
			GdmManager mgr = GdmManager.getInstance();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ManagedMachinePolicy policy = null;
			EditableField[] editables = null;
			// A machine policy may be specified, in which case we want to only
			// export its selected editables.
			if(!StringUtils.isEmpty((CharSequence) managedObjectName))
			{
				// Called only for its check: throws ProcessException when no machine policy has
				// this name.
				getManagedObject(managedObjectName,ManagedMachinePolicy.class);
				policy = mgr.getManagedMachinePolicy(managedObjectName);
				editables = policy.getSelectedEditables();
			}
			char[] pass = password.toCharArray();
			// An empty name, or a policy with no selected editables, falls back to the full
			// configuration export.
			if(editables != null && editables.length > 0)
			{
				//If a policy is found with selected editables, create machine policy exporter.
				//Otherwise, export the full configuration.
				MachinePolicyExporter exporter = new MachinePolicyExporter(policy);
				exporter.exportTo(baos, pass);
			}
			else
			{
				ConfigurationManager cm = ConfigurationManager.getInstance();
				cm.exportConfiguration(baos, pass);
			}
			return baos.toByteArray();
		}
		catch (RuntimeException ex)
		{
			// Runtime failures from the export are rethrown wrapped in IllegalStateException.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Return the desired ManagedObjectStore based on the passed in class.
	 *
	 * @param cls ManagedObject class
	 * @return ManagedObjectStore
	 */
	public static <M extends ManagedObject> ManagedObjectStore<M> getManagedObjectAdapter(Class<M> cls) throws ProcessException
	{
		// Throws rather than returning null, so callers may use the store directly.
		ManagedObjectStore<M> adapter = FACTORY.getStore(cls);
		if (adapter == null)
		{
			throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("REST_API_CANNOT_LOCATE_ADAPTER", cls.getSimpleName()));
		}
		return adapter;
	}

	/**
	 * The reference name of a project node is actually its ID, so if a name
	 * is supplied instead, we need to look up the ID; if no ID is found, an
	 * empty string is returned.
	 *
	 * @param name user-specified name. Can be null.
	 * @param type Class of ManagedObject.
	 * @return Reference name of the object, or the supplied reference name. May
	 * be null.
	 */
	protected static final String getReferenceNameFromUserSpecifiedName(String name, Class<? extends ManagedObject> type)
	{
		String refName = name;
		// Only project nodes are looked up by ID; other types use the supplied name unchanged.
		if (FSProjectNode.class.isAssignableFrom(type))
		{
			Integer projectNodeId = NodeStore.findProjectNodeId(type.asSubclass(FSProjectNode.class), name);
			// An unknown project node name gives the empty string, not null.
			refName = (projectNodeId == null) ? "" : projectNodeId.toString();
		}
		return refName;
	}


	/**
	 * Look up a required managed object by its user-specified name.
	 *
	 * @param managedObjectName Name of the managed object.
	 * @param managedObjectClass Class of the managed object.
	 * @return The managed object.
	 */
	public static <M extends ManagedObject> M getManagedObject(String managedObjectName, Class<M> managedObjectClass) throws ProcessException
	{
		return getManagedObject(managedObjectName, managedObjectClass, true);
	}

	/**
	 * Look up a managed object by its user-specified name.
	 *
	 * @param managedObjectName String representing the ManagedObject; if not found and required is true, the process throws an exception
	 * @param managedObjectClass Class of the managed object.
	 * @param required boolean indicating a required resource; if required and not found, a ProcessException is thrown
	 * @return ManagedObject or null if was not required and not found
	 */
	public static <M extends ManagedObject> M getManagedObject(String managedObjectName, Class<M> managedObjectClass, boolean required) throws ProcessException
	{
		// Called outside the try, so a missing store throws its own ProcessException unchanged.
		ManagedObjectStore<M> store = getManagedObjectAdapter(managedObjectClass);
		try
		{
			String refName = getReferenceNameFromUserSpecifiedName(managedObjectName, managedObjectClass);
			M mo = store.get(refName);
			// When not required, a missing object is returned as null.
			if(mo == null && required)
			{
				String managedObjectIdentifierRef = getDisplayString(managedObjectClass, managedObjectName);
				throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("REST_API_ENGINE_POLICY_NOT_FOUND", managedObjectIdentifierRef));
			}
			return mo;
		}
		catch (ManagerException ex)
		{
			throw new ProcessException(ex.getMessage(), ex);
		}
	}

	/**
	 * Build the display string of a managed object from its name. If the
	 * object cannot be created, the name itself is returned.
	 *
	 * @param managedObjectClass Class of the managed object.
	 * @param managedObjectName Name of the managed object.
	 * @return Display string of the managed object.
	 */
	private static <M extends ManagedObject> String getDisplayString(Class<M> managedObjectClass, String managedObjectName)
	{
		String displayString = managedObjectName;
		try
		{
			// Needs a public no-argument constructor; any failure keeps the raw name.
			ManagedObject managedObject = managedObjectClass.newInstance();
			managedObject.setReferenceName(managedObjectName);
			managedObject.setDisplayName(managedObjectName);
			displayString = ManagedObjectUtil.describeWithName(managedObject);
		}
		catch (Exception ex)
		{
			// Fall back to the supplied name.
		}
		return displayString;
	}

	@Override
	public final MenuId getMenuId()
	{
		return MenuId.IMPORT;
	}

	@Override
	public final boolean isPrivilegedAccessOnly()
	{
		return false;
	}

	private enum ConfigurationFileFormat
	{
		FSX,FSG;

		/**
		 * Returns null for a null or unknown format. Names are distinct, so at most one constant
		 * matches.
		 */
		public final static ConfigurationFileFormat getByNameCaseInsensitive(String format)
		{
			ConfigurationFileFormat presenceType = null;

			for(ConfigurationFileFormat t : values())
			{
				if(t.name().equalsIgnoreCase(format))
				{
					presenceType = t;
				}
			}

			return presenceType;
		}
	}

	@Override
	public String getDescription()
	{
		return ResourceBundleWrapper.WEBADMIN.getString("REST_API_RESOURCE_CONFIGURATION_IMPORT_OPERATION");
	}

	@ApiOperation(value = "REST_API_RESOURCE_CONFIGURATION_IMPORT_DESCRIPTION",
		response = SuccessMessage.class)
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public final Response importConfiguration(
		@ApiParam(
			value = "REST_API_RESOURCE_CONFIGURATION_IMPORT_FORMAT_PARAM",
			defaultValue = "fsx",
			required = true)
		@EnumValue(FormatType.class)
		@Required
		@QueryParam(FORMAT_PARAM)
		String format,
		@ApiParam(
			value = "REST_API_RESOURCE_CONFIGURATION_IMPORT_PASSWORD_PARAM",
			required = true)
		@Required
		@FormDataParam(PASSWORD_PARAM)
		String password,
		@ApiParam(
			value = "REST_API_RESOURCE_CONFIGURATION_IMPORT_FILE_PARAM",
			required = true)
		@Required
		@FormDataParam(FILE_PARAM)
		final InputStream fileInputStream,
		@ApiParam(
			value = "REST_API_RESOURCE_CONFIGURATION_IMPORT_REMOVE_ORPHANS_PARAM",
			defaultValue = "false")
		@FormDataParam(REMOVE_ORPHANS_PARAM)
		Boolean removeOrphans,
		@ApiParam(
			value = "REST_API_RESOURCE_CONFIGURATION_IMPORT_EXCLUDE_GLOBAL_VARIABLES",
			defaultValue = "true")
		@FormDataParam(EXCLUDE_GLOBAL_VARIABLES_PARAM)
		Boolean excludeGlobalVariables
	) throws ProcessException, IOException
	{
		// Release the read lock so that the import can acquire the write lock.
		RunServer.rwLock.readLock().unlock();

		// Without the unlock, importFsg would take the write lock while this thread still holds a
		// read lock.
		return importConfig(format, password, fileInputStream, removeOrphans, excludeGlobalVariables);
	}

	/**
	 * Configuration import.
	 *
	 * @param format A supported file format (e.g., FSX/FSG).
	 * @param password Password protecting the FSX/FSG file.
	 * @param fileInputStream Input stream to import the FSX/FSG file.
	 * @param removeOrphans If true, remove orphaned artifacts.
	 * @param excludeGlobalVariables Whether global variables should be excluded during FSX import.
	 *
	 * @return A successful response.
	 * @throws ProcessException An FSX import error occurred.
	 * @throws FsRestException The format is not supported or the import failed.
	 * @throws IOException The file could not be read.
	 */
	private Response importConfig(String format, String password, final InputStream fileInputStream, Boolean removeOrphans, Boolean excludeGlobalVariables) throws ProcessException, IOException
	{
		Response response;
		// Matching ignores case, so "FSX" and "fsx" are both accepted.
		ConfigurationFileFormat configurationFormat = ConfigurationFileFormat.getByNameCaseInsensitive(format);
		if (configurationFormat == null)
		{
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_FORMAT", format), Response.Status.BAD_REQUEST);
		}
		switch(configurationFormat)
		{
			case FSX:
				// A missing excludeGlobalVariables counts as true, matching the documented
				// default; a missing removeOrphans counts as false.
				response = importFsx(password, fileInputStream, (excludeGlobalVariables == null) ? true : excludeGlobalVariables);
				break;
			case FSG:
				response = importFsg(password, removeOrphans != null && removeOrphans, fileInputStream);
				break;
			// Reached only if a constant is added to ConfigurationFileFormat without a case here.
			default:
				throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_FORMAT", format), Response.Status.BAD_REQUEST);
		}
		return response;
	}

	/**
	 * Attempt to import an FSX.
	 *
	 * @param password Password protecting the FSX file.
	 * @param fileInputStream Input stream to import the FSX file.
	 * @param excludeGlobalVariables Whether global variables should be excluded during FSX import.
	 * @return A successful response.
	 * @throws ProcessException An import error occurred.
	 */
	private final Response importFsx(String password, final InputStream fileInputStream, boolean excludeGlobalVariables) throws ProcessException
	{
		byte[] ba;
		try
		{
			// Read in full on the request thread, since the upload stream is not handed to the
			// import thread.
			ba = StreamUtils.readAll(fileInputStream);
		}
		catch (IOException ex)
		{
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_COULD_NOT_READ_FILE"), Response.Status.BAD_REQUEST);
		}
		try
		{
			importFsxInSeparateThread(ba, password.toCharArray(), excludeGlobalVariables);
		}
		catch (ProcessException ex)
		{
			// Only configuration errors become 400 Bad Request; other process errors propagate
			// unchanged.
			if(ex.getCause() instanceof ConfigurationManagerException)
			{
				throw new FsRestException(ex, Response.Status.BAD_REQUEST);
			}
			else
			{
				throw ex;
			}
		}

		GenericEntity<SuccessMessage> entity = RestApiHelper.successEntity(ResourceBundleWrapper.LOGGING.getString("REST_API_FSX_IMPORT_STARTED"));
		// 202 Accepted, because the import may still be running when this returns.
		return Response.accepted().entity(entity).build();
	}

	/**
	 * Attempt to import an FSG file.
	 *
	 * @param password Password protecting the FSG.
	 * @param removeOrphans Whether orphans should be removed.
	 * @param fileInputStream Input stream to import the FSG file.
	 *
	 * @return Successful response.
	 * @throws IOException The stream could not be closed.
	 */
	private final Response importFsg(String password, boolean removeOrphans, final InputStream fileInputStream) throws IOException
	{
		byte[] ba;
		try
		{
			// Read before the write lock is taken, so a slow upload does not hold the lock.
			ba = StreamUtils.readAll(fileInputStream);
		}
		catch (IOException ex)
		{
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_COULD_NOT_READ_FILE"), Response.Status.BAD_REQUEST);
		}
		// Hold the write lock while the FSG is imported.
		Lock lock = RunServer.rwLock.writeLock();
		// Locked before the try, so the finally unlocks only a lock this thread holds.
		lock.lock();
		try (ByteArrayInputStream bais = new ByteArrayInputStream(ba))
		{
			GdmManager mgr = GdmManager.getInstance();
			mgr.importPackage(bais, password.toCharArray(), null, removeOrphans);
		}
		catch (ManagerException | ValidationException ex)
		{
			throw new FsRestException(ex, Response.Status.BAD_REQUEST);
		}
		finally
		{
			lock.unlock();
		}

		GenericEntity<SuccessMessage> entity = RestApiHelper.successEntity(ResourceBundleWrapper.LOGGING.getString("REST_API_FSG_IMPORTED"));
		// 200 OK, because the FSG import has finished by this point.
		return Response.ok().entity(entity).build();
	}

	/**
	 * Thread that runs the FSX import.
	 */
	private static final class ImportThread extends Thread implements ConfigurationImportListener
	{
		/**
		 * The FSX import thread. _done is set at the START event or when run() ends, whichever
		 * comes first.
		 */
		private final byte[] _fsx;
		private final char[] _password;
		private final String _sessionId;
		private final boolean _excludeGlobalVariables;
		private boolean _done;
		private ProcessException _exception;

		public ImportThread(byte[] fsx, char[] password, String sessionId, boolean excludeGlobalVariables)
		{
			super("Import Thread");
			// Daemon, so a running import does not keep the JVM alive.
			setDaemon(true);
			_fsx = fsx;
			_password = password;
			_sessionId = sessionId;
			_excludeGlobalVariables = excludeGlobalVariables;
		}

		@Override
		public void run()
		{
			// Copy over the session of the calling thread.
			AccessManager.getInstance().setCurrentSessionId(_sessionId);

			ConfigurationManager cm = ConfigurationManager.getInstance();
			// Registered before the import begins so the START event is not missed, and removed in
			// the finally.
			cm.addStartListener(0, this);
			try
			{
				boolean overwrite = true;
				cm.importConfiguration(new ByteArrayInputStream(_fsx), _password, new ImportInfo(overwrite, _excludeGlobalVariables));
			}
			catch (ManagerException|ConfigurationManagerException ex)
			{
				_exception = new ProcessException(ex.getMessage(), ex);
			}
			catch (RuntimeException ex)
			{
				_exception = new ProcessException(ex.getMessage(), ex);
			}
			finally
			{
				cm.removeStartListener(this);
			}

			// Releases the caller even when the import fails before START, which would otherwise
			// leave it waiting.
			synchronized (ImportThread.this)
			{
				_done = true;
				ImportThread.this.notify();
			}
		}

		public ProcessException getException()
		{
			return _exception;
		}

		@Override
		public void configurationImported(ImportEvent ie)
		{
			if (ImportEvent.ImportStage.START == ie.getImportStage())
			{
				synchronized (ImportThread.this)
				{
					// Release the waiting caller once the import has started.
					_done = true;
					ImportThread.this.notify();
					// Hold the import for WAIT_TIME before letting it continue.
					long startMS = System.currentTimeMillis();
					try
					{
						// The loop tracks elapsed time, and each pass waits a full WAIT_TIME. A
						// wake-up at 2000 ms starts another 5000 ms wait, so the pause lasts from
						// 5000 ms to just under 10000 ms.
						while (System.currentTimeMillis() - startMS < WAIT_TIME)
						{
							ImportThread.this.wait(WAIT_TIME);
						}
					}
					catch (InterruptedException ie1)
					{
						// Interrupted; let the import continue.
					}
				}
			}
		}

		public boolean isDone()
		{
			// Synchronized because _done is not volatile and is written by the import thread.
			synchronized (ImportThread.this)
			{
				return _done;
			}
		}
	}
}
