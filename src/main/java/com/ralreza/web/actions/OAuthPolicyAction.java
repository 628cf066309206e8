/*
 * Edits an OAuth policy and the OAuth project node that hosts it through a Struts web form,
 * choosing the operation from the action mapping parameter. Load paths copy node and policy values
 * into the form and fill its dropdowns. Save paths validate form fields, collect failures in the
 * request's ActionErrors, and write to the namespace and web service managers only when the
 * relevant checks pass. The helpers keep no state of their own: the form, errors and messages are
 * passed along, and an error recorded by an earlier step makes later guarded writes skip. Port
 * actions enable, disable, delete or create virtual directory nodes under the project node.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.OAuthProjectNode;
import com.ralreza.server.process.task.OAuthServer;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.webservice.WebServiceManager;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.access.ArchiveAccess;
import com.ralreza.server.security.oauth.OAuthTokenUtils;
import com.ralreza.server.security.oauth.ClientAuthenticationMode;
import com.ralreza.server.security.oauth.TokenDao;
import com.ralreza.server.security.oauth.OAuthPolicy;
import com.ralreza.server.security.oauth.OAuthPolicy.ClientInfo;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.OAuthPolicyForm;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiOAuthProjectNode;
import com.ralreza.web.uiobjects.UiVerificationPolicy;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts action for OAuth configuration.
 */
public final class OAuthPolicyAction extends Action {
    /**
     * Cookie that WebUtils.setExpandedView reads and writes to remember this page's expanded view
     * across requests.
     */
    private static final String COOKIE_NAME = "oauthExpandedView";
    /**
     * Cookie holding the last explicit showAdvanced choice, "true" or "false", which
     * setAdvanceView reads when the request carries no such parameter.
     */
    private static final String ADVANCED_COOKIE_NAME = "oauthAdvancedView";

    /**
     * Smallest RSA key size, in bits, that populateOAuthKey accepts for token signing; a 1024-bit
     * key pair is rejected with an error on the keyPair field.
     */
    private static final int MIN_RSA_KEY_SIZE = 2048;

    /**
     * Dispatches on the action mapping parameter.
     *
     * @param mapping  ActionMapping used to select this instance.
     * @param form     ActionForm representing this request's parameters.
     * @param request  HttpServletRequest representing the request.
     * @param response HttpServletResponse representing the response.
     */
    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
        throws Exception {
        // The mapping must be configured with OAuthPolicyForm; any other form type fails here with
        // a ClassCastException.
        OAuthPolicyForm oauthForm = (OAuthPolicyForm)form;
        // Errors and messages are taken from the request rather than created fresh, so entries
        // added earlier in the same request are kept and the forward decision at the end sees all
        // of them.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);

        // The mapping parameter names the operation; an unknown or null parameter reaches the
        // final branch and is handled as a plain view.
        String action = mapping.getParameter();

        if ("new".equals(action)) {
            /*
             * Initialize the form for a new policy unless the
             * current edits are to be kept.
             */
            if (!oauthForm.isKeepEdits()) {
                // Marking the form new makes populateForm build defaults from a fresh policy
                // instead of reading an existing project node.
                oauthForm.setNew(true);
                populateForm(oauthForm);
            }

            /*
             * Fill the dropdown lists.
             */
            populateLists(request, response, oauthForm);

        } else if ("save".equals(action)) {
            save(oauthForm, errors, messages);

        } else if ("saveOauth".equals(action)) {
            // Updates the existing policy, which savePolicy finds through the policy name stored
            // on the project node.
            savePolicy(request, false, oauthForm, errors, messages);

        } else if ("create".equals(action)) {
            // If validation fails, savePolicy returns before clearing this flag, so the page is
            // redisplayed as a new policy; it becomes false only after the save path runs.
            oauthForm.setNew(true);
            savePolicy(request, true, oauthForm, errors, messages);

        } else if ("newPort".equals(action)) {
            // createPort returns null when creation fails, so portNode is dereferenced only after
            // checking that no error was recorded.
            Node portNode = createPort(oauthForm, errors);
            if (errors.isEmpty()) {
                // The new port's node id reaches the forwarded page through the request; this
                // branch returns directly and skips the trailing populateLists call.
                request.setAttribute("portNodeID", portNode.getId());
                return WebUtils.findForward(request, mapping, errors);
            }

        } else if ("enablePorts".equals(action)) {
            // Ports that cannot be enabled are still persisted, but disabled and with one error
            // each; populateForm then reloads the port table so the page shows the stored states.
            enablePorts(true, oauthForm, errors);
            populateForm(oauthForm);

        } else if ("disablePorts".equals(action)) {
            enablePorts(false, oauthForm, errors);
            populateForm(oauthForm);

        } else if ("deletePorts".equals(action)) {
            // Deletion of the selected port nodes is delegated to the shared list helper, which is
            // passed the virtual directory node type.
            XmlPolicyListAction.delete(oauthForm, errors, NodeType.FS_VIRTUAL_DIRECTORY_NODE);
            populateForm(oauthForm);

        } else {
            /*
             * The default action is "view."  The form is only
             * initialized when the keepEdits attribute is not set.
             */
            if (!oauthForm.isKeepEdits()) {
                // With keepEdits set, the user's unsaved values stay in the form and only the
                // lists and advanced flag are refreshed.
                oauthForm.setNew(false);
                populateForm(oauthForm);
            }
            populateLists(request, response, oauthForm);
            // Only the view branch resolves the advanced-mode flag from the request parameter or
            // cookie.
            setAdvanceView(oauthForm, request, response);
        }
        // When any step reported errors, dropdowns and expanded-row state are rebuilt so the input
        // page can be shown again with complete lists; branches that already called populateLists
        // fill them a second time.
        if (!errors.isEmpty()) {
            populateLists(request, response, oauthForm);
        }
        // WebUtils picks the forward from the mapping and from whether errors were recorded.
        return WebUtils.findForward(request, mapping, errors);
    }

    /*
     * Creates or updates the OAuthPolicy of this service policy from the form.
     */
    private static void savePolicy(HttpServletRequest req,
                                   boolean isCreate,
                                   OAuthPolicyForm oauthForm,
                                   ActionErrors errors,
                                   ActionMessages messages) {

        WebServiceManager webServiceManager = WebServiceManager.getInstance();
        NamespaceManager namespaceManager = NamespaceManager.getInstance();

        // Null when creating a policy from scratch; then no project node is loaded and
        // createOAuthPolicy runs without one.
        Integer oauthPolicyId = oauthForm.getOauthPolicyId();

        OAuthProjectNode oauthProjectNode = null;
        if (oauthPolicyId != null) {
            // This node is written back only by the persistNode call below, and only on the update
            // path when the policy has a distinct display name.
            oauthProjectNode = (OAuthProjectNode)NamespaceManager.getNodeCopy(oauthPolicyId, false);
        }
        // createOAuthPolicy records problems in errors rather than throwing; a null result always
        // comes with a doesNotExist error, so past the next check oauthPolicy is non-null.
        OAuthPolicy oauthPolicy = createOAuthPolicy(isCreate, oauthForm, errors, oauthProjectNode);

        // Nothing is written if any field failed validation; the form is redisplayed with the
        // user's input.
        if (!errors.isEmpty()) return;

        try {
            if (isCreate) {
                webServiceManager.addOAuthPolicy(oauthPolicy);

            } else {
                /*
                 * If the policy's display name is distinct, point the
                 * project node at the policy's display name.
                 */
                if (ManagedObjectUtil.hasDistinctDisplayName(oauthPolicy)) {
                    if (oauthProjectNode != null) {
                        oauthProjectNode.setWebServicePolicy(oauthPolicy.getDisplayName());

                        try {
                            // A failure persisting the node is recorded as an error, while the
                            // policy modification below still runs.
                            namespaceManager.persistNode(oauthProjectNode);
                        } catch (Exception ex) {
                            WebUtils.addError(errors, ex);
                        }
                    }
                }

                webServiceManager.modifyOAuthPolicy(oauthPolicy);
            }
            // Reached only when the add or modify call did not throw ManagerException.
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("oauthPolicy.saveSucceeded"));
        } catch (ManagerException ex) {
            WebUtils.addError(errors, ex);
        }
        /*
         * Return this policy to the edit form.
         */
        Integer policyID = namespaceManager.findNodeIdByPolicy(ManagedObjectDescriptor.create(oauthPolicy));
        // The id is looked up from the saved policy's descriptor, so after a create the form and
        // request point at the node now holding the policy; this also runs when the manager call
        // failed.
        req.setAttribute("oauthPolicyId", policyID);
        oauthForm.setOauthPolicyId(policyID);
        // Clearing the new flag makes later view requests load this policy from storage instead of
        // building defaults.
        oauthForm.setNew(false);
    }

    /**
     * Enables or disables all selected ports on this policy.
     *
     * @param enable Set to true to enable ports, false to disable them.
     */
    private static void enablePorts(boolean enable,
                                    OAuthPolicyForm oauthForm,
                                    ActionErrors errors) {
        // Each selected entry is a node id in string form; a non-numeric entry makes new Integer
        // throw NumberFormatException, which is not caught here.
        String[] selected = oauthForm.getSelected();
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        FSVirtualDirectoryNode virtualDirectoryNode;

        for (String sel : selected) {
            virtualDirectoryNode = (FSVirtualDirectoryNode)NamespaceManager.getNodeCopy(new Integer(sel), false);
            // Only enabling can be refused. A refused port is forced to disabled, so trying to
            // enable a port that has no listener policy leaves it off and reports its display
            // name.
            if (isPortInvalid(enable, virtualDirectoryNode)) {
                virtualDirectoryNode.setEnabled(false);
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("oauthPolicy.error.enablePort",
                                                                             virtualDirectoryNode.getDisplayName()));
            } else {
                virtualDirectoryNode.setEnabled(enable);
            }
            try {
                // Each port is persisted on its own, so one failure is recorded and the remaining
                // selected ports are still processed.
                namespaceManager.persistNode(virtualDirectoryNode);
            } catch (Exception ex) {
                WebUtils.addError(errors, ex);
            }
        }
    }

    /**
     * Reports whether enabling would leave a port without a policy it needs. A missing listener
     * policy name always blocks; when the port uses a remote policy, a missing remote policy name
     * blocks too. Disabling is never refused: with enable false the result is false.
     */
    static boolean isPortInvalid(boolean enable, FSVirtualDirectoryNode virtualDirectoryNode) {
        if (enable) {
            if (StringUtils.isEmpty(virtualDirectoryNode.getListenerPolicyName())) {
                return true;
            }
            if (virtualDirectoryNode.isUseRemotePolicy()) {
                return StringUtils.isEmpty(virtualDirectoryNode.getRemotePolicyName());
            }
        }
        return false;
    }

    /*
     * Saves the OAuth form specific fields but not the fields related to clients,
     * tokens and keys.
     */
    private static void save(OAuthPolicyForm oauthForm,
                             ActionErrors errors,
                             ActionMessages messages) {
        try {

            NamespaceManager namespaceManager = NamespaceManager.getInstance();

            // Looked up by the form's policy id; a null node skips every node update below, but
            // label parsing and the name-in-use check still run.
            OAuthProjectNode oauthProjectNode = (OAuthProjectNode)NamespaceManager.getNodeCopy((oauthForm.getOauthPolicyId()), false);
            String displayName = StringUtils.trimToNull(oauthForm.getDisplayName());
            boolean flag = false;

            // Rename detection runs only if no errors were recorded earlier in this request;
            // otherwise flag stays false and no rename is attempted.
            if (errors.isEmpty()) {
                flag = (oauthProjectNode != null && !(oauthProjectNode.getDisplayName().equals(displayName)));
                if (flag) {
                    try {
                        // Name rules are checked only for a changed name, so keeping the current
                        // name never triggers this validation.
                        ManagedObjectUtil.validateDefaultName(displayName);
                    } catch (ValidationException ex) {
                        WebUtils.addError(errors, "displayName", ex);
                    }
                }
            }

            // Session settings are checked only when session cookies are turned on and the node
            // exists.
            if (oauthForm.isSessionCookies() && oauthProjectNode != null) {
                if (StringUtils.isEmpty(oauthForm.getSessionCookieName())) {
                    errors.add("sessionCookieName", new ActionMessage("common.error.required"));

                }
                // field tracks which value is being parsed so a failure is reported on the right
                // input: with a timeout of "30" and an idle timeout of "abc", the error lands on
                // sessionIdleTimeout.
                String field = "sessionTimeout";
                try {
                    int timeout = Integer.parseInt(oauthForm.getSessionTimeout());
                    // Parsed values are set on the node before the comparison; errors recorded
                    // below still stop the node from being persisted.
                    oauthProjectNode.setSessionTimeout(timeout);

                    field = "sessionIdleTimeout";
                    int idle = Integer.parseInt(oauthForm.getSessionIdleTimeout());
                    oauthProjectNode.setSessionIdleTimeout(idle);

                    // The idle timeout may not exceed the overall timeout: 30 and 60 gives an
                    // error on sessionIdleTimeout, while 60 and 30, or equal values, pass.
                    if (timeout < idle) {
                        errors.add(field, new ActionMessage("oauthPolicy.error.invalidTimeout"));
                    }
                } catch (NumberFormatException ex) {
                    // NumberFormatException extends IllegalArgumentException, so it has to be
                    // caught first; the later handler receives what the setters throw and shows
                    // their message as is.
                    errors.add(field, new ActionMessage("common.error.positiveInt"));
                } catch (IllegalArgumentException ex) {
                    errors.add(field, new ActionMessage("common.msg", ex.getMessage()));
                }
                // Persistent sessions need a named, existing database policy. An existing policy
                // that is disabled, or lacks archive access, only adds a warning message and does
                // not block the save.
                if (oauthForm.isPersistentSessions()) {
                    if (StringUtils.isEmpty(oauthForm.getDatabasePolicy())) {
                        errors.add("databasePolicy", new ActionMessage("common.error.required"));
                    } else {
                        DatabasePolicy databasePolicy = DatabaseManager.getInstance().getDatabasePolicy(oauthForm.getDatabasePolicy());
                        if (databasePolicy == null) {
                            errors.add("databasePolicy", new ActionMessage("common.error.required"));
                        } else if (!databasePolicy.isEnabled() || !ArchiveAccess.isEnabledFor(databasePolicy)) {
                            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("oauthPolicy.error.archivingDisabled"));
                        }
                    }
                }
            }
            // Labels are parsed even without a node but applied only when it exists; an invalid
            // label list is reported on the labels field.
            List labels = WebUtils.getLabelList(oauthForm.getLabels());
            try {
                if (oauthProjectNode != null) {
                    oauthProjectNode.setLabels(labels);
                }
            } catch (ValidationException ve) {
                WebUtils.addError(errors, "labels", ve);
            }
            WebServiceManager webServiceManager = WebServiceManager.getInstance();
            // Only a rename is checked for uniqueness: the new name is rejected if a policy is
            // already found under it.
            if (flag && webServiceManager.getOAuthPolicy(displayName) != null) {
                errors.add("displayName", new ActionMessage("common.error.nameAlreadyInUse"));
            }

            if (errors.isEmpty() && oauthProjectNode != null) {
                // Captured before setWebServicePolicy changes it, because the old name is needed
                // afterwards to find and rename the policy.
                String oldPolicyName = oauthProjectNode.getWebServicePolicy();
                /*
                 * Rename the node; if the name changed, its OAuthPolicy
                 * is renamed below as well.
                 */
                oauthProjectNode.setDisplayName(displayName);
                if (flag) {
                    // On a rename the node's policy reference follows the new display name;
                    // without a rename the reference is left unchanged.
                    oauthProjectNode.setWebServicePolicy(displayName);
                }
                oauthProjectNode.setDescription(oauthForm.getDescription());
                oauthProjectNode.setSessionCookies(oauthForm.isSessionCookies());
                oauthProjectNode.setSessionCookieName(oauthForm.getSessionCookieName());
                oauthProjectNode.setCookiePath(oauthForm.getCookiePath());
                oauthProjectNode.setCookieDomain(oauthForm.getCookieDomain());
                oauthProjectNode.setPersistentSessions(oauthForm.isPersistentSessions());
                oauthProjectNode.setDatabasePolicy(oauthForm.getDatabasePolicy());
                oauthProjectNode.setDefaultCharacterEncoding(oauthForm.getDefaultEncoding());

                String gaPolicyName = oauthForm.getGoogleAnalyticPolicy();
                oauthProjectNode.setGAPolicyReferenceName(gaPolicyName);
                // Analytics is enabled exactly when a policy name was chosen, so an empty
                // selection both clears the reference and turns it off.
                oauthProjectNode.setGAEnabled(!StringUtils.isEmpty(gaPolicyName));

                namespaceManager.persistNode(oauthProjectNode);

                messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("oauthPolicy.saveSucceeded"));
                namespaceManager.saveNode(oauthProjectNode, false);
                // The policy is renamed after the node is saved, found by its old name; if no
                // policy exists under that name, nothing is renamed.
                if (flag) {
                    OAuthPolicy oldOAuthPolicy = webServiceManager.getOAuthPolicy(oldPolicyName);
                    if (oldOAuthPolicy != null) {
                        oldOAuthPolicy.setDisplayName(displayName);
                        webServiceManager.modifyOAuthPolicy(oldOAuthPolicy);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure not handled above, including from the manager calls, becomes an error
            // rather than propagating to execute.
            WebUtils.addError(errors, ex);
        }
    }

    /*
     * Creates a default virtual directory (port) under the project node
     * of this OAuth policy.
     */
    private static Node createPort(OAuthPolicyForm oauthForm,
                                   ActionErrors errors) {

        Integer oauthPolicyId = oauthForm.getOauthPolicyId();

        // The form's policy id names the project node under which the port is created; the cast
        // requires it to be a filesystem project node.
        FSProjectNode projectNode = (FSProjectNode)NamespaceManager.getInstance().getNodeById(oauthPolicyId, true);

        FSVirtualDirectoryNode vdNode = null;
        try {
            // On failure the error is recorded and null is returned, which execute guards against
            // by checking errors before using the node.
            vdNode = WebServiceManager.createDefaultVirtualDirectory(projectNode);
        } catch (Exception ex) {
            WebUtils.addError(errors, ex);
        }
        return vdNode;
    }

    /*
     * Creates a new OAuthPolicy or looks up the existing one, then populates
     * it from the form.
     */
    private static OAuthPolicy createOAuthPolicy(boolean isNew,
                                            OAuthPolicyForm oauthForm,
                                            ActionErrors errors,
                                            OAuthProjectNode projectNode) {

        // Existing policies are found through the name stored on the project node; with no node
        // the name is the empty string, which is also what a doesNotExist error shows.
        String oauthPolicyName = (projectNode == null) ? "" : projectNode.getWebServicePolicy();

        OAuthPolicy oauthPolicy = null;
        if (isNew) {
            // A new policy object is returned and populated even when its display name is missing,
            // so every field error shows at once; savePolicy then stops before adding it.
            oauthPolicy = new OAuthPolicy();

            try {
                String oauthPolicyDisplayName = oauthForm.getDisplayName();
                String labels = oauthForm.getLabels();
                if (StringUtils.isEmpty(oauthPolicyDisplayName)) {
                    errors.add("displayName", new ActionMessage("common.error.required"));

                } else {
                    oauthPolicy.setReferenceName(oauthPolicyDisplayName);
                }
                try {
                    // Label problems are reported on the labels field by the inner handler, while
                    // the outer handler reports validation failures from setReferenceName on
                    // displayName.
                    oauthPolicy.setLabels(WebUtils.getLabelList(labels));
                } catch (ValidationException ex) {
                    WebUtils.addError(errors, "labels", ex);
                }

            } catch (ValidationException ex) {
                WebUtils.addError(errors, "displayName", ex);
            }
        } else {
            WebServiceManager webServiceManager = WebServiceManager.getInstance();
            // On the update path, edits go onto the object returned by the manager and are stored
            // later by modifyOAuthPolicy.
            oauthPolicy = webServiceManager.getOAuthPolicy(oauthPolicyName);
        }

        // A null policy occurs only on the update path, when nothing is found under the node's
        // stored policy name.
        if (oauthPolicy == null) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.doesNotExist", oauthPolicyName));

        } else {
            populateOAuthPolicy(oauthPolicy, oauthForm, errors);
        }

        return oauthPolicy;
    }

    /*
     * Populates various fields on the given OAuthPolicy depending on supplied
     * information fields in the OAuthPolicyForm.
     */
    @SuppressWarnings("ConstantConditions")
    private static void populateOAuthPolicy(OAuthPolicy oauthPolicy,
                                            OAuthPolicyForm oauthForm,
                                            ActionErrors errors) {

        String displayName = oauthForm.getDisplayName();
        // The mode string must exactly match a ClientAuthenticationMode constant name; otherwise
        // valueOf throws IllegalArgumentException, which propagates out of execute.
        ClientAuthenticationMode clientAuthenticationMode= ClientAuthenticationMode.valueOf(oauthForm.getClientAuthenticationMode());
        boolean confidential = oauthForm.isConfidential();
        String clientAcl = oauthForm.getClientAcl();
        Set<String> grants = new HashSet<>();
        boolean refreshTokenGrant = oauthForm.isRefreshTokenGrant();
        boolean jwtBearerGrant = oauthForm.isJwtBearerGrant();
        boolean saml2BearerGrant = oauthForm.isSaml2BearerGrant();


        String scope = oauthForm.getScope();
        // Stays empty when the scope field is blank, so later checks such as the openid test in
        // populateOAuthKey see no scopes.
        List<String> scopes = Collections.emptyList();
        int accessTokenLifetime = oauthForm.getAccessTokenLifetimeSecs();
        int refreshTokenLifetime;
        String tokenPolicy;

        String issuer;
        String verificationPolicy;
        String requestIssuer = oauthForm.getRequestIssuer();



        // An empty display name leaves the policy's name as it was; for a new policy
        // createOAuthPolicy has already reported it as required.
        if (!StringUtils.isEmpty(displayName)) {
            try {
                oauthPolicy.setDisplayName(displayName);
            } catch (ValidationException ex) {
                WebUtils.addError(errors, "displayName", ex);
            }
        }

        oauthPolicy.setDescription(oauthForm.getDescription());
        oauthPolicy.setClientAuthenticationMode(clientAuthenticationMode);

        // Fills the grants set in place and may record an error when no grant is selected.
        addGrants(oauthForm, errors, grants, refreshTokenGrant, jwtBearerGrant, saml2BearerGrant);  // sets grants

        if (StringUtils.isBlank(scope)) {
            errors.add("scope", new ActionMessage("common.error.required"));
        } else {
            // Scopes are separated by single spaces: "default openid" yields the two scopes
            // default and openid.
            scopes = Arrays.asList(scope.split(" "));
        }

        /*
         * Which client settings are validated and stored depends on the
         * client authentication mode.
         */
        switch (clientAuthenticationMode) {

            // In ACL and DATABASE mode values are stored only when no error has been recorded so
            // far, including errors from unrelated earlier fields.
            case ACL:
                // ACL mode requires the name of the attribute that carries the redirect URI, in
                // place of fixed client redirect URIs.
                if (StringUtils.isBlank(oauthForm.getRedirectUriAttribute())) {
                    errors.add("redirectUriAttribute", new ActionMessage("common.error.required"));
                }

                if (errors.isEmpty()) {
                    oauthPolicy.setClientAclPolicy(clientAcl);
                    oauthPolicy.setConfidential(confidential);
                    oauthPolicy.setGrants(grants);
                    oauthPolicy.setScopes(scopes);
                }

                break;

            // SPECIFIED mode stores exactly one client, carrying this form's grants and scopes,
            // instead of policy-wide grant and scope settings.
            case SPECIFIED:
                /*
                 * Single client.  Must make sure the client ID, secret,
                 * and redirect URI fields are populated.
                 */
                saveClients(oauthPolicy, oauthForm, grants, scopes, errors);
                break;

            // DATABASE mode sets the same policy-wide values as ACL mode except the client ACL and
            // adds no checks of its own; a mode outside these three cases sets none of them.
            case DATABASE:
                if (errors.isEmpty()) {
                    oauthPolicy.setConfidential(confidential);
                    oauthPolicy.setGrants(grants);
                    oauthPolicy.setScopes(scopes);
                }
                break;
        }

        // Zero or negative lifetimes are rejected, and the policy then keeps its previous access
        // token lifetime.
        if (accessTokenLifetime <= 0) {
            errors.add("accessTokenLifetimeSecs", new ActionMessage("common.error.positiveInt"));

        } else {
            oauthPolicy.setAccessTokenLifetime(accessTokenLifetime);
        }

        // The refresh lifetime and reuse option are read only when the refresh grant is chosen;
        // otherwise the policy's current refresh settings stay as they were.
        if (refreshTokenGrant) {
            refreshTokenLifetime = oauthForm.getRefreshTokenLifetimeSeconds();
            oauthPolicy.setReuseRefreshToken(oauthForm.isReuseRefreshToken());
            if (refreshTokenLifetime <= 0) {
                errors.add("refreshTokenLifetimeSeconds", new ActionMessage("common.error.positiveInt"));
            } else {
                oauthPolicy.setRefreshTokenLifetime(refreshTokenLifetime);
            }
        }


        // Token persistence is enabled by storing a database policy name and turned off by storing
        // null. A missing policy is reported as required; a disabled one, or one the token store
        // cannot use, gets its own error.
        if (oauthForm.isPersistentTokens()) {
            tokenPolicy = oauthForm.getTokenDatabasePolicy();
            if (StringUtils.isEmpty(tokenPolicy)) {
                errors.add("tokenDatabasePolicy", new ActionMessage("common.error.required"));
            } else {
                DatabasePolicy databasePolicy = DatabaseManager.getInstance().getDatabasePolicy(tokenPolicy);
                if (databasePolicy == null) {
                    errors.add("tokenDatabasePolicy", new ActionMessage("common.error.required"));
                } else if (!databasePolicy.isEnabled() || !TokenDao.isEnabledFor(databasePolicy)) {
                    errors.add("tokenDatabasePolicy", new ActionMessage("oauthPolicy.error.persistentTokensDisabled"));
                }
            }
        } else {
            tokenPolicy = null;
        }

        // The issuer is required whatever grants were selected.
        issuer = oauthForm.getIssuer();
        if (StringUtils.isBlank(issuer)) {
            errors.add("issuer", new ActionMessage("common.error.required"));
        }
        // Bearer grants need a request issuer and a verification policy whose certificate source
        // is PRESTORED or SYMMETRIC; any other source is rejected.
        if (jwtBearerGrant || saml2BearerGrant) {
            SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
            VerificationPolicy verifyPolicy = null;

            if (StringUtils.isBlank(requestIssuer)) {
                errors.add("requestIssuer", new ActionMessage("common.error.required"));
            }
            verificationPolicy = oauthForm.getVerificationPolicy();
            if (!StringUtils.isEmpty(verificationPolicy)) {
                verifyPolicy = securityPolicyManager.getVerificationPolicy(verificationPolicy);
            }

            // An empty selection and a name that finds no policy both end up here as a required
            // error.
            if (verifyPolicy == null) {
                errors.add("verificationPolicy", new ActionMessage("common.error.required"));
            } else {
                CertificateSource certificateSource = verifyPolicy.getCertificateSource();
                if (certificateSource != CertificateSource.PRESTORED
                        && certificateSource != CertificateSource.SYMMETRIC) {
                    errors.add("verificationPolicy", new ActionMessage("oauthPolicy.error.invalidCertificateSource"));
                }
            }
        } else {
            // Without a bearer grant the verification policy reference is cleared.
            verificationPolicy = null;
        }
        // Runs after all other checks, so its final errors test covers every field validated
        // above.
        populateOAuthKey(oauthPolicy, oauthForm, scopes, errors);

        // These values are set even when errors were recorded; in that case savePolicy returns
        // before any add or modify call.
        oauthPolicy.setJwtAccessTokens(oauthForm.isJwtAccessTokens());
        oauthPolicy.setTokenDatabasePolicy(tokenPolicy);
        oauthPolicy.setAclPolicyName(oauthForm.getAcl());
        oauthPolicy.setIssuer(issuer);
        oauthPolicy.setVerificationPolicy(verificationPolicy);
        oauthPolicy.setRequestIssuer(requestIssuer);

        oauthPolicy.setRequestProcess(oauthForm.getRequestProcess());
        oauthPolicy.setResponseProcess(oauthForm.getResponseProcess());
        // Process type names must match ProcessType constants exactly, or valueOf throws
        // IllegalArgumentException.
        oauthPolicy.setRequestProcessType(ProcessType.valueOf(oauthForm.getRequestProcessType()));
        oauthPolicy.setResponseProcessType(ProcessType.valueOf(oauthForm.getResponseProcessType()));

        oauthPolicy.setRedirectUriAttribute(oauthForm.getRedirectUriAttribute());
        oauthPolicy.setLifetimeAttribute(oauthForm.getLifetimeAttribute());
        oauthPolicy.setRefreshTimeAttribute(oauthForm.getRefreshTimeAttribute());
        oauthPolicy.setRequireTls(oauthForm.isRequireTls());

    }

    /**
     * Turns the grant checkboxes into OAuth grant type strings added to the given set.
     * refresh_token is added only together with at least one other grant: checking refresh alone
     * leaves the set empty and reports a required error.
     */
    private static void addGrants(OAuthPolicyForm form, ActionErrors errors, Set<String> grants, boolean refreshTokenGrant, boolean jwtBearerGrant, boolean saml2BearerGrant) {
        if (form.isAuthorizationCodeGrant()) {
            grants.add("authorization_code");
        }
        if (form.isImplicitGrant()){
            grants.add("implicit");
        }
        if (form.isPasswordGrant()){
            grants.add("password");
        }
        if (form.isClientCredentialsGrant()){
            grants.add("client_credentials");
        }
        if (jwtBearerGrant) {
            grants.add("urn:ietf:params:oauth:grant-type:jwt-bearer");
        }
        if (saml2BearerGrant) {
            grants.add("urn:ietf:params:oauth:grant-type:saml2-bearer");
        }

        // The error for an empty grant set is attached to the authorizationCodeGrant field.
        if(grants.isEmpty()){
            errors.add("authorizationCodeGrant", new ActionMessage("common.error.required"));
        } else if (refreshTokenGrant) {
            grants.add("refresh_token");
        }
    }

    /**
     * Picks the JWS signing algorithm from the chosen key pair and checks that it fits the client
     * type and token format. No key pair with a confidential client gives HS256; no key pair, a
     * public client and an openid scope gives a keyPair error; an RSA key of at least 2048 bits
     * gives RS256; an EC key uses the name returned for its curve.
     */
    private static void populateOAuthKey(OAuthPolicy oauthPolicy, OAuthPolicyForm oauthForm, List<String> scopes, ActionErrors errors) {
        boolean confidential = oauthForm.isConfidential();
        String keyPair = oauthForm.getKeyPair();
        boolean jwtAccessTokens = oauthForm.isJwtAccessTokens();

        // NONE remains only when no active key pair is found, the client is public, and neither
        // the openid scope nor JWT access tokens are requested.
        String alg = "NONE";
        FSTrustedKeyPair trustedKeyPair = null;
        if(!StringUtils.isEmpty(keyPair)) {
            // A named key pair that getActiveFSTrustedKeyPair does not return is handled like no
            // selection.
            trustedKeyPair = PKIManager.getInstance().getActiveFSTrustedKeyPair(keyPair);
        }
        if(trustedKeyPair==null) {
            if( confidential ) {
                alg = "HS256";
            } else {
                if(scopes.contains("openid") || jwtAccessTokens) {
                    errors.add("keyPair", new ActionMessage("common.error.required"));
                }
            }
        } else {
            Key key = trustedKeyPair.getPublicKey();
            // A key pair without a public key cannot be used and is reported with the
            // rsaKeyRequired message.
            if(key==null) {
                errors.add("keyPair", new ActionMessage("oauthPolicy.error.rsaKeyRequired"));
            } else {
                String type = key.getAlgorithm();
                if( "RSA".equals(type) ) {
                    alg = "RS256";
                    int size = trustedKeyPair.getKeySize();
                    if(size < MIN_RSA_KEY_SIZE) {
                        errors.add("keyPair", new ActionMessage("oauthPolicy.error.rsaMin2048"));
                    }
                } else if ("EC".equals(type)) {
                    // The curve name from curveToJwkName becomes the algorithm; an empty result
                    // marks the curve as unsupported.
                    String curveType = OAuthTokenUtils.curveToJwkName((ECKey)key);
                    if(StringUtils.isEmpty(curveType)){
                        errors.add("keyPair", new ActionMessage("oauthPolicy.error.unsupportedCurve"));
                    } else {
                        alg = curveType;
                    }
                } else {
                    // Keys of any algorithm other than RSA or EC are rejected.
                    errors.add("keyPair", new ActionMessage("oauthPolicy.error.rsaKeyRequired"));
                }
            }
        }
        
        // errors holds every error of the request, so a failure in any earlier field also leaves
        // the key pair alias and algorithm unchanged.
        if(errors.isEmpty()) {
          oauthPolicy.setKeyPairAlias(keyPair);
          oauthPolicy.setJwsAlgorithm(alg);
        }
    }

    @SuppressWarnings({ "ConstantConditions" })
    private static void saveClients(OAuthPolicy oauthPolicy,
                                    OAuthPolicyForm oauthForm,
                                    Set<String> grants,
                                    List<String> scopes,
                                    ActionErrors errors) {
        List<ClientInfo> clients = new ArrayList<>();

        String clientID = oauthForm.getClientId();
        boolean confidential = oauthForm.isConfidential();
        String password = oauthForm.getClientSecret();
        String uri = oauthForm.getRedirectUri();
        List<String> redirectUris = Collections.emptyList();


        if (StringUtils.isEmpty(clientID)) {
            errors.add("clientId", new ActionMessage("common.error.required"));
        }

        if (confidential && StringUtils.isEmpty(password)) {
            errors.add("clientSecret", new ActionMessage("common.error.required"));
        }

        if (StringUtils.isBlank(uri)) {
            errors.add("redirectUri", new ActionMessage("common.error.required"));

        } else {

            redirectUris = Arrays.asList(uri.split(" "));
            try {
                // Parsing stops at the first URI that fails; its exception is reported on the
                // redirectUri field.
                for (String URI : redirectUris) {
                    new URI(URI);
                }
            } catch (URISyntaxException ex) {
                WebUtils.addError(errors, "redirectUri", ex);
            }
        }

        // Any error recorded earlier blocks the write, so the policy keeps its existing clients.
        if (errors.isEmpty()) {
            ClientInfo clientInfo = new ClientInfo(clientID, confidential, password);
            clientInfo.setGrants(grants);
            clientInfo.setRedirectUris(redirectUris);
            clientInfo.setScopes(scopes);
            clients.add(clientInfo);
            oauthPolicy.setClients(clients);
        }
    }

    /**
     * Sets the expanded rows and view and fills the dropdown lists.
     *
     * @param req HttpServletRequest representing the request.
     */
    private static void populateLists(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      OAuthPolicyForm oauthForm) {
        // Expanded rows and the expanded-view cookie are restored before the dropdowns are filled.
        WebUtils.populateExpandedRowIds(oauthForm, req);
        WebUtils.setExpandedView(oauthForm, req, resp, COOKIE_NAME);
        populateListsOAuth(oauthForm);
    }

    private static void populateListsOAuth(OAuthPolicyForm oauthForm) {
        MonitoringManager monitoringManager = MonitoringManager.getInstance();
        final PKIManager pkiManager = PKIManager.getInstance();

        // Names of all trusted key pairs, shown in the key pair dropdown.
        List pairs = pkiManager.findFSTrustedNames(FSTrustedKeyPair.class, null, 0);
        // This same list object is handed to GlobalVariables before it is sorted below.
        GlobalVariables.addTrustedKeyPairNames(pairs);
        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
        VerificationPolicy[] vfyPolicies = securityPolicyManager.getVerificationAndMacPolicies();
        // Verification and MAC policies are converted to UI objects into an array of matching size
        // for the verification policy list.
        UiVerificationPolicy[] uiVfyPolicies = UiManagedObjectFactory.createUiManagedObjects(vfyPolicies, null, null, new UiVerificationPolicy[vfyPolicies.length]);

        oauthForm.setAclDropdown(AclListAction.getAclPolicyDropdown());
        oauthForm.setGoogleAnalyticPoliciesDropdown(WebUtils.getDropdown(monitoringManager.getGAPolicies()));
        // Natural order puts names such as key2 before key10.
        pairs.sort(NaturalOrderComparator.NATURAL);
        oauthForm.setKeyPairDropdown(pairs);

        oauthForm.setVerificationPolicies(Arrays.asList(uiVfyPolicies));

    }

    /*
     * Populates the OAuthPolicyForm either from a new default policy or from
     * the selected OAuthProjectNode and its policy.
     */
    private static void populateForm(OAuthPolicyForm oauthForm)
        throws UnboundNodeException {
        // The form's new flag chooses between defaults and stored values, so callers set it before
        // calling.
        boolean isNew = oauthForm.isNew();
        WebServiceManager webServiceManager = WebServiceManager.getInstance();
        OAuthPolicy oauthPolicy;
        if (isNew) {
            /*
             * Start with a single client with the ID of "client1".
             */
            ClientInfo clientInfo = new ClientInfo("client1", true, OAuthServer.generateToken());
            List clients = new ArrayList();
            Set grants = new HashSet();
            List redirectUri = new ArrayList();
            List scopes = new ArrayList();
            try {
                // A failure here is rethrown unchecked and propagates out of execute.
                oauthPolicy = webServiceManager.createOAuthPolicy("");
            } catch (ManagerException me) {
                throw new IllegalStateException(me);
            }
            redirectUri.add("http://www.vendor.example/callback");
            clientInfo.setRedirectUris(redirectUri);
            grants.add("authorization_code");
            clientInfo.setGrants(grants);
            // This scope list has one entry holding both words; joined with spaces for the scope
            // field it reads "default openid".
            scopes.add("default openid");
            clientInfo.setScopes(scopes);
            clients.add(clientInfo);
            oauthPolicy.setClients(clients);
            // New policies start with TLS required.
            oauthPolicy.setRequireTls(true);
            oauthForm.setDisplayName(oauthPolicy.getDisplayName());
            oauthForm.setDescription(oauthPolicy.getDescription());

        } else {
            Integer oauthPolicyId = oauthForm.getOauthPolicyId();
            NamespaceManager namespaceManager = NamespaceManager.getInstance();
            // The form's policy id is the project node's id; its ports and its policy name are
            // read from that node.
            OAuthProjectNode projectNode = (OAuthProjectNode)namespaceManager.getNodeById(oauthPolicyId);

            oauthForm.setDisplayName(projectNode.getDisplayName());
            oauthForm.setDescription(projectNode.getDescription());
            List labels = projectNode.getLabels();
            // Labels are joined into one field; a node without labels shows an empty field.
            oauthForm.setLabels(labels == null ? "" : StringUtils.join(labels));
            oauthForm.setSessionCookies(projectNode.isSessionCookies());
            oauthForm.setSessionCookieName(projectNode.getSessionCookieName());
            oauthForm.setCookiePath(projectNode.getCookiePath());
            oauthForm.setCookieDomain(projectNode.getCookieDomain());

            // Timeouts are kept as strings in the form; save parses them back and reports
            // non-numeric values.
            oauthForm.setSessionTimeout(Integer.toString(projectNode.getSessionTimeout()));
            oauthForm.setSessionIdleTimeout(Integer.toString(projectNode.getSessionIdleTimeout()));
            oauthForm.setPersistentSessions(projectNode.isPersistentSessions());
            oauthForm.setDatabasePolicy(projectNode.getDatabasePolicy());
            oauthForm.setDefaultEncoding(projectNode.getDefaultCharacterEncoding());
            oauthForm.setGoogleAnalyticPolicy(projectNode.getGAPolicyReferenceName());
            oauthForm.setUiOauthProjectNode((UiOAuthProjectNode)UiManagedObjectFactory.createUiManagedObject(projectNode));

            // One table row per WSDL port; each row's node id also fetches its virtual directory
            // node for the virtual host shown.
            PortInfo[] portInfos = namespaceManager.getWsdlArray(oauthPolicyId);
            List portList = new ArrayList(portInfos.length);
            for (PortInfo portInfo : portInfos) {
                OAuthPolicyForm.Port port = new OAuthPolicyForm.Port();

                Integer id = portInfo.getNodeId();
                port.setId(id);
                port.setPortName(portInfo.getPortName());
                port.setDescription(portInfo.getDescription());
                port.setVirtualURI(portInfo.getVirtualUri());
                port.setEnabled(portInfo.isEnabled());
                port.setEnabledNotActive(portInfo.isEnabledNotActive());
                port.setVirtualHost(((FSVirtualDirectoryNode)namespaceManager.getNodeById(id)).getVirtualHost());
                portList.add(port);
            }
            oauthForm.setList(portList);

            // The policy is found by the name stored on the node; if none exists, the form's
            // policy fields stay as they were.
            oauthPolicy = webServiceManager.getOAuthPolicy(projectNode.getWebServicePolicy());
        }
        if (oauthPolicy != null) {
            populateFormOAuth(oauthPolicy, oauthForm);
        }
    }

    /*
     * Populates fields on the OAuthPolicyForm depending on supplied information
     * in the OAuthPolicy.
     */
    @SuppressWarnings("unchecked")
    private static void populateFormOAuth(OAuthPolicy oauthPolicy, OAuthPolicyForm form) {
        ClientAuthenticationMode clientAuthenticationMode = oauthPolicy.getClientAuthenticationMode();
        // Default used when nothing is taken below, for example SPECIFIED mode with an empty
        // client list, where grants and scopes also stay empty.
        boolean confidential = true;        /* default for client */
        Set<String> grants = Collections.emptySet();
        List<String> scopes = Collections.emptyList();
        List<ClientInfo> clients = oauthPolicy.getClients();
        int refreshTokenLifetime = oauthPolicy.getRefreshTokenLifetime();


        form.setClientAuthenticationMode(clientAuthenticationMode.name());

        // Each client in turn overwrites the client fields, so with several clients the form shows
        // the last one.
        for (ClientInfo clientInfo : clients) {
            List redirectUriList = clientInfo.getRedirectUris();
            form.setClientId(clientInfo.getClientId());
            form.setClientSecret(clientInfo.getClientSecret());
            form.setRedirectUri(StringUtils.join(redirectUriList, " "));

            // Per-client grants and scopes count only in SPECIFIED mode; ACL and DATABASE modes
            // read them from the policy below.
            if (clientAuthenticationMode == ClientAuthenticationMode.SPECIFIED) {
                confidential = clientInfo.isConfidential();
                grants = clientInfo.getGrants();
                scopes = clientInfo.getScopes();
            }
        }

        if (clientAuthenticationMode == ClientAuthenticationMode.ACL || clientAuthenticationMode == ClientAuthenticationMode.DATABASE) {
            confidential = oauthPolicy.isConfidential();
            grants = oauthPolicy.getGrants();
            scopes = oauthPolicy.getScopes();
        }

        form.setConfidential(confidential);
        // Each checkbox reflects whether its grant type string is stored, the reverse of
        // addGrants; refresh_token shows as checked whenever it is stored.
        form.setAuthorizationCodeGrant(grants.contains("authorization_code"));
        form.setImplicitGrant(grants.contains("implicit"));
        form.setPasswordGrant(grants.contains("password"));
        form.setClientCredentialsGrant(grants.contains("client_credentials"));
        form.setRefreshTokenGrant(grants.contains("refresh_token"));
        form.setJwtBearerGrant(grants.contains("urn:ietf:params:oauth:grant-type:jwt-bearer"));
        form.setSaml2BearerGrant(grants.contains("urn:ietf:params:oauth:grant-type:saml2-bearer"));
        // Scopes are joined with single spaces, matching the split in populateOAuthPolicy.
        form.setScope(StringUtils.join(scopes, " "));
        form.setClientAcl(oauthPolicy.getClientAclPolicy());
        form.setAccessTokenLifetimeSecs(oauthPolicy.getAccessTokenLifetime());
        form.setRefreshTokenLifetimeSeconds(refreshTokenLifetime);
        form.setReuseRefreshToken(oauthPolicy.isReuseRefreshToken());
        form.setJwtAccessTokens(oauthPolicy.isJwtAccessTokens());
        // Persistent tokens show as enabled whenever a token database policy name is stored.
        form.setPersistentTokens(!StringUtils.isEmpty(oauthPolicy.getTokenDatabasePolicy()));
        form.setTokenDatabasePolicy(oauthPolicy.getTokenDatabasePolicy());
        form.setAcl(oauthPolicy.getAclPolicyName());
        form.setRequestProcess(oauthPolicy.getRequestProcess());
        form.setResponseProcess(oauthPolicy.getResponseProcess());
        form.setRequestProcessType(oauthPolicy.getRequestProcessType().name());
        form.setResponseProcessType(oauthPolicy.getResponseProcessType().name());

        form.setRedirectUriAttribute(oauthPolicy.getRedirectUriAttribute());
        form.setLifetimeAttribute(oauthPolicy.getLifetimeAttribute());
        form.setRefreshTimeAttribute(oauthPolicy.getRefreshTimeAttribute());
        form.setRequireTls(oauthPolicy.isRequireTls());
        form.setIssuer(oauthPolicy.getIssuer());
        form.setKeyPair(oauthPolicy.getKeyPairAlias());

        form.setVerificationPolicy(oauthPolicy.getVerificationPolicy());
        form.setRequestIssuer(oauthPolicy.getRequestIssuer());
    }

    /*
     * Determines whether the OAuth policy settings are to be shown in the
     * advanced or simple mode.  Sets the retrieved show Advance mode in
     * the form so that fields can be shown or hidden. The decision
     * of the advance mode is based on either
     *     1.  request showAdvanced parameter value
     * or  2.  cookie's oauthAdvancedView
     * or  3.  otherwise it's set 'false' as the default.
     * Also this method creates a new cookie if the showAdvanced option
     * is found in the request.
     *
     * @param form       The OAuthPolicyForm to set the advanced mode on.
     * @param req        The HttpServletRequest of this action.
     * @param resp       The HttpServletResponse of this action.
     */
    private static void setAdvanceView(OAuthPolicyForm form,
                                       HttpServletRequest req,
                                       HttpServletResponse resp) {

        String showAdvanced = req.getParameter("showAdvanced");

        // Only "true" or "false", in any case, count as an explicit choice and are saved in the
        // cookie; any other value falls back to the cookie.
        if ("true".equalsIgnoreCase(showAdvanced) || "false".equalsIgnoreCase(showAdvanced)) {
            WebUtils.addCookie(ADVANCED_COOKIE_NAME, showAdvanced, resp);
            form.setShowAdvanced("true".equalsIgnoreCase(showAdvanced));
        } else {
            Cookie cookie = WebUtils.getCookie(ADVANCED_COOKIE_NAME, req);
            // A missing cookie, or any value other than "true", gives the simple view.
            form.setShowAdvanced(cookie != null && "true".equalsIgnoreCase(cookie.getValue()));
        }
    }
}
