/*
 * Backs the Getting Started page of the web admin as a Struts action. On the cloud product outside
 * FIPS mode, the mapping's parameter selects a command. "newCloudPolicy" builds and adds an S3
 * remote policy along with the SSL, encryption, decryption and S3 group remote policies it needs,
 * then creates a first REST project. "updateCloudPolicy" tears these down in a fixed order. For
 * any other request, the form is filled and the request is forwarded to a page chosen after menu
 * restrictions are applied. All state lives in the singleton managers, and each failure reaches
 * the browser as a 400 response whose body is the exception message.
 */
package com.ralreza.web.actions;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.Product;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.server.listener.s3.BucketOperations;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.KeyGenerationUtil;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.server.security.access.RolePolicy;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.GettingStartedForm;
import com.ralreza.web.forms.GettingStartedForm.CloudPolicy;
import com.ralreza.web.forms.GettingStartedForm2.Credential;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Holds no instance state; every helper is static and works through the manager singletons.
 */
public final class GettingStartedAction extends Action
{
	/**
	 * Forward paths with this prefix are sent to the client as a redirect instead of being
	 * returned as a Struts forward.
	 */
	private static final String TAPESTRY_URL_PREFIX = "/webadmin";

	/**
	 * Fixed local address given to every S3 remote policy that createCloudPolicy builds.
	 */
	private static final String S3_LOCAL_ADDRESS = "s3.appliance.example";

	/**
	 * Used as both the project name and the volume display name in createFirstRestPolicy.
	 */
	private static final String REST_POLICY_NAME = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultRestPolicyName");
	/**
	 * Reference and display name given to an S3 group remote policy created by
	 * getFirstS3GroupRemotePolicy.
	 */
	private static final String GROUP_POLICY_NAME = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultGroupPolicyName");
	/**
	 * getOrCreateSslInitiationPolicy looks the SSL policy up by this name, so a policy made on one
	 * call is reused on later calls.
	 */
	private static final String SSL_INITIATION = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultSslPolicyName");

	/**
	 * The four names below are used only when no symmetric encryption policy exists and
	 * getOrCreateEncryptionPolicies creates its own pair.
	 */
	private static final String S3_DATA_ENCRYPTION = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultDataEncryptionPolicyName");
	private static final String S3_DATA_DECRYPTION = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultDataDecryptionPolicyName");
	private static final String S3_NAME_ENCRYPTION = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultNameEncryptionPolicyName");
	private static final String S3_NAME_DECRYPTION = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.defaultNameDecryptionPolicyName");

	/**
	 * Shown instead of a bucket by getBucket when no NFS volume uses the policy or that volume's
	 * remote path is empty.
	 */
	static final String S3_BUCKET_UNCONFIGURED = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.bucket.unconfigured");

	/**
	 * These messages become the 400 response body through handleError.
	 */
	private static final String ACCESS_KEY_REQUIRED = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.error.accessKeyRequired");
	private static final String SECRET_KEY_REQUIRED = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.error.secretKeyRequired");
	private static final String INVALID_FILE_FORMAT = ResourceBundleWrapper.WEBADMIN.getString("nfsGs.error.invalidFileFormat");

	/**
	 * Receives the create and delete failures before they are reported to the browser.
	 */
	private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();

	/*
	 * Handles the cloud policy commands of the Getting Started page; otherwise forwards to the page itself.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// The mapping must supply a GettingStartedForm, or this cast throws.
		final GettingStartedForm gsForm = (GettingStartedForm)form;

		String forwardName = "success";
		ActionForward forward = null;
		// Each action mapping fixes one command through its parameter, so the same class serves
		// several URLs.
		String cmd = mapping.getParameter();
		boolean cloud = false;

		// Cloud commands are honoured only for the CLOUD product outside FIPS mode; elsewhere the
		// request forwards to "success" without filling the NFS fields.
		if(LicenseManagerFactory.getLicenseManagerInstance().getProduct() == Product.CLOUD &&
				!FipsManager.getInstance().isFipsMode())
		{
			// For the two cloud commands no forward is returned, so Struts treats the response as
			// complete; only a failure writes a body.
			cloud = true;
			if("newCloudPolicy".equals(cmd))
			{
				createCloudPolicy(gsForm, res);
			}
			else if("updateCloudPolicy".equals(cmd))
			{
				updateCloudPolicy(gsForm, res);
			}
			else
			{
				// Any other command on the cloud product shows the "nfs" page, so the form is
				// filled with the policy list and defaults first.
				cloud = false;
				forwardName = "nfs";
			}

			if(!cloud)
			{
				populateNfs(gsForm);
			}
		}

		if(!cloud)
		{
			// restrictMenus may replace the target with the first menu the user's role can reach,
			// and the result is then normalized.
			final ActionForward targetForward = mapping.findForward(forwardName);
			final String path = WebUtils.normalizeUrlPath(restrictMenus(targetForward.getPath()), false);
			// After sendRedirect the forward stays null, which tells Struts the response has
			// already been sent.
			if(path.startsWith(TAPESTRY_URL_PREFIX))
			{
				// Handle Tapestry URL (does not support servlet-relative URL)
				res.sendRedirect(path);
			}
			else
			{
				// The following takes care of the servlet-relative URL for non-Tapestry
				forward = new ActionForward(targetForward.getName(), path, targetForward.getRedirect(), targetForward.getModule());
			}
		}

		// Null both when a cloud command was handled and when a redirect was sent.
		return forward;
	}

	/**
	 * Restrict the menu for which this user does not have access. If no access,
	 * the target forwarding is redirected to the first applicable menu.
	 *
	 * @param path
	 *            Target forwarding path
	 * @return Redirected forwarding path
	 */
	private static String restrictMenus(final String path)
	{
		// The current session must have a user and a domain policy; neither is checked for null
		// here.
		final AccessManager accessMgr = AccessManager.getInstance();
		final SessionContext sessionContext = accessMgr.getCurrentSession();
		final AccessUser user = sessionContext.getUser();
		final MenuManager menuMgr = MenuManager.getInstance();

		final Menu setup = menuMgr.getMenu(MenuId.GETTING_STARTED);

		final DomainPolicy domainPolicy = accessMgr.getDomainPolicy(sessionContext.getDomainName());
		String redirect = path; // redirected forwarding

		// Check for menu restriction flags
		if(user.isRestrictMenus() || domainPolicy.isRestrictMenus())
		{
			// Find the applicable role policy
			final String policyReferenceName = user.isRestrictMenus()?
					user.getRolePolicyReferenceName() :
					domainPolicy.getRolePolicyReferenceName();
			// The user's role wins when the user's own flag is set; otherwise the domain's role
			// applies. For example, an unflagged user in a flagged domain gets the domain's role.
			final RolePolicy role = accessMgr.getRolePolicy(policyReferenceName);

			// A redirect happens only when the role lacks the Getting Started menu; if no menu at
			// all is allowed, the original path is kept.
			final boolean hasSetupAccess = role.hasAccess(setup);
			if(!hasSetupAccess)
			{
				// Find the first menu with role access; otherwise the original path is kept
				for(Menu menu : menuMgr.getAllMenus())
				{
					if(role.hasAccess(menu))
					{
						// Redirect to the first applicable menu now
						redirect = menu.getUrlPath();
						// The chosen menu is recorded in the session so that it matches the page
						// being shown.
						sessionContext.setMenu(menu);
						break;
					}
				}
			}
		}
		return redirect;
	}

	/**
	 * Supplies the existing S3 policies and default values for a new one: the default display
	 * name, s3.amazonaws.com and port 443.
	 */
	private static void populateNfs(final GettingStartedForm gsForm)
	{
		// This instance is only read for its default display name and is never added.
		final S3RemotePolicy s3Policy = new S3RemotePolicy();

		gsForm.setCloudPolicies(getCloudPolicies());
		gsForm.setNewCloudPolicyName(s3Policy.getDisplayName());
		gsForm.setNewCloudServer("s3.amazonaws.com");
		gsForm.setNewCloudPort("443");
	}

	/*
	 * @return The S3 cloud policies, sorted by name
	 */
	private static List<CloudPolicy> getCloudPolicies()
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		// Each S3 policy becomes one row holding its display name and a server string.
		final S3RemotePolicy[] policies = comMgr.listPoliciesOfType(S3RemotePolicy.class);
		final List<CloudPolicy> cloudPolicies = new ArrayList<>();

		for(S3RemotePolicy policy : policies)
		{
			final String name = policy.getDisplayName();
			// Yields the unconfigured text when no NFS volume points at this policy or at its
			// group.
			final String bucket = getBucket(policy);
			// Assumes the factory wraps an S3 policy in a UiAbstractNetworkPolicy; any other
			// result makes this cast throw.
			final UiAbstractNetworkPolicy uiPolicy = (UiAbstractNetworkPolicy)UiManagedObjectFactory.createUiManagedObject(policy);
			// Combined as "<uri>/<bucket>". A volume created by createFirstRestPolicy has an empty
			// remote path, so its policy shows "<uri>/" followed by the unconfigured text.
			final String server = uiPolicy.getUri() + '/' + bucket;

			cloudPolicies.add(new CloudPolicy(name, server));
		}
		// Rows are ordered by their name property before being handed to the form.
		WebUtils.sortByProperty(cloudPolicies, CloudPolicy.class, "name", true);

		return cloudPolicies;
	}

	private static void createCloudPolicy(final GettingStartedForm gsForm, final HttpServletResponse res)
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();

		// Get or create the SSL initiation policy, as it is needed
		final SslInitiationPolicy sslInitiationPolicy = getOrCreateSslInitiationPolicy();

		// Create a new cloud policy
		final S3RemotePolicy s3Remote = new S3RemotePolicy();
		try
		{
			// An uploaded credential file, if any, replaces the keys entered in the form
			getCredentialsFromFile(gsForm);

			// Index 0 is used for data and index 1 for metadata; the decryption array runs
			// parallel to it and may hold nulls.
			final EncryptionPolicy[] encPolicies = getOrCreateEncryptionPolicies();
			final DecryptionPolicy[] decPolicies = getMatchingPolicies(encPolicies);

			final String referenceName = gsForm.getNewCloudPolicyName();
			s3Remote.setReferenceName(referenceName);
			s3Remote.setDisplayName(referenceName);

			// Throws when either key is empty, before any connection attempt or add.
			setCredentials(s3Remote, gsForm.getNewAccessKey(), gsForm.getNewSecretKey());

			s3Remote.setLocalAddress(S3_LOCAL_ADDRESS);
			s3Remote.setRemoteServerSSLEnabled(true);
			s3Remote.setSSLInitiationPolicy(sslInitiationPolicy.getReferenceName());
			s3Remote.setRemoteServerIp(gsForm.getNewCloudServer());
			s3Remote.setRemoteServerPort(gsForm.getNewCloudPort());

			// Initialize the rest of the policy
			s3Remote.setUseChunking(false);
			s3Remote.setDataEncryptionPolicy(encPolicies[0].getReferenceName());
			s3Remote.setMetadataEncryptionPolicy(encPolicies[1].getReferenceName());
			// A decryption policy is set only where getMatchingPolicies found an exact match;
			// otherwise that field keeps its default.
			if(decPolicies[0] != null)
			{
				s3Remote.setDataDecryptionPolicy(decPolicies[0].getReferenceName());
			}
			if(decPolicies[1] != null)
			{
				s3Remote.setMetadataDecryptionPolicy(decPolicies[1].getReferenceName());
			}
			s3Remote.setEnabled(true);

			// Test the connection by listing the buckets before the policy is added
			BucketOperations.listBuckets(s3Remote);

			// Add the policy and put it into the S3 group remote policy
			comMgr.addNetworkPolicy(s3Remote);
			// Creates the S3 group remote policy if none exists, then appends this policy's name
			// to it.
			addToGroupRemotePolicy(s3Remote);

			// Create a REST project if no NFS project exists yet
			createFirstRestPolicy();

		}
		catch(Exception e)
		{
			// Every failure is logged and turned into a 400 response carrying the exception
			// message.
			AUDIT_LOG.severe("GS_CREATE_S3_FAILED", e);
			handleError(e, res);
		}
	}

	/**
	 * The access key is checked first, so when both keys are empty the message concerns the access
	 * key.
	 */
	static void setCredentials(final S3RemotePolicy s3Remote, final String accessKey, final String secretKey)
			throws ValidationException
	{
		if(StringUtils.isEmpty(accessKey))
		{
			throw new ValidationException(ACCESS_KEY_REQUIRED);
		}

		if(StringUtils.isEmpty(secretKey))
		{
			throw new ValidationException(SECRET_KEY_REQUIRED);
		}

		s3Remote.setAwsAccessKeyId(accessKey);
		s3Remote.setAwsSecretKey(secretKey);
	}

	/**
	 * When a file was uploaded, its keys overwrite those typed into the form; with no file, the
	 * typed keys stay.
	 */
	private static void getCredentialsFromFile(final GettingStartedForm gsForm) throws IOException, ValidationException
	{
		final Credential credential = getCredentialsFromFile(gsForm.getCredentialFile());
		if(credential != null)
		{
			gsForm.setNewAccessKey(credential.getAccessKey());
			gsForm.setNewSecretKey(credential.getSecretKey());
		}
	}

	/**
	 * @param formFile CSV File to be parsed (must represent an actual file); otherwise null.
	 * @return A Credential object if a CSV file has been uploaded.
	 * @throws IOException
	 * @throws ValidationException
	 */
	static Credential getCredentialsFromFile(final FormFile formFile) throws IOException, ValidationException
	{
		// Stays null when no file was uploaded, which callers treat as "use the typed keys".
		Credential credential = null;

		if(formFile != null)
		{
			int head = 0;
			// The upload is decoded as UTF-8 before it is split.
			final String str = StringUtils.newStringUtf8(formFile.getFileData());
			// Commas and line breaks both separate tokens. "Name,Access Key Id,Secret Access
			// Key\r\nx,AK,SK" yields Name, Access Key Id, Secret Access Key, "", x, AK, SK: seven
			// tokens, since \r and \n each split.
			final String[] parts = str.split("[,\r\n]");
			final int length = parts.length;

			// Fewer than six tokens, or a header whose second and third columns are not the
			// expected labels, is rejected.
			if(length < 6)
			{
				head = 1;
			}
			else if(!"Access Key Id".equals(parts[1]))
			{
				head = 1;
			}
			else if(!"Secret Access Key".equals(parts[2]))
			{
				head = 1;
			}

			if(head>0)
			{
				throw new ValidationException(INVALID_FILE_FORMAT);
			}

			// The keys are the last two tokens of the file, so only the final row counts.
			// String.split drops trailing empty tokens, so a closing newline does not shift them.
			final String accessKey = parts[length - 2];
			final String secretKey = parts[length - 1];

			credential = new Credential(accessKey, secretKey, true);
		}
		return credential;
	}

	private static void updateCloudPolicy(final GettingStartedForm gsForm, final HttpServletResponse res)
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		// Throws PolicyNotFoundException or a similar error for an unknown name, which is reported
		// as a 400.
		final String referenceName = gsForm.getPolicyName();
		int action = 0;

		try
		{
			final S3RemotePolicy s3Remote = comMgr.requirePolicyOfType(referenceName,
					S3RemotePolicy.class);

			// For now just support delete cloud
			action = Integer.parseInt(gsForm.getAction());

			// 7: delete the cloud policy
			if(action == 7)
			{
				// Removing the name from the group first lets removeRestPolicy see an empty group
				// and drop its volumes. removeGroupRemotePolicy then deletes that empty group, and
				// the S3 policy itself goes last.
				removeFromGroupRemotePolicy(s3Remote);
				removeRestPolicy(s3Remote);
				removeGroupRemotePolicy();
				comMgr.removeNetworkPolicy(referenceName);
			}
		}
		catch(Exception e)
		{
			AUDIT_LOG.severe("GS_UPDATE_S3_FAILED", action, e);
			handleError(e, res);
		}
	}

	static NfsListenerPolicy getOrCreateNfsListenerPolicy()
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		// The first NFS listener policy in listing order is reused; a new one is made only when
		// none exists.
		NfsListenerPolicy listenerPolicy = getFirstNfsListenerPolicy();

		// Create an initial NFS listener policy if it does not already exist
		if(listenerPolicy == null)
		{
			listenerPolicy = new NfsListenerPolicy();
			// A created listener uses the device IP and starts enabled.
			listenerPolicy.setUseDeviceIp(true);
			listenerPolicy.setEnabled(true);
			try
			{
				// A failed add is ignored, and the unsaved policy is still returned for its
				// reference name, which is generated from the default prefix.
				final String name = ManagedObjectSupport.generateNameFrom(NfsListenerPolicy.class, listenerPolicy.getDefaultNamePrefix());
				listenerPolicy.setReferenceName(name);
				listenerPolicy.setDisplayName(name);
				comMgr.addNetworkPolicy(listenerPolicy);
			}
			catch(Exception ignore)
			{}
		}

		return listenerPolicy;
	}

	/**
	 * Returns null when no NFS listener policy exists.
	 */
	private static NfsListenerPolicy getFirstNfsListenerPolicy()
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		final NfsListenerPolicy[] listenerPolicies = comMgr.listPoliciesOfType(NfsListenerPolicy.class);
		NfsListenerPolicy listenerPolicy = null;

		if(listenerPolicies.length > 0)
		{
			listenerPolicy = listenerPolicies[0];
		}
		return listenerPolicy;
	}

	/**
	 * @return True if any NFS project exists; false otherwise.
	 * @throws Exception
	 */
	private static boolean nfsProjectExists() throws Exception
	{
		// True when any volume in any project has an NFS listener policy.
		final FSVirtualDirectoryNode dirNode = iterateDirectories(GettingStartedAction::isNfs);
		return dirNode != null;
	}

	/**
	 * Check if the volume uses an NFS listener policy.
	 * @param dirNode Volume to check
	 * @return True if it is NFS; false otherwise.
	 */
	static boolean isNfs(final FSVirtualDirectoryNode dirNode)
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		// A volume counts as NFS when its listener policy name resolves to an NfsListenerPolicy; a
		// PolicyNotFoundException yields false.
		final String listenerPolicyName = dirNode.getListenerPolicyName();
		NfsListenerPolicy listenerPolicy = null;
		try
		{
			listenerPolicy = comMgr.requirePolicyOfType(listenerPolicyName,
					NfsListenerPolicy.class);
		}
		catch(PolicyNotFoundException ignore)
		{}
		return listenerPolicy != null;
	}

	/**
	 * @return List of all symmetric-friendly encryption policies already in this system.
	 */
	private static EncryptionPolicy[] getSymmetricEncryptionPolicies()
	{
		// Keeps the manager's order, so "first two" in getOrCreateEncryptionPolicies depends on
		// it.
		final SecurityPolicyManager secMgr = SecurityPolicyManager.getInstance();
		final EncryptionPolicy[] encPolicies = secMgr.getEncryptionPolicies();
		final List<EncryptionPolicy> list = new ArrayList<>();

		for(EncryptionPolicy encPolicy : encPolicies)
		{
			if(isSymmetric(encPolicy))
			{
				list.add(encPolicy);
			}
		}

		return list.toArray(new EncryptionPolicy[0]);
	}

	private static DecryptionPolicy[] getMatchingPolicies(final EncryptionPolicy[] encPolicies)
	{
		final SecurityPolicyManager secMgr = SecurityPolicyManager.getInstance();
		final DecryptionPolicy[] decPolicies = secMgr.getDecryptionPolicies();
		// The result has one slot per encryption policy, in the same order, holding null where
		// nothing matched.
		final int encLength = encPolicies.length;
		final List<DecryptionPolicy> matchingList = new ArrayList<>(encLength);

		for(final EncryptionPolicy encPolicy : encPolicies)
		{
			DecryptionPolicy matchingPolicy = null;
			final String encAlgorithm = encPolicy.getAlgorithm();
			final String encKeyWrappingAlgorithm = encPolicy.getKeyWrappingAlgorithm();
			final String encSymmetricKey = encPolicy.getSymmetricKey();

			// The first exact match is used
			for(DecryptionPolicy decPolicy : decPolicies)
			{
				// Decryption policies that allow any algorithm or any key wrapping are never
				// matched. A match needs equal algorithm, key wrapping and symmetric key.
				if(!(decPolicy.isAllowAnyAlgorithm() || decPolicy.isAllowAnyKeyWrappingAlgorithm()))
				{
					if(encAlgorithm.equals(decPolicy.getAlgorithm()) &&
							encKeyWrappingAlgorithm.equals(decPolicy.getKeyWrappingAlgorithm()) &&
							encSymmetricKey.equals(decPolicy.getSymmetricKey()))
					{
						matchingPolicy = decPolicy;
						break;
					}
				}
			}
			matchingList.add(matchingPolicy);
		}

		// Sized to encLength, so null entries are kept in their positions.
		return matchingList.toArray(new DecryptionPolicy[encLength]);
	}

	private static EncryptionPolicy[] getOrCreateEncryptionPolicies() throws ValidationException, ManagerException
	{
		final SecurityPolicyManager secMgr = SecurityPolicyManager.getInstance();

		final EncryptionPolicy[] encPolicies = getSymmetricEncryptionPolicies();
		final int length = encPolicies.length;
		final EncryptionPolicy[] gsEncPolicies;

		// If there is no suitable policy, create a default for both data and metadata
		if(length == 0)
		{
			// Create separate data and metadata encryption policies now
			final EncryptionPolicy encData = new EncryptionPolicy();
			final EncryptionPolicy encName = new EncryptionPolicy();

			// The default algorithm of a new EncryptionPolicy drives key generation and is also
			// stored as the key wrapping algorithm.
			final String algorithm = encData.getAlgorithm();
			final String encDataKey = KeyGenerationUtil.generateKeyForAlgorithm(algorithm);
			final String encNameKey = KeyGenerationUtil.generateKeyForAlgorithm(algorithm);

			encData.setReferenceName(S3_DATA_ENCRYPTION);
			encData.setDisplayName(S3_DATA_ENCRYPTION);
			encData.setKeyWrappingAlgorithm(algorithm);
			encData.setSymmetricKey(encDataKey);
			secMgr.addEncryptionPolicy(encData);

			encName.setReferenceName(S3_NAME_ENCRYPTION);
			encName.setDisplayName(S3_NAME_ENCRYPTION);
			encName.setKeyWrappingAlgorithm(algorithm);
			encName.setSymmetricKey(encNameKey);
			secMgr.addEncryptionPolicy(encName);

			gsEncPolicies = new EncryptionPolicy[]{encData, encName};

			// Add matching decryption policies as well
			secMgr.addDecryptionPolicy(createMatching(encData, S3_DATA_DECRYPTION));
			secMgr.addDecryptionPolicy(createMatching(encName, S3_NAME_DECRYPTION));
		}
		else if(length == 1)
		{
			// Use this single one for both data and metadata
			gsEncPolicies = new EncryptionPolicy[]{encPolicies[0], encPolicies[0]};
		}
		else
		{
			// Otherwise, use the 1st two policies
			gsEncPolicies = new EncryptionPolicy[]{ encPolicies[0], encPolicies[1] };
		}

		return gsEncPolicies;
	}

	/**
	 * Copies the key wrapping algorithm and key and turns off both allow-any flags, so
	 * getMatchingPolicies, which skips policies with either flag on, can pick the result later.
	 */
	private static DecryptionPolicy createMatching(final EncryptionPolicy encData, final String decReferenceName)
			throws ValidationException
	{
		final DecryptionPolicy decrypt = new DecryptionPolicy();
		decrypt.setReferenceName(decReferenceName);
		decrypt.setDisplayName(decReferenceName);
		decrypt.setAllowAnyAlgorithm(false);
		decrypt.setAllowAnyKeyWrappingAlgorithm(false);
		decrypt.setKeyWrappingAlgorithm(encData.getKeyWrappingAlgorithm());
		decrypt.setSymmetricKey(encData.getSymmetricKey());
		return decrypt;
	}

	static SslInitiationPolicy getOrCreateSslInitiationPolicy()
	{
		final SecurityPolicyManager secMgr = SecurityPolicyManager.getInstance();
		SslInitiationPolicy sslPolicy = secMgr.getSslInitiationPolicy(SSL_INITIATION);
		// When no policy has the fixed name, one with default settings is created. Any failure
		// while naming or adding is ignored, and the unsaved object is still returned.
		if(sslPolicy == null)
		{
			sslPolicy = new SslInitiationPolicy();
			try
			{
				sslPolicy.setReferenceName(SSL_INITIATION);
				sslPolicy.setDisplayName(SSL_INITIATION);
				secMgr.addSslInitiationPolicy(sslPolicy);

			}
			catch(Exception e)
			{}
		}
		return sslPolicy;
	}

	static String getBucket(final S3RemotePolicy policy)
	{
		final String name = policy.getReferenceName();
		// Volumes may point at this policy directly or at the S3 group it belongs to, so both
		// names are searched.
		final Set<String> remotePolicies = new HashSet<>();
		final GroupRemotePolicy groupRemote = getFirstS3GroupRemotePolicy(false);
		FSVirtualDirectoryNode dirNode = null;

		remotePolicies.add(name);
		// Check if the policy is in a group remote storage
		if(groupRemote != null && groupRemote.getRemotePolicyNames().contains(name))
		{
			remotePolicies.add(groupRemote.getReferenceName());
		}

		try
		{
			// Only NFS volumes that use a remote policy in the set qualify; a lookup exception is
			// treated as no match.
			dirNode = iterateDirectories(directory
					-> (isNfs(directory) && directory.isUseRemotePolicy()
							&& remotePolicies.contains(directory.getRemotePolicy())));
		}
		catch(Exception ignore)
		{}

		String bucket;
		if(dirNode == null)
		{
			bucket = S3_BUCKET_UNCONFIGURED;
		}
		else
		{
			// An empty remote path, as set by createFirstRestPolicy, also shows the unconfigured
			// text.
			bucket = dirNode.getRemotePath();
			if(StringUtils.isEmpty(bucket))
			{
				bucket = S3_BUCKET_UNCONFIGURED;
			}
		}
		return bucket;
	}

	private static boolean isSymmetric(final EncryptionPolicy encPolicy)
	{
		// Any key wrapping other than RSA or RSA-OAEP counts as symmetric, including null.
		final String type = encPolicy.getKeyWrappingAlgorithm();
		return !("RSA".equals(type) || "RSA-OAEP".equals(type));
	}

	private static void addToGroupRemotePolicy(final S3RemotePolicy s3Remote)
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		final GroupRemotePolicy groupRemote = getFirstS3GroupRemotePolicy(true);
		// The name list is copied, extended and set back; a failed modify is ignored, so the
		// addition may not be saved.
		final List<String> s3RemotePolicies = new ArrayList<>(groupRemote.getRemotePolicyNames());

		s3RemotePolicies.add(s3Remote.getReferenceName());

		groupRemote.setRemotePolicyNames(s3RemotePolicies);
		try
		{
			comMgr.modifyNetworkPolicy(groupRemote);
		}
		catch(Exception ignore)
		{}
	}

	private static void removeFromGroupRemotePolicy(final S3RemotePolicy s3Remote)
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		// Does nothing when no S3 group remote policy exists.
		final GroupRemotePolicy groupRemote = getFirstS3GroupRemotePolicy(false);
		if(groupRemote != null)
		{
			final List<String> s3RemotePolicies = new ArrayList<>(groupRemote.getRemotePolicyNames());

			// List.remove removes only the first occurrence of the name.
			s3RemotePolicies.remove(s3Remote.getReferenceName());

			groupRemote.setRemotePolicyNames(s3RemotePolicies);
			try
			{
				comMgr.modifyNetworkPolicy(groupRemote);
			}
			catch(Exception ignore)
			{}
		}
	}

	/*
	 * Get the first S3 Group Remote Policy, optionally creating one when none exists.
	 */
	static GroupRemotePolicy getFirstS3GroupRemotePolicy(final boolean createIfUnavailable)
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		final GroupRemotePolicy[] groupRemotePolicies = comMgr.listPoliciesOfType(GroupRemotePolicy.class);
		GroupRemotePolicy s3GroupRemote = null;

		// The first group remote policy in listing order with the S3 protocol is used.
		for(GroupRemotePolicy groupRemotePolicy : groupRemotePolicies)
		{
			// Must be an S3 policy
			if(groupRemotePolicy.getProtocolType() == Protocol.S3)
			{
				s3GroupRemote = groupRemotePolicy;
				break;
			}
		}

		// No S3 group remote policy found?
		if(s3GroupRemote == null && createIfUnavailable)
		{
			// Create one now
			s3GroupRemote = new GroupRemotePolicy();
			s3GroupRemote.setProtocolType(Protocol.S3);
			s3GroupRemote.setEnabled(true);
			try
			{
				s3GroupRemote.setReferenceName(GROUP_POLICY_NAME);
				s3GroupRemote.setDisplayName(GROUP_POLICY_NAME);
				comMgr.addNetworkPolicy(s3GroupRemote);
			}
			catch(Exception ignore)
			{}
		}

		return s3GroupRemote;
	}

	private static void removeGroupRemotePolicy()
	{
		final CommunicationManager comMgr = CommunicationManager.getInstance();
		GroupRemotePolicy groupRemote = getFirstS3GroupRemotePolicy(false);

		// Group remote policy is no longer needed?
		if(groupRemote != null && groupRemote.getRemotePolicyNames().isEmpty())
		{
			// Remove it
			try
			{
				comMgr.removeNetworkPolicy(groupRemote.getReferenceName());
			}
			catch(Exception ignore)
			{}
		}
	}

	private static void createFirstRestPolicy() throws Exception
	{
		final NamespaceManager nsMgr = NamespaceManager.getInstance();
		final GroupRemotePolicy groupRemote = getFirstS3GroupRemotePolicy(false);

		// Must not have any NFS project yet
		if(!nfsProjectExists())
		{
			// And have an S3 group remote policy
			if(groupRemote != null)
			{
				// Get or create the listener policy
				final NfsListenerPolicy listenerPolicy = getOrCreateNfsListenerPolicy();

				FSVirtualDirectoryNode volumeNode = null;
				try
				{
					// Create new REST project and volume with the group remote policy
					final List<FSVirtualDirectoryNode> volumes = nsMgr.getVirtualDirectories(
							nsMgr.createProject(REST_POLICY_NAME, "", NodeType.REST_PROJECT_NODE).getId());
					// Works on a clone of the new project's first volume, so createProject must
					// leave the project with at least one volume.
					volumeNode = (FSVirtualDirectoryNode)NamespaceManager.cloneManagedNode((Node)volumes.get(0), false);
					volumeNode.setDisplayName(REST_POLICY_NAME);
					// The volume is tied to the NFS listener and the S3 group, with an empty
					// remote path and proxy mode enabled.
					volumeNode.setListenerPolicyName(listenerPolicy.getReferenceName());
					volumeNode.setRemotePolicyName(groupRemote.getReferenceName());
					volumeNode.setRemotePath("");
					volumeNode.setUseRemotePolicy(true);
					volumeNode.setProxyMode(true);
					volumeNode.setEnabled(true);
					nsMgr.persistNode(volumeNode);
				}
				catch(Exception e)
				{
					// A failure after the clone saves the volume disabled, and a failed save is
					// ignored. A failure during project creation changes nothing further, and the
					// error is not passed on.
					if(volumeNode != null)
					{
						volumeNode.setEnabled(false);
						try
						{
							nsMgr.persistNode(volumeNode);
						}
						catch(Exception ignore)
						{}
					}
				}
			}
		}
	}

	private static void removeRestPolicy(final S3RemotePolicy s3Remote)
	{
		final NamespaceManager nsMgr = NamespaceManager.getInstance();
		final List<FSProjectNode> projectNodes = nsMgr.getAllProjectNodes();
		final Set<String> remotePolicies = new HashSet<>();
		final GroupRemotePolicy groupRemote = getFirstS3GroupRemotePolicy(false);

		// Include S3 remote locator policy
		remotePolicies.add(s3Remote.getReferenceName());

		// Include the group remote policy once it holds no more remote policies
		if(groupRemote != null && groupRemote.getRemotePolicyNames().isEmpty())
		{
			remotePolicies.add(groupRemote.getReferenceName());
		}

		// Search all project nodes for any REST volume affected by this remote policy removal
		for(FSProjectNode projNode : projectNodes)
		{
			List<FSVirtualDirectoryNode> dirNodes;
			try
			{
				dirNodes = nsMgr.getVirtualDirectories(projNode.getId());
				int matched = 0;
				int unmatched = 0;

				for(FSVirtualDirectoryNode dirNode : dirNodes)
				{
					final String remotePolicyName = dirNode.getRemotePolicy();
					// Matching volumes are removed as they are found, and the rest are counted.
					if(dirNode.isUseRemotePolicy() && remotePolicies.contains(remotePolicyName))
					{
						nsMgr.removeNodeWithLogging(dirNode.getId(), dirNode.getType());
						matched++;
					}
					else
					{
						unmatched++;
					}
				}
				// Remove the project once all of its volumes were removed
				if(matched > 0 && unmatched == 0)
				{
					nsMgr.removeNodeWithLogging(projNode.getId(), projNode.getType());
				}
			}
			catch(Exception ignore)
			{}
		}
	}

	/**
	 * A test on one volume that may throw; iterateDirectories passes the exception to its caller.
	 */
	public interface DirectoryFilter
	{
		boolean directory(FSVirtualDirectoryNode dirNode) throws Exception;
	}

	/**
	 * Projects are scanned in order. Within a project every volume is tested and the last match is
	 * kept. The scan stops after the first project with a match; for example, if v1 and v2 in P1
	 * both match, the result is v2 and P2 is never read. Returns null when nothing matches.
	 */
	static FSVirtualDirectoryNode iterateDirectories(final DirectoryFilter filter) throws Exception
	{
		final NamespaceManager nsMgr = NamespaceManager.getInstance();
		final List<FSProjectNode> projectNodes = nsMgr.getAllProjectNodes();
		FSVirtualDirectoryNode dirNode = null;

		for(final FSProjectNode projectNode : projectNodes)
		{
			final List<FSVirtualDirectoryNode> dirNodes = nsMgr.getVirtualDirectories(projectNode.getId());
			for(FSVirtualDirectoryNode tmpNode : dirNodes)
			{
				if(filter.directory(tmpNode))
				{
					dirNode = tmpNode;
				}
			}

			// Break out early, if we found the one
			if(dirNode != null)
			{
				break;
			}
		}
		return dirNode;
	}

	static void handleError(final Exception e, final HttpServletResponse res)
	{
		// The status is set before the body is written, so it takes effect.
		res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		// A null or empty message leaves the body empty.
		writeResponse(res, e.getMessage());
	}

	static void writeResponse(final HttpServletResponse res, final String msg)
	{
		// The stream is closed after writing, and write or close errors are ignored.
		try(OutputStream os = res.getOutputStream())
		{
			if(!StringUtils.isEmpty(msg))
			{
				os.write(StringUtils.getUtf8Bytes(msg));
			}
		}
		catch(IOException ignore)
		{
		}
	}

}
