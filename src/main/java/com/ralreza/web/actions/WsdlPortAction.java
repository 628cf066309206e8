/*
 * Shows and edits one virtual-directory node of a WSDL project through a Struts form. execute runs
 * save first when the mapping parameter asks for it, then looks the node up again. If no errors
 * were recorded, populateForm fills the form from the node. If there are errors, only the
 * dropdowns are rebuilt, so the values the user submitted stay on screen for correction. Remote
 * policy bindings come from the namespace per original URI. The form keeps them in maps keyed by
 * the removePeriods form of that URI, and save reads them back through getMappedParameter.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.BoundRemotePolicy;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.wsrm.ReliableMessagingManager;
import com.ralreza.server.security.xacml.XacmlManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlPortForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiRequestFilterPolicy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
 * Action for displaying and editing a WSDL port node.
 */
public class WsdlPortAction extends Action {
    /**
     * Audit logger; it is used only when a listener policy named on the node cannot be found.
     */
    private static final TypedLogger log = LoggingManager.getInstance().getAuditLogger();

    /**
     * The mapping parameter picks the mode: "save" or "apply" writes the form into the node, and
     * any other value, including none, only displays it. The node is fetched after save so the
     * form reflects whatever state the namespace holds after an apply.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        final WsdlPortForm f = (WsdlPortForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        String parameter = mapping.getParameter();

        if ("save".equals(parameter) || "apply".equals(parameter)) {

            save(f, errors, messages);
        }

        final NamespaceManager nsman = NamespaceManager.getInstance();
        final FSVirtualDirectoryNode node = (FSVirtualDirectoryNode)nsman.getNodeById(f.getId(), false);
        // The error list comes from WebUtils.getOrCreateErrors, so errors already attached to the
        // request also suppress repopulation, not only the ones save adds.
        if (errors.isEmpty()) {
            populateForm(f, node, request);
        } else {
            populateDropdowns(f, node);
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    private void populateForm(WsdlPortForm f, FSVirtualDirectoryNode node, HttpServletRequest request) {
        final NamespaceManager nsman = NamespaceManager.getInstance();

        try {
            // The project is cast to FSWsdlProjectNode. If the node is unbound, the project ID,
            // web service type and UI project object are left as they were on the form.
            FSWsdlProjectNode proj = (FSWsdlProjectNode)nsman.getProjectOf(node);
            f.setWsdlPolicyID(proj.getId());
            setWebserviceType(f, proj);
            f.setUiFSWsdlProjectNode((UiFSWsdlProjectNode)UiManagedObjectFactory.createUiManagedObject(proj));
        } catch (UnboundNodeException e) {
            // Ignore.
        }

        try {
            // The service name is the display name of the node's parent; the port name is the
            // node's own.
            f.setServiceName(nsman.getParent(node).getDisplayName());
        } catch (UnboundNodeException e) {
            // Ignore.
        }
        f.setPortName(node.getDisplayName());

        // The three maps share one key per bound remote policy, the removePeriods form of its
        // original URI. That is the same key save uses in field names such as hostHeaderMap(key).
        // If two URIs give the same key, the later spec overwrites the earlier entry.
        Map m = new TreeMap();
        Map pathmap = new TreeMap();
        Map hosthdrmap = new TreeMap();
        final BoundRemotePolicy[] specs = nsman.getRemoteSpecs(node.getId());
        for (BoundRemotePolicy rs : specs) {
            String key = WsdlPolicyNewSetServerPolicyAction.removePeriods(rs.getOriginalUri());
            m.put(key, rs.getRemotePolicyName());
            pathmap.put(key, rs.getRemotePath());
            hosthdrmap.put(key, rs.getHostHeader());
        }

        f.setRemotePolicyMap(m);
        f.setRemotePathMap(pathmap);
        f.setHostHeaderMap(hosthdrmap);

        // When the remote view is requested, only the map fields are read from the node.
        if (!"true".equals(request.getParameter("showremote"))) {

            f.setEnableVirtualHostRegExp(node.isEnableVirtualHostRegExp());
            f.setVirtualHost(node.getVirtualHost());
            f.setVirtualPathCaseInsensitive(node.isVirtualPathCaseInsensitive());
            f.setVirtualPath(node.getPath());
            f.setFilterExpression(node.getFilterExpression());
            f.setReplaceExpression(node.getReplaceExpression());
            f.setUseBasicAuth(node.isUseBasicAuth());
            f.setUseCookieAuth(node.isUseCookieAuth());
            f.setUseDigestAuth(node.isUseDigestAuth());
            f.setUseListenerAuth(node.isUseListenerAuth());
            f.setUsernameParameter(node.getUsernameParameter());
            f.setPasswordParameter(node.getPasswordParameter());
            f.setUseFormAuth(node.isUseFormAuth());
            f.setUseKerberosAuth(node.isUseKerberosAuth());
            f.setRequireAuth(node.isRequireAuth());
            f.setPasswordAuthRealm(node.getPasswordAuthRealm());
            f.setIpAcl(node.getIpAclPolicyName());
            f.setHostAcl(node.getHostAclPolicyName());
            f.setAcl(node.getAclPolicyName());
            f.setXacmlPolicy(node.getXacmlPolicyName());
            f.setRedirectPolicy(node.getRedirectPolicyName());
            f.setAccessWsdl(node.isAccessWsdl());
            f.setErrorTemplate(node.getErrorTemplateName());
            f.setWsrmPolicy(node.getWsrmPolicyName());
            f.setGoogleAnalyticPolicy(node.getGAPolicyReferenceName());
            f.setUseAltLocation(node.isUseAltLocation());
            f.setAltProtocol(node.getAltProtocol());
            f.setAltHost(node.getAltHost());
            f.setAltPort(node.getAltPort());
            f.setShowAllRemote(node.isShowAllRemote());

            // The checkbox mirrors the stored proxy mode. On save, proxy mode is recomputed from
            // this flag together with the web service type.
            f.setSendToRemote(node.isProxyMode());

            final CommunicationManager commman = CommunicationManager.getInstance();
            String lname = node.getListenerPolicyName();
            f.setListenerPolicy(lname);

            // With no listener name, the lookup is skipped and virtualURI keeps its previous form
            // value.
            if (!StringUtils.isEmpty(lname)) {
                try {
                    AbstractListenerPolicy lspec = commman.requirePolicyOfType(lname, AbstractListenerPolicy.class);
                    // Only TCP listeners expose a URL; other listener types get a blank virtual
                    // URI. If the policy is missing, virtualURI is left unchanged and only a
                    // finest-level log entry is written.
                    if (lspec instanceof AbstractTcpListenerPolicy) {
                        AbstractTcpListenerPolicy tcplsn = (AbstractTcpListenerPolicy) lspec;
                        f.setVirtualURI(tcplsn.getURL());
                    } else {
                        f.setVirtualURI("");
                    }
                } catch (PolicyNotFoundException e) {
                    // Listener policy not found; log and continue.
                    log.finest("Couldn't find listener policy " + lname, e);
                }
            }
        }

        // The request filter policy is copied in both views, unlike the fields guarded by
        // showremote above.
        f.setRequestFilterPolicy(node.getRequestFilterPolicy());

        // Set up the dropdowns for the form.
        populateDropdowns(f, node);
    }

    /**
     * Copy the webServiceType value from the specified WsdlProjectNode to the specified form
     */
    public static void setWebserviceType(WsdlPortForm f, FSWsdlProjectNode proj) {
        // For a web service project the enum constant's name is stored; any other WSDL project
        // gives null. save then makes proxy mode depend on sendToRemote alone for such projects.
        if (proj instanceof FSWebServiceProjectNode) {
            f.setWebServiceType(((FSWebServiceProjectNode)proj).getWebServiceType().name());
        } else {
            f.setWebServiceType(null);
        }
    }

    /**
     * Builds every dropdown from current server state: listeners, per-port remote policies, ACL,
     * XACML, redirect, error template, request filter, WSRM and analytics policies. It reads the
     * selected listener and showAllRemote from the form, not the node, so after a failed save the
     * lists match what the user submitted.
     */
    private void populateDropdowns(WsdlPortForm wf, FSVirtualDirectoryNode node) {
        CommunicationManager commman = CommunicationManager.getInstance();
        final ListenerEndpoint[] listeners = commman.getListenerInfos();
        List liss = new ArrayList(listeners.length);
        String lname = wf.getListenerPolicy();

        // The match against the selected listener is checked before the policy lookup. A listener
        // whose policy fails to load therefore still counts as found, even though it is left out
        // of the list.
        boolean orphan = true;
        for (ListenerEndpoint info : listeners) {
            String name = info.getName();
            if (orphan && name.equals(lname))
                orphan = false;

            AbstractNetworkPolicy policy = null;
            try {
                policy = commman.getNetworkPolicy(name);
            } catch (PolicyNotFoundException e) {
                // Ignore.
                continue;
            }
            UiAbstractNetworkPolicy uiPolicy = (UiAbstractNetworkPolicy) UiManagedObjectFactory.createUiManagedObject(policy);
            // Value and label are both the listener name; the last argument links to the policy's
            // own UI page.
            liss.add(new WsdlPortForm.Listener(name, name, info.getUrl(), uiPolicy.getLinkUrl()));
        }
        WebUtils.sortByProperty(liss, WsdlPortForm.Listener.class, "name", true);
        // A selected listener that no longer exists is inserted at index 0 after sorting, so it
        // stays first. It is labelled with the invalid-option message and shows "???" as its URL,
        // which keeps the stored choice visible.
        if (orphan && !StringUtils.isEmpty(lname))
            liss.add(0, new WsdlPortForm.Listener(lname, WebUtils.lookupMessage("common.option.invalid", new Object[] {lname}), "???", ""));
        wf.setListenerPolicyDropdown(liss);

        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        // m1 and m2 are keyed by the raw original URI, not the period-stripped key. m1 gives the
        // template the stripped key for each URI, and m2 gives that port's sorted remote dropdown.
        final BoundRemotePolicy[] specs = namespaceManager.getRemoteSpecs(node.getId());
        Map m1 = new TreeMap();
        Map m2 = new TreeMap();
        for (BoundRemotePolicy spec : specs) {
            String wsdlSvcPort = spec.getOriginalUri();
            m1.put(wsdlSvcPort, WsdlPolicyNewSetServerPolicyAction.removePeriods(wsdlSvcPort));

            // Build the sorted list of remote dropdown beans
            List endpoints = spec.getMatchingPolicies();
            // With showAllRemote set, lightweight policies are appended to the matching ones,
            // widening the candidates offered for this port.
            if (wf.isShowAllRemote()) {
                Collection locals = spec.getLightweightPolicies();
                endpoints.addAll(locals);
            }
            List templs = new ArrayList(endpoints.size());
            String toplsn = spec.getRemotePolicyName();
            // The orphan flag is reused here to track whether this port's stored remote policy
            // appears among the listed candidates.
            orphan = true;
            for (Object endpoint : endpoints) {
                ListenerEndpoint info = (ListenerEndpoint)endpoint;
                String name = info.getName();
                AbstractNetworkPolicy lspec = null;
                try {
                    lspec = commman.getNetworkPolicy(name);
                    // SMTP remote policies of the response subtype are skipped before the orphan
                    // check. If one is the stored choice, it therefore shows up as the invalid
                    // first entry.
                    if (lspec instanceof SmtpRemotePolicy) {
                        SmtpRemotePolicy srp = (SmtpRemotePolicy)lspec;
                        if (srp.getSubTypeEnum() == SmtpRemotePolicy.SubType.SMTP_RESPONSE) continue;
                    }
                } catch (PolicyNotFoundException e) {
                    continue;
                }
                UiAbstractNetworkPolicy uiPolicy = (UiAbstractNetworkPolicy) UiManagedObjectFactory.createUiManagedObject(lspec);
                if (orphan && name.equals(toplsn))
                    orphan = false;
                String contextUrl;
                try {
                    // The context path is used as the URL protocol, with the remote host and port
                    // and an empty file part. An unknown protocol raises MalformedURLException and
                    // leaves the context URL blank.
                    URL url = new URL(info.getContextPath(), info.getRemoteHost(), info.getRemotePort(), "");
                    contextUrl = url.toString();
                } catch (MalformedURLException e) {
                    contextUrl = "";
                }
                String secure;
                // The protocol string is compared with the group remote policy class name. Group
                // remotes get a blank secure column; all others show on/off text from isSecure.
                if (!GroupRemotePolicy.class.getName().equals(info.getProtocol()))
                    secure = LogUtils.onOffText(info.isSecure());
                else
                    secure = "";
                templs.add(new WsdlPortForm.Remote(name, name, contextUrl, secure, uiPolicy.getLinkUrl()));
            }
            WebUtils.sortByProperty(templs, WsdlPortForm.Remote.class, "name", true);
            // Same invalid-entry rule as the listener list: a missing stored remote goes first,
            // with "???" for URL and secure columns.
            if (orphan && !StringUtils.isEmpty(toplsn))
                templs.add(0, new WsdlPortForm.Remote(toplsn, WebUtils.lookupMessage("common.option.invalid", new Object[] {toplsn}), "???", "???", ""));
            m2.put(wsdlSvcPort, templs);
        }

        wf.setUrlMinusPeriodsMap(m1);
        wf.setRemotePolicyDropdownMap(m2);
        wf.setIpAclDropdown(IpAclListAction.getIpAclDropdown());
        wf.setAclDropdown(AclListAction.getAclPolicyDropdown());
        wf.setXacmlPolicyDropdown(WebUtils.getDropdown(XacmlManager.getInstance().getXacmlPolicies()));
        wf.setRedirectPolicyDropdown(WebUtils.getDropdown(CommunicationManager.getInstance().getRedirectPolicies()));
        List lst = ErrorManager.getInstance().listTemplateNames();
        // Error template names are sorted with the NATURAL comparator before being offered.
        lst.sort(NaturalOrderComparator.NATURAL);
        wf.setErrorTemplateDropdown(lst);

        RequestFilterPolicy[] policies = RequestManager.getInstance().getRequestFilterPolicies();
        UiRequestFilterPolicy[] uiPoliciesArray = new UiRequestFilterPolicy[policies.length];
        // The UI array is sized to the policy count and handed to the factory; Arrays.asList wraps
        // the returned array for the form.
        List uiFilterPolicies = Arrays.asList(UiManagedObjectFactory.createUiManagedObjects(policies, null, null, uiPoliciesArray));
        wf.setRequestFilterPoliciesDropdown(uiFilterPolicies);
        wf.setWsrmDropdown(WebUtils.getDropdown(ReliableMessagingManager.getInstance().getReliableMessagingPolicies()));
        wf.setGoogleAnalyticPoliciesDropdown(WebUtils.getDropdown(MonitoringManager.getInstance().getGAPolicies()));
    }

    /**
     * Validation problems go to errors and notices go to messages. Field values are still copied
     * onto the node even when they fail validation. The node and the remote specs reach the
     * namespace through applyRemoteSpecs only when errors is empty at the end.
     */
    private void save(WsdlPortForm f, ActionErrors errors, ActionMessages messages) {
        NamespaceManager nsman = NamespaceManager.getInstance();
        // The node comes from getNodeCopy, and the specs below come from the namespace by node ID.
        // Both are edited in place and applied together at the end.
        final FSVirtualDirectoryNode node = (FSVirtualDirectoryNode)NamespaceManager.getNodeCopy(f.getId(), false);
        node.setListenerPolicyName(f.getListenerPolicy());

        final Map m = f.getRemotePolicyMap();
        final Map pathmap = f.getRemotePathMap();
        final Map hosthdrmap = f.getHostHeaderMap();
        final BoundRemotePolicy[] specs = nsman.getRemoteSpecs(node.getId());
        for (BoundRemotePolicy rs : specs) {
            String lkey = rs.getOriginalUri();
            // getMappedParameter looks the value up from the raw original URI, while the form maps
            // were filled under the removePeriods key.
            String ppost = (String) WsdlPolicyNewSetServerPolicyAction.getMappedParameter(m, lkey);
            // An enabled node in proxy mode with no remote policy for a port is switched off with
            // a notice rather than an error, so the save continues. The proxy mode checked here is
            // the stored one; it is recomputed only at the end.
            if (node.isEnabled() && node.isProxyMode() && StringUtils.isEmpty(ppost)) {
                messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("wsdlPort.message.cannotEnable"));
                node.setEnabled(false);
            }

            rs.setRemotePolicyName(ppost);
            rs.setRemotePath((String) WsdlPolicyNewSetServerPolicyAction.getMappedParameter(pathmap, lkey));
            String hosthdr = (String) WsdlPolicyNewSetServerPolicyAction.getMappedParameter(hosthdrmap, lkey);
            // An invalid host header is reported against that port's mapped field. It is still set
            // on the spec, but the non-empty error list stops it being applied.
            if (!StringUtils.isEmpty(hosthdr) && AddressValidator.isHostOrAddress(hosthdr) == false)
                errors.add("hostHeaderMap(" + WsdlPolicyNewSetServerPolicyAction.removePeriods(lkey) + ")", new ActionMessage("wsdlPort.invalidHostHeader"));
            rs.setHostHeader(hosthdr);
        }

        // An enabled node with no listener is likewise disabled with a notice instead of failing
        // the save.
        if (node.isEnabled() && StringUtils.isEmpty(node.getListenerPolicyName())) {
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("wsdlPort.message.cannotEnable"));
            node.setEnabled(false);
        }

        node.setEnableVirtualHostRegExp(f.isEnableVirtualHostRegExp());
        // The virtual host is validated against the regex flag from the form and is stored whether
        // or not validation passed.
        WebUtils.validateVirtualHost(errors, f.getVirtualHost(), f.isEnableVirtualHostRegExp());
        node.setVirtualHost(f.getVirtualHost());
        node.setVirtualPathCaseInsensitive(f.isVirtualPathCaseInsensitive());
        try {
            node.setPath(f.getVirtualPath());
        } catch (ValidationException e) {
            errors.add("virtualPath", new ActionMessage("common.msg", e.getMessage()));
        }

        String filterExp = f.getFilterExpression();
        try {
            node.setFilterExpression(filterExp);
        } catch(ValidationException e){
            String err = WebUtils.lookupMessage("wa.bad.filter.exp", new Object[] { filterExp });
            errors.add("filterExpression", new ActionMessage("common.msg", err));
        }
        node.setReplaceExpression(f.getReplaceExpression());

        // Username and password parameters are required only for form auth without listener auth.
        // In any other combination the node keeps its previous parameter names.
        if (!f.isUseListenerAuth() && f.isUseFormAuth()) {
            String usernameParam = f.getUsernameParameter();
            if (StringUtils.isEmpty(usernameParam))
                errors.add("usernameParameter", new ActionMessage("common.error.required"));
            else
                node.setUsernameParameter(usernameParam);

            String passwordParam = f.getPasswordParameter();
            if (StringUtils.isEmpty(passwordParam))
                errors.add("passwordParameter", new ActionMessage("common.error.required"));
            else
                node.setPasswordParameter(passwordParam);
        }
        node.setUseListenerAuth(f.isUseListenerAuth());
        node.setUseBasicAuth(f.isUseBasicAuth());
        node.setUseDigestAuth(f.isUseDigestAuth());
        node.setUseCookieAuth(f.isUseCookieAuth());
        node.setUseFormAuth(f.isUseFormAuth());
        node.setUseKerberosAuth(f.isUseKerberosAuth());
        node.setRequireAuth(f.isRequireAuth());

        node.setPasswordAuthRealm(f.getPasswordAuthRealm());
        node.setIpAclPolicyName(f.getIpAcl());
        node.setHostAclPolicyName(f.getHostAcl());
        node.setAclPolicyName(f.getAcl());
        node.setXacmlPolicyName(f.getXacmlPolicy());
        node.setRedirectPolicyName(f.getRedirectPolicy());
        node.setAccessWsdl(f.isAccessWsdl());
        node.setErrorTemplateName(f.getErrorTemplate());
        String wsrmPolicy = f.getWsrmPolicy();
        // WSRM is enabled exactly when a non-blank policy name is chosen. The analytics flag is
        // derived from its policy name the same way, using isEmpty.
        node.setWsrmEnabled(!StringUtils.isBlank(wsrmPolicy));
        node.setWsrmPolicyName(wsrmPolicy);
        String gaPolicy = f.getGoogleAnalyticPolicy();
        node.setGAPolicyReferenceName(gaPolicy);
        node.setGAEnabled(!StringUtils.isEmpty(gaPolicy));

        node.setShowAllRemote(f.isShowAllRemote());

        boolean altLoc = f.isUseAltLocation();
        String altProtocol = f.getAltProtocol();
        String altHost = f.getAltHost();
        String altPort = f.getAltPort();
        node.setUseAltLocation(altLoc);
        node.setAltProtocol(altProtocol);
        // An alternate host is mandatory when the alternate location is used. If one is given, it
        // must be a valid host or address even when the location is off. For example, the flag off
        // with a blank host passes, and the flag on with a blank host fails.
        if ( (altLoc && StringUtils.isBlank(altHost)) || (!StringUtils.isBlank(altHost) && !AddressValidator.isHostOrAddress(altHost)) ) {
            String err = WebUtils.lookupMessage("wa.bad.alt.host", new Object[] { altHost });
            errors.add("altHost", new ActionMessage("common.msg", err));
        }
        node.setAltHost(altHost);
        // The port follows the same rule, checked with isValidPortString.
        if ( (altLoc && StringUtils.isBlank(altPort)) || (!StringUtils.isBlank(altPort) && !AddressValidator.isValidPortString(altPort)) ) {
            String err = WebUtils.lookupMessage("wa.bad.alt.port", new Object[] { altPort });
            errors.add("altPort", new ActionMessage("common.msg", err));
        }
        node.setAltPort(altPort);

        String requestPolicy = f.getRequestFilterPolicy();
        // An empty selection leaves the node's current request filter policy in place, so this
        // form cannot clear it.
        if(!StringUtils.isEmpty(requestPolicy)){
            node.setRequestFilterPolicy(requestPolicy);
        }

        try {
            // Proxy mode becomes true when sendToRemote is set or the project has a web service
            // type. Any exception from applying is turned into a form error, so execute then only
            // rebuilds the dropdowns.
            if (errors.isEmpty()) {
                node.setProxyMode(f.isSendToRemote() || !StringUtils.isEmpty(f.getWebServiceType()));
                nsman.applyRemoteSpecs(node, specs);
            }
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }

    }

}
