package com.ralreza.server.gdm;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.repository.PreferencesWrapperException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.ExceptionUtils;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.SystemInfo;
import com.ralreza.util.XmlParserPool;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.xerces.xni.XNIException;
import org.xml.sax.SAXException;

/**
 * The Global Deployment Manager control and configuration.
 */
@ManagedOperation( enabled = false )
@ManagedBy( value =
{
	ManagedMachinePolicy.class, AgentGroup.class
} )
public final class GdmManager extends ManagerBase
{
	private static final String POST_METHOD = "POST";
    private static final String GET_METHOD = "GET";
    // Each blocking read of an agent response may wait up to 5 minutes, which is 5 * 60 * 1000 =
    // 300000 ms and fits well within an int.
    private static final int READ_TIMEOUT_MILLIS = (int)TimeUnit.MINUTES.toMillis( 5L );
    // Connecting gives up after 10 s (10000 ms), so an unreachable host fails well before the read
    // timeout would apply.
    private static final int CONNECT_TIMEOUT_MILLIS = (int)TimeUnit.SECONDS.toMillis( 10L );
	public static final String ROOT_PATH = "/";
	public static final String PARTIAL_PATH = "/partial";
	private static final String AGENTS_TYPE = "agents";
	private static final String AGENT_GROUPS_TYPE = "agentGroups";
	private static final ManagedMachinePolicy[] EMPTY_MACHINE_POLICIES = new ManagedMachinePolicy[0];
	private static final AgentGroup[] EMPTY_AGENT_GROUPS = new AgentGroup[0];
	// These are the directory names this manager serves. getDirectoryNames hands out a clone, so
	// callers cannot overwrite this shared array.
	private static final String[] TYPE_NAMES = new String[]
	{
		AGENTS_TYPE, AGENT_GROUPS_TYPE
	};
	// Created lazily under the class lock in getInstance and never reset afterwards.
	private static GdmManager instance;
	private Map<String, EditableField[]> editableFieldMap;

	/**
	 * Creates the manager.
	 */
	private GdmManager()
	{
		super( "PSC_GDM_MANAGER_NAME", 3 );
	}

	/**
	 * Late initialize instance to <tt>GdmManager</tt>
	 */
	@ManagedOperation
	public static final synchronized GdmManager getInstance()
	{
		// getInstance is synchronized, so concurrent first calls still create exactly one manager.
		if( instance == null )
		{
			instance = new GdmManager();
		}

		return instance;
	}

	@Override
	public final String[] getDirectoryNames()
	{
		return TYPE_NAMES.clone();
	}

	@Override
	public final Set<ConfigurationParameter<?>> getDependencies()
	{
		// A LinkedHashSet keeps registration order: machine policies first, then agent groups.
		Set<ConfigurationParameter<?>> set = new LinkedHashSet<>();

		set.add( new ConfigurationParameter<>( ManagedMachinePolicy.class, new ManagedMachinePolicyStore() ) );
		set.add( new ConfigurationParameter<>( AgentGroup.class, new GdmAgentGroupStore() ) );

		return set;
	}

	@Override
	public final void onDirectoryLoading( final String type )
	{
		// Only the agents directory has a step before loading; other directory types load
		// unchanged.
		if( AGENTS_TYPE.equals( type ) )
		{
			// Filled by loadObjects. Each entry is rewritten under the agents child node and then
			// removed from the node named after it directly below this manager's node. When the
			// map is empty, nothing is rewritten.
			Map<String, ManagedMachinePolicy> migratedMachinePolicies = new LinkedHashMap<>();

			loadObjects( migratedMachinePolicies );

			if( ( !migratedMachinePolicies.isEmpty() ) )
			{
				for( ManagedMachinePolicy policy : migratedMachinePolicies.values() )
				{
					// The save comes before the delete, so a failed delete still leaves the policy
					// stored under agents. deleteMachinePolicy only logs its failures, and the
					// loop carries on.
					saveMachinePolicy( policy );
					deleteMachinePolicy( policy );
				}
			}
		}
	}

	@Override
	public final void onReset()
	{
	}

    @Override
    public final void onObjectsLoaded( String type, ManagedObject[] objects )
    {
    	ManagedObjectRegistry.getInstance().findClass( "" );
        // Objects.equals accepts a null type without throwing.
        if( Objects.equals( AGENTS_TYPE, type ) )
        {
            for( ManagedObject object : objects )
            {
                // Objects in the agents directory that are not machine policies are skipped.
                if( object instanceof ManagedMachinePolicy )
                {
                    linkSslPolicy( (ManagedMachinePolicy) object );
                }
            }
        }
    }

    // Points the policy at an SSL initiation policy held by SecurityPolicyManager. An existing one
    // is reused when its signer group, backend authentication and hostname verification flags all
    // match. Otherwise the policy's own one is registered. In both cases the policy is marked to
    // be saved so the new reference is persisted. Nothing happens when the policy creates no SSL
    // initiation policy.
    void linkSslPolicy( ManagedMachinePolicy policy )
    {
        SslInitiationPolicy sslInitiationPolicy = policy.createSslInitiationPolicy();
        if( sslInitiationPolicy != null )
        {
            SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
            for( SslInitiationPolicy discoveredSslPolicy : securityPolicyManager.getSslInitiationPolicies() )
            {
                // The first match wins, and the reference name of the registered policy is stored,
                // not that of the freshly created one.
                if( sameSslPolicy( sslInitiationPolicy, discoveredSslPolicy ) )
                {
                    /*
                     * Use existing policy. Trigger save to update reference.
                     */
                    policy.setSslInitiationPolicy( discoveredSslPolicy.getReferenceName() );
                    policy.setMarkedToBeSaved( true );
                    return;
                }
            }

            // If registration fails, the policy keeps its previous reference and is not marked for
            // saving.
            try
            {
                /*
                 * Register the new policy. Trigger save to update reference.
                 */
                securityPolicyManager.addSslInitiationPolicy( sslInitiationPolicy );
                policy.setSslInitiationPolicy( sslInitiationPolicy.getReferenceName() );
                policy.setMarkedToBeSaved( true );
            }
            catch( ManagerException | ValidationException ex )
            {
                // Ignored
            }
        }
    }

    private boolean sameSslPolicy( SslInitiationPolicy p0, SslInitiationPolicy p1 )
    {
        // Reference names are not compared, so two policies with different names but equal
        // settings count as the same. Objects.equals also copes with a null signer group.
        return Objects.equals( p0.getSignerGroup(), p1.getSignerGroup() ) &&
               Objects.equals( p0.isAuthenticateBackend(), p1.isAuthenticateBackend() ) &&
               Objects.equals( p0.isIgnoreHostnameVerification(), p1.isIgnoreHostnameVerification() );
    }

	/**
	 * This method returns the managed machine policy having the given name.
	 *
	 * @param name  the supplied policy name
	 *
	 * @return the managed machine policy having the given name.
	 */
    @ManagedOperation
	public final synchronized ManagedMachinePolicy getManagedMachinePolicy( final String name )
	{
		// The cast assumes the agents directory holds only ManagedMachinePolicy objects; any other
		// type throws ClassCastException.
		return (ManagedMachinePolicy)this.getObject( AGENTS_TYPE, name );
	}

	/**
	 * This method adds a managed machine policy.
	 *
	 * @param policy  the given managed machine policy.
	 *
	 * @throws ManagerException  if this policy could not be added.
	 */
    @ManagedOperation
	public final synchronized void addManagedMachinePolicy( final ManagedMachinePolicy policy ) throws ManagerException
	{
		this.addObject( AGENTS_TYPE, policy );
	}

	/**
	 * This method modifies a managed machine policy.
	 *
	 * @param policy  the given managed machine policy.
	 *
	 * @throws ManagerException  if this policy could not be modified.
	 */
    @ManagedOperation
	public final synchronized void modifyManagedMachinePolicy( final ManagedMachinePolicy policy ) throws ManagerException
	{
		this.modifyObject( AGENTS_TYPE, policy );
	}

	/**
	 * This method removes the managed machine policy having the given
	 * name.
	 *
	 * @param name  the supplied policy name
	 *
	 * @throws DependencyException  if some other entity depends on this one
	 *
	 * @throws ManagerException  if some problem occurred while the object was being
	 * 							 deleted
	 */
    @ManagedOperation
	public final synchronized void removeManagedMachinePolicy( final String name ) throws ManagerException, DependencyException
	{
		this.removeObject( AGENTS_TYPE, name );
	}

	/**
	 * This method returns a collection of all of the Managed Machine
	 * Policy objects.
	 *
	 * @return a collection of all of the managed machine policies.
	 */
    @ManagedOperation
	public final synchronized ManagedMachinePolicy[] getManagedMachinePolicies()
	{
		// The zero-length array only supplies the element type of the result. It is shared because
		// an empty array cannot be modified.
		return this.listObjects( AGENTS_TYPE, false, EMPTY_MACHINE_POLICIES );
	}

	/**
	 * Returns the names of all the managed machine policy objects.
	 *
	 * @return The names of all the managed machine policy objects.
	 */
	public final synchronized String[] getManagedMachinePolicyNames()
	{
		return listNames( AGENTS_TYPE, false );
	}

	/**
	 * This method returns the agent group having the given name.
	 *
	 * @param name  the supplied agent group name
	 *
	 * @return the agent group having the given name.
	 */
    @ManagedOperation
	public final synchronized AgentGroup getAgentGroup( final String name )
	{
		return (AgentGroup)this.getObject( AGENT_GROUPS_TYPE, name );
	}

	/**
	 * This method adds an agent group to the list of existing agent groups.
	 *
	 * @param group  the agent group to add.
	 *
	 * @throws ManagerException  if this group could not be added.
	 */
    @ManagedOperation
	public final synchronized void addAgentGroup( final AgentGroup group ) throws ManagerException
	{
		this.addObject( AGENT_GROUPS_TYPE, group );
	}

	/**
	 * This method modifies an agent group in the list of existing agent groups.
	 *
	 * @param group  the agent group to modify.
	 *
	 * @throws ManagerException  if this group could not be modified.
	 */
    @ManagedOperation
	public final synchronized void modifyAgentGroup( final AgentGroup group ) throws ManagerException
	{
		this.modifyObject( AGENT_GROUPS_TYPE, group );
	}

	/**
	 * This method removes the agent group having the given name.
	 *
	 * @param name  the supplied agent group name
	 *
	 * @throws DependencyException  if some other entity depends on this one.
	 *
	 * @throws ManagerException     if some problem occurred while the object
	 * 							    was being deleted.
	 */
    @ManagedOperation
	public final synchronized void removeAgentGroup( final String name ) throws ManagerException, DependencyException
	{
		this.removeObject( AGENT_GROUPS_TYPE, name );
	}

	/**
	 * This method returns the collection of all agent group objects.
	 *
	 * @return The collection of all agent group objects.
	 */
    @ManagedOperation
	public final synchronized AgentGroup[] getAgentGroups()
	{
		return this.listObjects( AGENT_GROUPS_TYPE, false, EMPTY_AGENT_GROUPS );
	}

	/**
	 * Returns the names of all the agent group objects.
	 *
	 * @return The names of all the agent group objects.
	 */
	public final synchronized String[] getAgentGroupNames()
	{
		return listNames( AGENT_GROUPS_TYPE, false );
	}

	/**
	 * Process the reading of available editables.
	 */
	final LinkedList<EditableField> getAvailableEditables()
	{
		// If reading or parsing fails, this empty list is returned; the error is logged, not
		// thrown.
		LinkedList<EditableField> fields = new LinkedList<EditableField>();
		try
		{
			EditableFieldParser parser = new EditableFieldParser();
			// The whole user preferences tree is exported, not just this manager's node.
			Preferences prefs = Preferences.userRoot();

			// The input end is closed only after readEditables has joined the parser thread.
			try( PipedInputStream pis = new PipedInputStream() )
			{
				readEditables( parser, prefs, pis );
			}

			// The parser thread has been joined by now, so the parser holds every field it
			// collected.
			fields = parser.getFields();
		}
		catch( Exception e )
		{
			systemLog.error( "GD_AVAIL_EDITABLES_FAILED", e );
		}

		return fields;
	}

	/**
	 * Read from the preferences nodes.
	 *
	 * @param parser  the editable field parser
	 * @param prefs  the preferences
	 * @param pis  the piped input
	 *
	 * @throws IOException  if the preferences could not be written to the pipe
	 * @throws BackingStoreException  if the preferences could not be read
	 * @throws InterruptedException  if interrupted while waiting for the parser thread
	 */
	private void readEditables( final EditableFieldParser parser, final Preferences prefs,
			final PipedInputStream pis )
		throws IOException, BackingStoreException, InterruptedException
	{
		// Export and parsing run on separate threads. A piped stream has a bounded buffer, so
		// writing the whole subtree with no reader on another thread would block once the buffer
		// fills.
		final Thread parserThread;
		try( PipedOutputStream pos = new PipedOutputStream() )
		{
			pos.connect( pis );
			parserThread = new Thread( () ->
			{
				try
				{
					// IO and SAX errors are logged and XNIException is dropped. Either way the
					// thread ends, join returns, and the caller gets whatever fields were parsed
					// so far.
					XmlParserPool.parseStream( pis, parser, false );
				}
				catch( IOException | SAXException e )
				{
					systemLog.error( "GD_AVAIL_EDITABLES_FAILED", e );
				}
				catch( XNIException e )
				{
					// ignored
				}
			} );
			parserThread.setName( "Available Editables Thread" );
			// As a daemon, a stalled parser thread does not keep the JVM alive.
			parserThread.setDaemon( true );
			// The thread is started before exportSubtree so the pipe is being drained while it is
			// written.
			parserThread.start();
			prefs.exportSubtree( pos );
		}

		// the parser sees the end of the stream only once the pipe is closed
		parserThread.join();
	}

	/**
	 * Get map of editable field maps.
	 *
	 * @return map of field classes with related editable fields.
	 */
	final synchronized Map<String, EditableField[]> getEditableFieldMap()
	{
		// The map is built on first use and kept for the life of the manager. The method is
		// synchronized, so concurrent first callers share one map.
		if( this.editableFieldMap == null )
		{
			this.editableFieldMap = EditableField.getEditableClasses();
		}

		return this.editableFieldMap;
	}

	/**
	 * Collects the machine policies kept where older versions stored them: directly below this
	 * manager's node, next to the directories. An unreadable entry is logged and skipped.
	 *
	 * @param policies  the map to fill, by reference name
	 */
	private void loadObjects( final Map<String, ManagedMachinePolicy> policies )
	{
		PreferencesWrapper thisNode = new PreferencesWrapper( this.getClass() );
		try
		{
			for( String name : thisNode.getChildNames() )
			{
				if( AGENTS_TYPE.equals( name ) || AGENT_GROUPS_TYPE.equals( name ) )
				{
					continue;
				}
				try
				{
					ManagedObject object = thisNode.loadManagedObject( name );
					if( object instanceof ManagedMachinePolicy )
					{
						policies.put( object.getReferenceName(), (ManagedMachinePolicy) object );
					}
				}
				catch( PreferencesWrapperException e )
				{
					systemLog.severe( "ABSMGR_LOAD_OBJECT_FAILED", name );
				}
			}
		}
		catch( BackingStoreException e )
		{
			systemLog.severe( "ABSMGR_LOAD_OBJECTS_FAILED", e );
		}
	}

	/**
	 * Save a machine policy to the preferences store.
	 *
	 * @param policy  the policy to be saved
	 */
	public final void saveMachinePolicy( final ManagedMachinePolicy policy )
	{
		// Policies are written below this manager's agents child node.
		PreferencesWrapper thisNode = new PreferencesWrapper( this.getClass() );
		thisNode.childNode( AGENTS_TYPE ).putManagedObject( policy );
	}

	/**
	 * Delete a machine policy from the preferences store.
	 *
	 * @param policy  the policy to be deleted
	 */
	public final void deleteMachinePolicy( final ManagedMachinePolicy policy )
	{
		PreferencesWrapper thisNode = new PreferencesWrapper( this.getClass() );
		// Unlike saveMachinePolicy, this targets the node named by the reference name directly
		// under this manager's node, not under agents.
		thisNode = thisNode.childNode( policy.getReferenceName() );

		try
		{
			thisNode.removeNode();
		}
		catch( Exception e )
		{
			// Failures are only logged, so callers such as the directory loading loop keep going.
			systemLog.error( "GD_POLICY_DELETE_FAILED", e );
		}
	}

	/**
	 * Post objects to an agent package.
	 *
	 * @param data  the package data
	 * @param policy  the managed machine policy
	 *
	 * @returns  return object is the server response.
	 *
	 * @throws  ManagerException
	 *          Thrown if an infrastructure or authentication error occurred.
	 */
	public final byte[] postPackage( final byte[] data, final ManagedMachinePolicy policy ) throws ManagerException
	{
		// The bytes are sent as given. On HTTP 200 the policy's last export time is updated
		// because the method is POST.
		return sendRequest( policy, PARTIAL_PATH, POST_METHOD, true, data );
	}

	/**
	 * Package objects for transport to agents.
	 *
	 * @param objects  an array of managed objects to post
	 * @param policy  the managed machine policy
	 *
	 * @return  the package data
	 *
     * @throws  ManagerException
     *          Thrown if the package could not be created.
	 */
	public final byte[] packageObjects( final ManagedObject[] objects, final ManagedMachinePolicy policy )
		throws ManagerException
	{
		// Uses the packager's default secret; packageObjectsWithKey takes an explicit one.
		return ManagedObjectPackager.createPackage( objects, policy, ManagedObjectPackager.getSecretChars() );
	}

	/**
	 * Package objects with a given secret to transport to agents.
	 *
	 * @param objects  an array of managed objects to post
	 * @param policy  the managed machine policy
	 * @param secret  the secret chars
	 *
	 * @return  the package data
	 *
     * @throws  ManagerException
     *          Thrown if the package could not be created.
	 */
	public final byte[] packageObjectsWithKey( final ManagedObject[] objects, final ManagedMachinePolicy policy,
			final char[] secret )
		throws ManagerException
	{
		return ManagedObjectPackager.createPackage( objects, policy, secret );
	}

	/**
	 * Unpack objects from an agent.
	 *
	 * @param source  the source of the package
	 *
	 * @returns the imported package
	 *
     * @throws  ManagerException
     *          Thrown when an internal error occurs
	 */
	public final ImportResult unpackObjects( final InputStream source )
		throws ManagerException, ValidationException
	{
		return ManagedObjectPackager.importPackage( source, ManagedObjectPackager.getSecretChars(), null, false );
	}

	/**
	 * Import objects from an agent package.
	 *
	 * @param source  the source package
	 * @param secret  the secret to unpackage the objects
	 * @param agentName  the name of the Agent packaging the objects
	 * @param replace  if true, the objects with the same names will be replaced
	 *
     * @throws  ManagerException
     *          Thrown when an internal error occurs
	 *
     * @throws  ValidationException
     *          Thrown if a fatal validation error occurs
	 */
	public final void importPackage( final InputStream source, final char[] secret, final String agentName,
			final boolean replace ) throws ManagerException, ValidationException
	{
		ManagedObjectPackager.importPackage( source, secret, agentName, replace );
	}

	/**
	 * Fetch the system info parameters for an agent.
	 *
	 * @param policy  the managed machine policy for the agent
	 *
	 * @returns the system info parameters
	 *
	 * @throws  IOException
	 *          Thrown if an error occurred while executing information gathering.
	 * @throws  ManagerException
	 *          Thrown if an infrastructure or authentication error occurred.
	 */
	public synchronized SystemInfo fetchSystemInfo( final ManagedMachinePolicy policy )
		throws ManagerException, IOException, ValidationException
	{
		// Same path as PARTIAL_PATH but using GET. No body is written, so the empty array is
		// ignored, and the policy's export time is left alone.
		byte[] response = sendRequest( policy, "/partial", GET_METHOD, true, new byte[0] );
		try( ByteArrayInputStream inputStream = new ByteArrayInputStream( response ) )
		{
			// Only the first object of the response is used, and it must be a SystemInfo or the
			// cast fails. An empty result array throws ArrayIndexOutOfBoundsException.
			return (SystemInfo)ManagedObjectPackager.readObjects( inputStream, ManagedObjectPackager.getSecretChars() )[0];
		}
	}

	/**
	 * Push the configuration to an agent.
	 *
	 * @param policy  the managed machine policy
	 *
     * @throws  ManagerException
     *          Thrown if an infrastructure or authentication error occurred
	 */
	public final void pushConfiguration( final ManagedMachinePolicy policy ) throws ManagerException
	{
		// With getData false, the body is the configuration exported through
		// MachinePolicyExporter, so the null data is never read.
		sendRequest( policy, ROOT_PATH, POST_METHOD, false, null );
	}

	/**
	 * Send a request to an Agent.
	 *
	 * @param policy  the managed machine policy
	 * @param path  the request path
	 * @param method  the HTTP method
	 * @param getData  if true the given data is posted, otherwise the exported configuration
	 * @param data  the data to send
	 *
	 * @returns  the response from the request
	 *
	 * @throws  ManagerException
	 *          Thrown if an infrastructure or authentication error occurred.
	 */
	private final byte[] sendRequest( final ManagedMachinePolicy policy, final String path, final String method, final boolean getData, final byte[] data )
			throws ManagerException
	{
		// Also collects the body of error responses, so a failure message can include the agent's
		// reply.
		ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
		Object[] args = new Object[]
		{
			policy.getDisplayName(), policy.getHostName()
		};

		try
		{
			systemLog.info( "GD_TRANSACTION_STARTED", args );

			// openConnection wraps its own failures in ManagerException, so those bypass the
			// catch blocks below.
			final HttpsURLConnection connection = openConnection( policy, path );
			connection.setRequestMethod( method );

			try
			{
				// Only POST writes a body; for GET no output stream is opened.
				if( POST_METHOD.equals( method ) )
				{
					OutputStream os = connection.getOutputStream();
					if( getData )
					{
						writeAll( data, os );
					}
					else
					{
						new MachinePolicyExporter( policy ).exportTo( os, ConfigImporter.getSecretChars() );
					}
				}

				systemLog.info( "GD_DATA_SENT", args );

				// readResponse closes responseStream after copying into it. A
				// ByteArrayOutputStream stays readable after close, so toString and toByteArray
				// still work.
				int responseCode = readResponse( policy, responseStream, connection );
				// 401 and 403 get their own messages. Any other code that is not 200, including
				// other 2xx codes and 0 when no status was read, is reported together with the
				// agent's reply text.
				if( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED )
				{
					systemLog.error( "GD_NOT_AUTHENTICATED" );
					throw new ManagerException( ResourceBundleWrapper.LOGGING.getString( "GD_NOT_AUTHENTICATED" ) );
				}
				else if( responseCode == HttpURLConnection.HTTP_FORBIDDEN )
				{
					systemLog.error( "GD_NOT_AUTHORIZED" );
					throw new ManagerException( ResourceBundleWrapper.LOGGING.getString( "GD_NOT_AUTHORIZED" ) );
				}
				else if( responseCode != HttpURLConnection.HTTP_OK )
				{
					// The reply bytes are decoded with the platform default charset.
					String responseMsg = responseStream.toString();
					Object[] failureArgs = new Object[]
					{
						policy.getDisplayName(), policy.getHostName(), responseMsg
					};

					systemLog.severe( "GD_TARGET_FAILED", failureArgs );
					throw new ManagerException( ResourceBundleWrapper.LOGGING.getString( "GD_TARGET_FAILED", failureArgs ) );
				}
				else
				{
					systemLog.info( "GD_TRANSACTION_COMPLETE", args );

					// Only successful POSTs count as exports.
					if( POST_METHOD.equals( method ) )
					{
						markExported( policy );
					}
				}
			}
			finally
			{
				// Runs on success and on every exception, including the ManagerExceptions thrown
				// above.
				connection.disconnect();
			}
		}
		catch( SSLHandshakeException e )
		{
			// SSLHandshakeException is a subclass of IOException, so this handler has to come
			// before the IOException one.
			systemLog.severe( "GD_CONN_SSL", args, e );
			throw new ManagerException( ResourceBundleWrapper.LOGGING.getString( "GD_CONN_SSL", args ), e );
		}
		catch( IOException e )
		{
			systemLog.severe( "GD_IO_FAILED", args, e );
			throw new ManagerException( ResourceBundleWrapper.LOGGING.getString( "GD_IO_FAILED", args ), e );
		}
		catch( ConfigurationManagerException | ValidationException e )
		{
			systemLog.error( "GD_EXPORT_FAILED", e );
			throw new ManagerException( e.getMessage(), e );
		}

		return responseStream.toByteArray();
	}

	/**
	 * Mark the time that the agent was exported to.
	 *
	 * @param policy  the managed machine policy
	 */
	private void markExported( final ManagedMachinePolicy policy )
	{
		try
		{
			// The timestamp is taken after a successful reply and persisted through
			// modifyManagedMachinePolicy.
			policy.setTimeLastExported( System.currentTimeMillis() );

			modifyManagedMachinePolicy( policy );
		}
		catch( ManagerException mEx )
		{
			// A failure to save the timestamp only logs a warning; the request itself has already
			// succeeded.
			systemLog.warning( "GD_SAVE_WARNING", mEx );
		}
	}

	/**
	 * Read the response from the stream.
	 *
	 * @param policy  the managed machine policy
	 * @param responseStream  the response stream
	 * @param connection  the http connection
	 *
	 * @return  the http response code
	 *
 	 * @throws  ManagerException
 	 *          Thrown if an infrastructure or authentication error occurred.
	 */
	private int readResponse( final ManagedMachinePolicy policy, final ByteArrayOutputStream responseStream,
			final HttpsURLConnection connection ) throws ManagerException, IOException
	{
		int responseCode = 0;
		InputStream is;

		try
		{
			// The response code is read before getInputStream. For error statuses getInputStream
			// throws, but the code is already set and the body comes from the error stream. If
			// getResponseCode itself throws, the code stays 0.
			responseCode = connection.getResponseCode();
			is = connection.getInputStream();
		}
		catch( IOException e )
		{
			is = connection.getErrorStream();
			// No error body means there is nothing to report back, so the request fails here with
			// the exception's message.
			if( is == null )
			{
				Object[] args = new Object[]
				{
					policy.getDisplayName(), policy.getHostName(), e.getMessage()
				};

				systemLog.severe( "GD_TARGET_FAILED", args, e );
				throw new ManagerException( ResourceBundleWrapper.LOGGING.getString( "GD_TARGET_FAILED", args ) );

			}
		}

		// Both the response input and the caller's buffer are closed here.
		try( InputStream ris = is )
		{
			try( OutputStream bos = responseStream )
			{
				StreamUtils.copy( ris, bos );
			}
		}

		return responseCode;
	}

	/**
	 * Write all to an output stream.
	 *
	 * @param data  the data to write to output
	 * @param os  the output stream
	 */
	private void writeAll( final byte[] data, final OutputStream os ) throws IOException
	{
		try
		{
			os.write( data );
			// Flushes before closing; the finally block closes the stream even when the write
			// fails.
			os.flush();
		}
		finally
		{
			os.close();
		}
	}

	/**
	 * Open an HttpConnection to the configured machine policy parameters
	 *
 	 * @param policy  the Managed machine policy
 	 * @param path  the path to communicate with
 	 *
 	 * @throws  ManagerException
 	 *          Thrown if an infrastructure or authentication error occurred
	 */
	private final HttpsURLConnection openConnection( ManagedMachinePolicy policy, String path ) throws ManagerException
	{
		try
		{
			// The scheme is always https; host and port come from the policy.
			final HttpsURLConnection connection =
			        (HttpsURLConnection)new URL( "https", policy.getHostName(), policy.getGdmPort(), path ).openConnection();

			connection.setConnectTimeout( CONNECT_TIMEOUT_MILLIS );
			connection.setReadTimeout( READ_TIMEOUT_MILLIS );
			connection.setAllowUserInteraction( false );
			// Output is enabled even for GET; it is required before getOutputStream can send a
			// POST body.
			connection.setDoOutput( true );

			// Uses the SSL initiation policy referenced by the machine policy, the reference that
			// linkSslPolicy maintains.
			SslUtils.applySslSettings( connection,
			        SecurityPolicyManager.getInstance().getSslInitiationPolicy( policy.getSslInitiationPolicy() ) );

			// Basic authentication is added to every request. Agent replies of 401 and 403 map to
			// the messages in sendRequest.
			HttpUtil.addBasicAuthHeader( connection, policy.getGdmUser(), policy.getGdmPassword() );

			return connection;
		}
		catch( Exception e )
		{
			// Every failure while opening or configuring the connection becomes a ManagerException
			// that keeps the original cause.
			systemLog.error( "GD_IO_CONN_FAILED", e );
			throw new ManagerException( e.getMessage(), e );
		}
	}

	/**
	 * Check the system info of an agent against the system info of this system.
	 *
	 * @param policy  the managed machine policy
	 *
 	 * @throws  ManagerException
 	 *          Thrown if an internal error occurred while fetching the system info
 	 *
 	 * @throws  IOException
 	 *          Thrown if an I/O error occurred
 	 *
 	 * @throws  ValidationException
 	 *          Thrown if checking the systems resulted in errors
	 */
	public final void applySystemInfo( final ManagedMachinePolicy policy )
			throws ManagerException, IOException, ValidationException
	{
		// Compares the agent's system info with one built for this server.
		ManagedObjectPackager.checkSystems( fetchSystemInfo( policy ), new SystemInfo(), false );
	}

	/**
	 * Return the objects packaged up
	 *
	 * @param objects  the managed object array to package
	 * @param policyName  the policy name
	 * @param key  the secret key
	 *
	 * @return byte array of the packages objects
	 *
 	 * @throws  ManagerException
 	 *          Thrown if an internal error occurred while creating the package
	 */
	public final byte[] packageObjectsFor( final ManagedObject[] objects, final String policyName, final String key )
			throws ManagerException
	{
		ManagedMachinePolicy policy = null;
		// A null or empty name packages without a policy. The key must not be null, or toCharArray
		// throws NullPointerException.
		if( !StringUtils.isEmpty( policyName ) )
		{
			policy = getManagedMachinePolicy( policyName );
		}

		return packageObjectsWithKey( objects, policy, key.toCharArray() );
	}

	/**
	 * Commit objects to agent.
	 *
	 * @param member_names  the agents to push to
	 * @param managedObjects  the managed objects
	 * @param error_list  the error list
	 */
	public final static void pushObjectsToAgents( String[] member_names, ManagedObject[] managedObjects, List<String> error_list )
	{
		// Each agent is handled independently. A failure for one is added to error_list as a
		// formatted stack trace, and the loop continues with the next.
		for( String member : member_names )
		{
			try
			{
				GdmManager global_deployment_manager = GdmManager.getInstance();
				ManagedMachinePolicy policy = global_deployment_manager.getManagedMachinePolicy( member );
				byte[] packaged_list = global_deployment_manager.packageObjects( managedObjects, policy );
				global_deployment_manager.postPackage( packaged_list, policy );
			}
			catch( Exception e )
			{
				error_list.add( ExceptionUtils.formatStackTrace( e ) );
			}

		}
	}
}
