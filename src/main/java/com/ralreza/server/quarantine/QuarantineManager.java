/*
 * Singleton manager that, for a ProcessState, carries out the quarantine actions of each matched
 * IDP entry: database quarantine builds a QuarantineCommand that is either queued on the journal
 * or submitted to the database thread pool, and remote quarantine sends a SOAP envelope through
 * RequestProcessor. quarantine handles the identity providers as the request side and then the
 * secondary providers as the response side, wrapping any failure in QuarantineException. Remote
 * entries are grouped by policy and path, so each destination receives one envelope listing all of
 * its rules. The ManagerBase hooks do nothing, since the manager declares no directories and no
 * dependencies.
 */
package com.ralreza.server.quarantine;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpAction;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpRule;
import com.ralreza.server.idp.IdpEntry;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * The quarantine manager saves the messages of a process state to databases
 * or sends them to remote policies, as the triggered IDP actions require.
 *
 */
@ManagedOperation(enabled=false)
public final class QuarantineManager extends ManagerBase {

	/** No public constructor */
	private QuarantineManager() {
		super("PSC_QUARANTINE_MANAGER_NAME", 4);
	}

	/**
	 * @see com.ralreza.server.ManagerBase#getDirectoryNames()
	 */
	@Override
	protected String[] getDirectoryNames() {
		return new String[0];
	}

	/**
	 * @see com.ralreza.server.ManagerBase#onDirectoryLoading(java.lang.String)
	 */
	@Override
	protected final void onDirectoryLoading(String directoryName) {
		// do nothing
	}

	/**
	 * @see com.ralreza.server.ManagerBase#onObjectsLoaded(java.lang.String, com.ralreza.server.ManagedObject[])
	 */
	@Override
	protected final void onObjectsLoaded(String directoryName, ManagedObject[] objects) {
		// do nothing
	}

	/**
	 * @see com.ralreza.server.ManagerBase#onReset()
	 */
	@Override
	protected final synchronized void onReset() {
		// do nothing
	}

	@Override
	public final Set<ConfigurationParameter<?>> getDependencies() {
		// A new empty set is returned on each call: no configuration parameters need to be set
		// before this manager can be used.
		return new LinkedHashSet<ConfigurationParameter<?>>();
	}

	public static final String SOAP_ACTION_URI = "http://www.vendor.example/idp/IDP";

	/**
	 * Passed as the first log argument in sendQuarantineRequest to mark the request side, while
	 * RESPONSE_CODE marks the response side.
	 */
	private static final Integer REQUEST_CODE   = Integer.valueOf(0);
	private static final Integer RESPONSE_CODE  = Integer.valueOf(1);
	private static QuarantineManager instance;
	/**
	 * The journal acts as the processor of every command and also as the queue used in deferred
	 * mode.
	 */
	private final GeneratedKeyInserter journal = new GeneratedKeyInserter();
	/**
	 * Read in quarantineToDatabase, so a change only affects commands created after it.
	 */
	private boolean deferred = false;


	////////////////////////////////////////////////////////////////////////////
	////////////////////// Creation and Initialization //////////////////////////
	////////////////////////////////////////////////////////////////////////////


	/**
	* Returns an instance of the QuarantineManager.
	*
	* @return Returns an instance of the QuarantineManager.
	*/
	@ManagedOperation
	public static final synchronized QuarantineManager getInstance() {
		// Lazy creation under the class lock, so concurrent first calls all get the same instance.
		if (instance == null) {
			instance = new QuarantineManager();
		}
		return instance;
	}


	/**
	 * Sets whether or not the quarantine will be inserted deferred.
	 * @param b true for deferred, false for not
	 */
	public final void setDeferred(boolean b) {
		deferred = b;
	}

	/**
	 * Quarantines the message held by the process state as necessary
	 * @param state the process state holding the messages to quarantine
	 * @throws QuarantineException if an error occurs while quarantining
	 */
	public final void quarantine(ProcessState state) throws QuarantineException {
		try {
			// If the request side throws, the response side is not processed; exceptions of every
			// type are wrapped.
			quarantineActions(state, state.getIdentityProviders(), true); // true for isRequest
			quarantineActions(state, state.getSecondaryProviders(), false); // false for isRequest
		} catch (Exception e) {
			throw new QuarantineException(e);
		}
	}


	public void quarantineActions(
			final ProcessState state,
			final List<IdpEntry> providers,
			final boolean isRequest) throws DatabaseException, LowMemoryException, ConstraintException, AbortException, PolicyNotFoundException
	{
		// A null or empty list means there is nothing to quarantine.
		if (providers == null || providers.isEmpty()) return;

		// All remote destinations of the list are handled in a single pass
		boolean useRemotePolicy = false;
		final ListIterator iterator = providers.listIterator();
		while (iterator.hasNext()) {
			final IdpEntry entry = (IdpEntry)iterator.next();
			final IdpAction action = entry.getAction();
            // The database quarantine runs once per entry, so three entries that name the same
            // data source produce three commands.
            if (action.isUseQuarantineToDatabase()) {
                quarantineToDatabase(state, action.getQuarantineDatabasePolicy());
            }
            // Remote quarantine is only flagged here and runs after the loop, so that entries
            // sharing a destination can be combined.
            if (action.isUseQuarantineToRemotePolicy()) {
                useRemotePolicy = true;
            }
		}
		if (useRemotePolicy) {
			quarantineToRemotePolicy(state, providers, isRequest);
		}
	}


	public void quarantineToDatabase(
			final ProcessState state,
			final String dataSourceName) throws DatabaseException, LowMemoryException {

		final DatabasePolicy policy = getDatabasePolicy(dataSourceName);
		// A missing or disabled data source policy skips the quarantine and returns without an
		// error.
		if (policy == null || !policy.isEnabled()) {
			if (systemLog.isFineEnabled()) {
				systemLog.info("QUARANTINE_DATA_SOURCE_DISABLED", dataSourceName);
			}
			return;
		}

		final QuarantineCommand command = new QuarantineCommand();
		// The journal processes the command in both the deferred and the immediate mode.
		command.setProcessor(journal);
		command.setReferenceName(dataSourceName);
		// Both request and response bytes are stored, whichever provider list triggered this call.
		command.setRequestBytes(state.getBodyBytes());
		command.setResponseBytes(state.getResponseBytes());
		final Node node = state.getProjectNode();
		// A missing node or username is recorded as an empty string.
		command.setNodeName(node == null ? "" : node.getDisplayName());
		final String username = state.getUsername();
		command.setUsername(username == null ? "" : username);
		command.setClientHost(state.getClientHost());
		command.setStatusCode(state.getStatusCode());
		command.setIdentityProviders(state.getIdentityProviders());
		command.setSecondaryProviders(state.getSecondaryProviders());
		// In deferred mode the command is queued together with its state; otherwise it is
		// submitted at once to the DatabaseManager's thread pool.
		if (deferred) {
			journal.enqueue(command, state);
		} else {
			DatabaseManager.getInstance().getThreadPool().submit(command);
		}
	}

	private final void quarantineToRemotePolicy(
			final ProcessState state,
			final List<IdpEntry> providers,
			final boolean isRequest)
	throws ConstraintException, AbortException, PolicyNotFoundException, LowMemoryException {
		// The map keeps a list per key, and keys are compared through RemoteDestination.equals and
		// hashCode. For example, entries A on (p1, /x), B on (p1, /x) and C on (p2, /y) give two
		// keys, and the p1 request carries two Rule elements.
		final MultiValueMap map = new MultiValueMap();

		final Iterator iterator = providers.iterator();
		while (iterator.hasNext()) {
			final IdpEntry entry = (IdpEntry)iterator.next();
			final IdpAction action = entry.getAction();
			final String policy = action.getQuarantineRemotePolicy();
			final String path = action.getQuarantineRemotePolicyPath();
			// Entries without remote quarantine are skipped, although their policy and path were
			// already read.
			if (!action.isUseQuarantineToRemotePolicy()) {
				continue;
			}
			final RemoteDestination destination = new RemoteDestination(policy, path);
			map.put(destination, entry);
		}

		// Destinations are sent in the order of the map's keys, not in the order of the provider
		// list.
		for (Iterator destIterator = map.keySet().iterator(); destIterator.hasNext();) {
			final RemoteDestination destination = (RemoteDestination)destIterator.next();
			final ListIterator valueIterator = ((List)map.get(destination)).listIterator();
			final StringBuilder body = new StringBuilder();

			while (valueIterator.hasNext()) {
				final IdpEntry entry = (IdpEntry)valueIterator.next();
				final IdpRule rule = entry.getRule();
				final IdpCriterion criterion = IdpCriterion.getCriterion(rule.getCriterion());
				// The Period element stays empty when the criterion has no period.
				final String period = (criterion.hasPeriod() ? String.valueOf(rule.getPeriod()) : "");
				// Blocked entries use the fixed resource message; the others use the criterion's
				// error message for that entry.
				final String message = (entry.isBlocked() ? ResourceBundleWrapper.LOGGING.getString("IDP_SENSOR_MESSAGE_IDP_BLOCKED") : IdpCriterion.getErrorMessage(entry));

				// Each Rule element uses CRLF line endings and the same indentation as the
				// envelope it is inserted into.
				body.append("    <Rule>\r\n");
				body.append("      <Name>")
					.append(xmlEscape(rule.getDisplayName()))
					.append("</Name>\r\n");
				body.append("      <Criterion>")
					.append(xmlEscape(criterion.getDescription()))
					.append("</Criterion>\r\n");
				body.append("      <Period>")
					.append(xmlEscape(period))
					.append("</Period>\r\n");
				body.append("      <Message>")
					.append(xmlEscape(message))
					.append("</Message>\r\n");
				body.append("    </Rule>\r\n");
			}
			// One SOAP request per destination; an exception here propagates and the remaining
			// destinations are not sent.
			sendQuarantineRequest(state, destination, body, isRequest);
		}
	}

	/**
	 * Sends a quarantine request to a remote listener (via SOAP) as necessary
	 * @param state the process state holding the data to quarantine
	 * @param destination the remote listener destination
	 * @param xml the raw XML body of the request
	 * @param isRequest is this a destination for requests or responses
	 * @throws ConstraintException
	 * @throws AbortException
	 * @throws PolicyNotFoundException
	 * @throws LowMemoryException
	 */
	final void sendQuarantineRequest(
	        final ProcessState state,
		    final RemoteDestination destination,
		    final StringBuilder xml,
			final boolean isRequest)
  	throws ConstraintException, AbortException, PolicyNotFoundException, LowMemoryException {
	    final String openTag = isRequest ? "    <Request>\r\n" : "    <Response>\r\n";
	    final String closeTag = isRequest ? "</Request>\r\n" : "</Response>\r\n";

		final String username = (state.getUsername() == null ? "" : state.getUsername());
		final String clientHost = state.getClientHost();
		// When the state has no request, the ClientPort element carries the status code instead of
		// a port.
		final String clientPort = Integer.toString(state.getRequest() == null ? state.getStatusCode() : state.getClientPort());
		// The embedded payload is the body for the request side and the response bytes for the
		// response side.
		final byte[] bytes = (isRequest ? state.getBodyBytes() : state.getResponseBytes());
		final String systemName = SystemUtil.getSystemName();
		final String sentryName;
		// The Policy element names the listener policy when there is no request id, and the
		// project node otherwise.
		if(state.getRequestId() == null){
		    sentryName = state.getListenerPolicy().getReferenceName();
		} else {
		    sentryName = state.getProjectNode().getDisplayName();
		}

        StringBuilder data = new StringBuilder();
        data.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE).append("\r\n");
        data.append("<soap:Envelope xmlns:soap=")
                .append("\"").append(Namespace.SOAP.getUri()).append("\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
                .append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n");
        data.append("<soap:Body>\r\n");
        data.append("  <IDP xmlns=\"http://www.vendor.example/idp\">\r\n");
        data.append("    <Username>").append(xmlEscape(username))
                .append("</Username>\r\n");
        data.append("    <ClientIP>").append(xmlEscape(clientHost))
                .append("</ClientIP>\r\n");
        data.append("    <ClientPort>").append(xmlEscape(clientPort))
                .append("</ClientPort>\r\n");
        // The SystemName element is left out entirely when no system name is available.
        if (systemName != null) {
            data.append("    <SystemName>").append(xmlEscape(systemName))
                    .append("</SystemName>\r\n");
        }
        data.append("    <Policy>").append(xmlEscape(sentryName))
                .append("</Policy>\r\n");

        // The Rule elements built by quarantineToRemotePolicy go between Policy and the Request or
        // Response element.
        data.append(xml.toString()); // the dynamic content

        data.append(openTag);
        // The bytes become a String with the platform default charset and are escaped, so markup
        // in the payload stays text.
        data.append(xmlEscape(new String(bytes)));
        data.append("\r\n");
        data.append(closeTag);

        data.append("  </IDP>\r\n");
        data.append("</soap:Body>\r\n");
        data.append("</soap:Envelope>\r\n");

		// The log arguments are the side code, the policy name and the destination policy and
		// path.
		final Object[] args = new Object[] {
		    (isRequest ? REQUEST_CODE : RESPONSE_CODE),
		    sentryName,
			destination.getPolicy(),
			destination.getPath() };

		systemLog.fine("QUARANTINE_VIA_SOAP", args);

		final String soapAction = SOAP_ACTION_URI;
		final String contentType = "text/xml; charset=\"utf-8\"";
		// Encoded as UTF-8 to match the charset declared in the content type.
		final byte[] content = StringUtils.getUtf8Bytes(data.toString());

		MultiMap headers = state.getHeadersForRead();
		if (headers == null) {
		    headers = new MultiMap();
		}
		// Existing values are removed first, so each of the two headers appears exactly once.
		headers.remove("SOAPAction");
		headers.remove("Content-Type");
		headers.add("SOAPAction", soapAction);
		headers.add("Content-Type", contentType);

		// The settings target the destination's remote policy and path, with the envelope as the
		// data funnel and the headers as parameters.
		final ListenerSettings request = new ListenerSettings.Builder()
		        .setRemotePolicyName(destination.getPolicy())
		        .setName(destination.getPath())
				.setFunnel(new DataFunnel(content, null))
				.setParameters(headers)
				.build();

		RequestProcessor.getInstance().processRequest(request);
	}

	/**
	 * Value key for grouping entries; equals and hashCode cover both fields, so equal policy and
	 * path give one group.
	 */
	final static class RemoteDestination {
		private final String policy;
		private final String path;

		RemoteDestination(String policy, String path) {
			this.policy = policy;
			this.path = path;
		}

		public final String getPolicy() {
			return this.policy;
		}

		public final String getPath() {
			return this.path;
		}

		/**
		 * @see Object#equals(Object)
		 */
		@Override
		public final boolean equals(Object obj) {
			if (obj instanceof RemoteDestination) {
				RemoteDestination other = (RemoteDestination)obj;
				// Null-safe comparison, so two destinations with a null path are equal when their
				// policies match.
				return StringUtils.equalsNullSafe(other.policy, this.policy) &&
				    StringUtils.equalsNullSafe(other.path, this.path);
			}
			return false;
		}

		/**
		 * @see Object#hashCode()
		 */
		@Override
		public final int hashCode() {
			// Null fields hash as 0, which keeps hashCode consistent with the null-safe equals.
			return DeepObjects.hashAll(
				this.policy == null ? 0 : this.policy.hashCode(),
				this.path == null ? 0 : this.path.hashCode()
			);
		}

		/**
		 * @see Object#toString()
		 */
		@Override
		public final String toString() {
			return "Dest: " + this.policy + ", " + this.path;
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	////////////////////// Utilities ///////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Helper method to escape characters like '&lt;' to their encoded xml markup ('&amp;lt;')
	 * @param s the string to escape.
	 * @return Escaped string, or "null" if the given string is <code>null</code>
	 */
	private static final String xmlEscape(String s) {
	    if (s == null) {
	        return "null";
	    }
	    return XmlUtils.escapeMarkup(s);
	}

	/**
	 * Helper method for obtaining a database policy by name
	 * @param dataSourceName the name of the data source policy to return
	 * @return a DatabasePolicy for that data source, or null if none found
	 */
	public final DatabasePolicy getDatabasePolicy(String dataSourceName) {
		return DatabaseManager.getInstance().getDatabasePolicy(dataSourceName);
	}

}
