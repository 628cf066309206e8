/*
 * Runs a multi-step Struts wizard that creates or upgrades a WSDL policy. The mapping parameter
 * picks the step: "upgrade" and "new" prepare the start page; "aggregate" checks the chosen
 * operations and fills in default settings; "aggregate2" builds the policy from those operations.
 * Any other value imports WSDL bytes from an uploaded file, a URL or a zip entry. A WsdlImporter
 * is kept in the session under WSDL_IMPORTER_ATTRIBUTE and carries an unfinished import from one
 * request to the next: Finish creates or resets it, and Next offers it further files until it
 * reports done. Errors gathered in one ActionErrors decide both the forward and whether the
 * dropdowns are rebuilt.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.wsdl.OperationKeys;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.process.wsdl.SchemaElementHelper;
import com.ralreza.server.process.wsdl.WsdlDetails;
import com.ralreza.server.process.wsdl.WsdlFile;
import com.ralreza.server.process.wsdl.WsdlImporter;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.HttpResult;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlPolicyNewForm;
import com.ralreza.web.taglib.TreeNode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * Creates or upgrades a WSDL policy.
 * <p>
 * A policy is either imported from WSDL files (uploaded file, URL or zip
 * archive) or built from selected operations of an aggregate WSDL.
 */
public class WsdlPolicyNewAction extends Action {

    /**
     * Logger.
     */
    private static final TypedLogger LW = LoggingManager.getInstance().getAuditLogger();
    
    /**
     * Session attribute holding the WSDL importer.
     */
    public static final String WSDL_IMPORTER_ATTRIBUTE = "WSDL_IMPORTER_ATTRIBUTE";

    /** WSDL source - file. */
    private static final String FILE_SOURCE = "file";
    
    /** WSDL source - URL. */
    private static final String URL_SOURCE = "url";
    
    /** WSDL source - aggregate. */
    private static final String AGGREGATE_SOURCE = "aggregate";
    
    /** WSDL source - zip. */
    private static final String ZIP_SOURCE = "zip";
    
    /**
     * Compare by name.
     */
    private static final Comparator<Node> NODE_COMPARATOR = (Node a, Node b) -> a.getDisplayName().compareTo(b.getDisplayName());
    
    /**
     * Processes the creation or upgrade of a WSDL policy.
     *
     * @param mapping Used to get the <code>ActionForward</code> object.
     * @param form ActionForm bean for the user form.
     * @param request The servlet request we are processing.
     * @param response The servlet response we are creating.
     * @return An <code>ActionForward</code> instance describing where and how
     * control is forwarded.
     * @throws Exception on failure.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {
        // Errors and messages come from the request, so every helper appends to the same
        // collections. Later steps use aes.isEmpty() as their test that earlier steps succeeded.
        ActionErrors aes = WebUtils.getOrCreateErrors(request);
        ActionMessages ams = WebUtils.getOrCreateMessages(request);
        
        WsdlPolicyNewForm wsdlForm = (WsdlPolicyNewForm) form;        
        // This is the default forward. The branches below replace it with "chooseFromAggregate" or
        // "more" when the wizard must show another page.
        String forward = "success";
        
        // The mapping parameter selects the wizard step. A null or unrecognised value falls
        // through to the import branch at the end.
        String parm = mapping.getParameter();
        NamespaceManager nm = NamespaceManager.getInstance();

        // upgrade policy selected to upgrade
        if ("upgrade".equals(parm)) {
            // The flag is set before populateDropdown and doAggregate run. doAggregate passes it
            // to OperationKeys.prepare, and populateAggregateTree uses it to preselect the
            // policy's current operations.
            wsdlForm.setUpgrade(true);
            populateDropdown(wsdlForm);
            FSWsdlProjectNode wsdlNode;
            // The form's policy id must name a WSDL project node. Any other node type makes this
            // cast throw ClassCastException.
            wsdlNode = (FSWsdlProjectNode)nm.getNodeById(wsdlForm.getWsdlPolicyID());
            
            // This is the aggregate the policy was built from. BaseNode.DEFAULT_ID stands for no
            // aggregate.
            Integer nodeID = wsdlNode.getAggregateWsdlId();
            // the policy was built from an aggregate WSDL
            if (!BaseNode.DEFAULT_ID.equals(nodeID) && nm.isAggregateWsdlNode(nodeID)) {
                // set source default to the aggregate
                wsdlForm.setWsdlSource(AGGREGATE_SOURCE);
                // The id is stored on the form because populateAggregateTree and
                // populateAggregateSettings look up the aggregate node through it.
                wsdlForm.setWsdlAggregateId(nodeID);
                doAggregate(wsdlForm, aes);
                // When the policy has no aggregate, the forward stays "success" and the ordinary
                // import page is shown.
                forward = "chooseFromAggregate";
            }

            // select was from New Policy button
        } else if ("new".equals(parm)) {
            // A new policy only needs the aggregate and partner dropdowns filled.
            populateDropdown(wsdlForm);
            
        // select was from Aggregate button    
        } else if ("aggregate".equals(parm)) {
            // At least one operation must be ticked. On failure the tree is rebuilt so the user
            // can choose again instead of moving on to the settings page.
            validateOperations(wsdlForm, aes);
            if (aes.isEmpty()) {
                // On success this fills the service, port, binding, port type and namespace
                // defaults for the settings page.
                populateAggregateSettings(wsdlForm);
            } else {
                populateAggregateTree(wsdlForm);
            }
        } else {
            // After a successful create or import, the policy name is used to find the new node
            // and its id for the result page.
            String name = wsdlForm.getPolicyName();
            
            // select was from choose from aggregate
            if ("aggregate2".equals(parm)) {
                // Validates the settings page, then creates the policy. Validation errors and
                // SEVERE log records both land in aes.
                createFromAggregate(wsdlForm, ams, aes);
                if (aes.isEmpty()) {
                    // The lookup is by name and searches only the WSDL project type. getProject,
                    // used by the import path, also falls back to web service projects.
                    Node node = nm.findProjectNode(name, NodeType.FS_WSDL_PROJECT_NODE);
                    Integer nodeID = node.getId();
                    // The forwarded page reads the new policy's id from this request attribute.
                    request.setAttribute("wsdlPolicyID", nodeID);
                } else {
                    // On error the settings page is redisplayed with recomputed defaults. This
                    // replaces the service, port, binding and port type values that were
                    // submitted.
                    populateAggregateSettings(wsdlForm);
                }
                
            // select was from next or finish to import a WSDL
            } else {
                // An aggregate source skips the file import entirely and goes to the
                // operation-choice page.
                if (AGGREGATE_SOURCE.equals(wsdlForm.getWsdlSource())) {
                    doAggregate(wsdlForm, aes);
                    forward = "chooseFromAggregate";
                } else {
                    HttpSession session = request.getSession();
                    // This is null on the first import request of a session.
                    WsdlImporter wi = (WsdlImporter) session.getAttribute(WSDL_IMPORTER_ATTRIBUTE);

                    // select was from Next button
                    boolean done;
                    // isMore is true once importFile has left an import unfinished. In that case
                    // the next file is offered to the importer already in the session, rather than
                    // starting a new import.
                    if (wsdlForm.isMore()) {
                        done = importFile(false, wi, wsdlForm, ams, aes);
                        
                    // select was from Finished button    
                    } else {
                        // Finish on the first pass creates the importer, or resets one left from
                        // an earlier run, so the import starts from a clean state.
                        wi = getWsdlImporter(session, wi);
                        done = importFile(true, wi, wsdlForm, ams, aes);
                    }

                    // Both conditions are needed: importer log records at SEVERE level can add
                    // errors even when the importer reports done.
                    if (done && aes.isEmpty()) {
                        // getProject returns null when neither a WSDL project nor a web service
                        // project has this name.
                        Node node = getProject(nm, name);
                        Integer nodeID = node.getId();
                        request.setAttribute("wsdlPolicyID", nodeID);
                    }

                    // Caches are cleared only when the import finished. An unfinished import keeps
                    // its state in the session for the next "more" request.
                    if (done) {
                        wi.clearCaches();
                        forward = "success";
                    } else {
                        forward = "more";
                    }
                }

                if (!aes.isEmpty()) {
                    // The start page shown again on error needs the aggregate and partner
                    // dropdowns rebuilt.
                    populateDropdown(wsdlForm);
                }
            }
        }
        // Do not cache passwords.
        wsdlForm.setBaPass(null);

        // The basic-auth password was cleared from the form just above on every path, so it is not
        // kept in the form after this response.
        return WebUtils.findForward(request, mapping, forward, aes);
    }
    
    /**
     * Get the project node for the technology.
     * 
     * @param nm the namespace manager
     * @param name the name
     * @return the node
     */
    public Node getProject(NamespaceManager nm, String name) {
        // The WSDL project type is tried first and the web service project type second. The result
        // is null when neither exists.
        FSProjectNode result = nm.findProjectNode(name, NodeType.FS_WSDL_PROJECT_NODE);
        if (result == null) {
            result = nm.findProjectNode(name, NodeType.FS_WEB_SERVICE_PROJECT_NODE);
        }
        return result;
    }
 
    /**
     * Get the WSDL importer for the current request.
     * @param session the session
     * @param wi the existing importer
     * @return the WSDL importer for the session
     */
    public WsdlImporter getWsdlImporter(HttpSession session, WsdlImporter wi) {
        // If the session has no importer yet, a new one is created and stored in the session.
        // Otherwise the same session object is reset and reused.
        WsdlImporter result = wi;
        if (result == null) {
            result = new WsdlImporter();
            session.setAttribute(WSDL_IMPORTER_ATTRIBUTE, result);
        } else {
            result.reset();
        }
        
        return result;
    }
    
    /**
     * Do an aggregate.
     * @param wsdlForm form with data
     * @param aes errors generated.
     */
    private void doAggregate(WsdlPolicyNewForm wsdlForm, ActionErrors aes) {
        // OperationKeys.prepare checks the policy name, taking the upgrade flag into account, and
        // throws ValidationException on a problem. The tree is built only when the check passes,
        // and the error is attached to the policyName field.
        try {
            String policyName = wsdlForm.getPolicyName();
            boolean upgrade = wsdlForm.isUpgrade();
            OperationKeys.prepare(policyName, upgrade);
            populateAggregateTree(wsdlForm);
        } catch (ValidationException ve) {
            WebUtils.addError(aes, "policyName", ve);
        }
    }
    
    /**
     * Populate the drop down
     * @param wsdlForm form with data.
     */
    private void populateDropdown(WsdlPolicyNewForm wsdlForm) {
        NamespaceManager nm = NamespaceManager.getInstance();
        // Each aggregate becomes a Pair of its id and display name, which serve as the option
        // value and label.
        List<FSAggregateWsdlNode> awNodes = nm.getAggregateWsdlNodes(false);

        int count = awNodes.size();
        List<Pair> services = new ArrayList<>(count);
        for (FSAggregateWsdlNode node : awNodes) {
            services.add(new Pair(node.getId(), node.getDisplayName()));
        }

        // Sorting on the "second" property orders the aggregate options by display name.
        WebUtils.sortByProperty(services, Pair.class, "second", true);
        wsdlForm.setWsdlAggregateDropdown(services);
        
        // partner service addresses dropdown
        PartnerManager pm = PartnerManager.getInstance();
        // Each partner service address is used as both the option value and its label.
        String[] sAddrArr = pm.getServiceAddresses();
        services = new ArrayList<>(sAddrArr.length);
        for (String sAddr : sAddrArr) {
            services.add(new Pair(sAddr, sAddr));
        }
        wsdlForm.setWsdlPartnerDropdown(services);
    }
    
     /**
     * Imports a WSDL and the related resources from a file.
     * @param firstStep is this the first step?
     * @param wsdlImporter the WSDL importer
     * @param wsdlForm form with data.
     * @param ams messages.
     * @param aes errors.
     * @return true if the import is complete.
     */
    private boolean importFile(boolean firstStep,
                               WsdlImporter wsdlImporter,
                               WsdlPolicyNewForm wsdlForm,
                               ActionMessages ams,
                               ActionErrors aes) {
        // baseUrl is non-null only when both a URL and a basic-auth user were entered. It marks
        // the host the credentials belong to, so later fetches send them only within that auth
        // domain.
        URL baseUrl = getBasicAuthUrl(aes, wsdlForm.getUrl(), wsdlForm.getBaUser());
        
        // Only the first pass through the loop can be the importer's first step. Every repeat
        // offers a further file instead.
        boolean step = firstStep;
        boolean done;
        // With the URL source and autoload on, the loop keeps fetching whatever next file the
        // importer asks for, because importOneFile writes that URL back into the form. It stops
        // when the import is done, an error appears, or the source changes to file or zip.
        do { 
            done = importOneFile(step, wsdlImporter, baseUrl, wsdlForm, ams, aes);
            // if the import is not finished and the source is not a zip,
            // more files have to be supplied
            if (!done && aes.isEmpty() && !wsdlForm.getWsdlSource().equals(ZIP_SOURCE)) {
                // Outside the zip source, an unfinished import sets isMore. The next request then
                // takes the Next path in execute instead of starting a new import.
                wsdlForm.setMore(true);
            }
            step = false;
        } while (!done && aes.isEmpty()
                 && wsdlForm.isAutoLoad() && wsdlForm.getWsdlSource().equals(URL_SOURCE));

        if (!done) {
            // Tells the user which file the importer still needs.
            String nextFile = wsdlImporter.getBaseUri();
            if (nextFile != null) {
                ams.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.nextFile", nextFile));
            }
        }
        
        return done;
    }
    
    /**
     * Get a URL that has basic auth setting. 
     * @param aes the errors
     * @param urlStr URL string
     * @param baUser basic auth user
     * @return the URL or null
     */
    public static URL getBasicAuthUrl(ActionErrors aes, String urlStr, String baUser) {
        // The result is null when the URL or the user is blank. It is also null when the URL is
        // malformed, in which case an error is added as well.
        URL result = null;
        if ((!StringUtils.isBlank(urlStr)) 
            && (!StringUtils.isBlank(baUser))) {
            try {
                result = new URL(urlStr);
            } catch (MalformedURLException mfe) {
                WebUtils.addError(aes, mfe);   
            }        
        }
        return result;
    }
    
    /**
     * Imports a file.
     * @param firstStep is this the first step?
     * @param wsdlImporter the WSDL importer
     * @param baseUrl the base URL with basic auth settings.
     * @param wsdlForm form with data.
     * @param ams messages.
     * @param aes errors.
     * @return true if the import is complete.
     */
    private boolean importOneFile(boolean firstStep,
                                  WsdlImporter wsdlImporter,
                                  URL baseUrl,
                                  WsdlPolicyNewForm wsdlForm,
                                  ActionMessages ams,
                                  ActionErrors aes) {
        boolean done;
        // The bytes stay null when the source is unrecognised or when reading failed.
        byte[] wsdlBytes = null;
        String fileName = null;
        FormFile file;
        String wsdlSource = wsdlForm.getWsdlSource();

        // from file
        if (FILE_SOURCE.equals(wsdlSource)) {
            file = wsdlForm.getFile();
            fileName = file.getFileName();

            // Look for a name.
            if (StringUtils.isEmpty(fileName)) {
                // A missing upload is reported against the "file" field. No bytes are read in that
                // case.
                aes.add("file", new ActionMessage("common.error.required"));
            } else {
                try {
                    wsdlBytes = file.getFileData();
                } catch (IOException ioe) {
                    aes.add("file", new ActionMessage(
                            "common.error.fileIOException",
                            fileName, ioe.getMessage()));
                }
            }

            // from zip file
        } else if (ZIP_SOURCE.equals(wsdlSource)) {
            fileName = wsdlForm.getZipEntryName();
            // The entry is read from the zip the importer extracted on an earlier request. The
            // name is the one the user chose from zipEntryNames.
            wsdlBytes = wsdlImporter.getZipEntry(fileName, false);

            // from URL
        } else if (URL_SOURCE.equals(wsdlSource)) {
            String urlStr = wsdlForm.getUrl();
            // The URL string doubles as the file name, so the ".zip" check and the importer's
            // context registration below work on it.
            fileName = urlStr;

            // Look for a URL string.
            if (StringUtils.isEmpty(fileName)) {
                // URL_SOURCE is "url", so the required-field error is attached to the url field.
                aes.add(URL_SOURCE, new ActionMessage("common.error.required"));
            } else {
                String userName = null;
                String password = null;
                URL cmpUrl = null;
                try {
                    cmpUrl = new URL(urlStr);
                } catch (MalformedURLException mfe) {
                    WebUtils.addError(aes, mfe);
                }

                // Basic-auth credentials go with the request only when the target lies in the same
                // auth domain as baseUrl.
                boolean inSameBasicAuthDomainAsPolicy = WebUtils.isInSameAuthDomain(cmpUrl, baseUrl);

                if (inSameBasicAuthDomainAsPolicy) {
                    userName = wsdlForm.getBaUser();
                    password = wsdlForm.getBaPass();
                }

                // Fetch errors are added to aes. getBytes then either takes the bytes or tries the
                // importer's redirect result.
                HttpResult httpResult = WebUtils.getHttpResultFromURL(urlStr, aes, userName, password, wsdlForm.getSslInitiationPolicy());
                wsdlBytes = getBytes(wsdlImporter, wsdlForm, aes, urlStr, userName, password, httpResult, baseUrl);
            }
        }

        String policyName = wsdlForm.getPolicyName();
        done = false;
        boolean abort = false;
        // scan the zip folder and  read first wsdl that can be found in the .zip file
        if ((!ZIP_SOURCE.equals(wsdlSource))  // not importing from an extracted zip folder
                && (aes.isEmpty()) // not having any errors so far
                && (fileName != null) // have a file to import
                && (fileName.toLowerCase().endsWith(".zip"))) { // zip file imported
            List<String> zippedFileList = null;
            int filesCount = 0;
            try {
                // If extraction throws, an error is added and filesCount stays 0. The else branch
                // below then also reports that no WSDL file was found, and the step is aborted.
                wsdlImporter.extractZip(wsdlBytes);
                zippedFileList = wsdlImporter.listWsdlNames();
                Collections.sort(zippedFileList);
                filesCount = zippedFileList.size();
                wsdlForm.setZipEntryNames(zippedFileList);
            } catch (Exception e) {
                WebUtils.addError(aes, e);
            }
            // For example, a zip holding only svc.wsdl is imported straight away. A zip holding
            // svc.wsdl and types.xsd switches the source to zip and stops here, so the user can
            // pick an entry on the next request.
            if (filesCount == 1) {
                // import the only file in the zip file (could be a wsdl or schema)
                fileName = zippedFileList.get(0);                
                wsdlBytes = wsdlImporter.getZipEntry(fileName, false);
            } else if (filesCount > 0) {
                wsdlForm.setWsdlSource(ZIP_SOURCE);
                abort = true;
            } else {
                aes.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.noWsdlFileFound"));
                abort = true;
            }
        }
  
        // This node is used only to validate the labels through setLabels. Any label error is
        // attached to the labels field.
        FSWsdlProjectNode root = new FSWsdlProjectNode();
        List<String> labelList = WebUtils.getLabelList(wsdlForm.getLabels());
        
        try {
            root.setLabels(labelList);
        } catch (ValidationException ve) {
            WebUtils.addError(aes, "labels", ve);
        }

        // The importer is not called when errors exist or the step was aborted.
        if (aes.isEmpty() && !abort) {
            try {
                if (firstStep) {
                    int keyID = 0;
                    // The first step starts a new import with the policy name, labels and upgrade
                    // flag. Later steps call offerWsdl to hand the importer one more file it asked
                    // for.
                    done = wsdlImporter.importWsdl(policyName, null, labelList, wsdlBytes, fileName, wsdlForm.isUpgrade(), false);
                } else {
                    done = wsdlImporter.offerWsdl(fileName, wsdlBytes);
                }

                // Each importer log record is routed through addMessages. Records below SEVERE
                // become messages, and SEVERE or higher become errors.
                for (LogRecord record : wsdlImporter.getLogRecords()) {
                    addMessages(new LogRecord[] {record}, ams, aes);
                }
                boolean working = wsdlImporter.isWorking();
                // When the importer stopped working without logging any error, a generic error is
                // added so the user still sees that the import failed.
                if (!working && aes.isEmpty()) {
                    aes.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.error.general"));
                }
                // A failed first import leaves the form's firstStep flag untouched, so the user
                // stays on the initial form. Otherwise the wizard moves past the first step.
                if (firstStep && !working) {
                    // keep user on this form since import failed.
                } else { // import succeeded or aborted/cancelled
                    wsdlForm.setFirstStep(false);
                }
            } catch (ValidationException ve) {
                ActionMessage message = new ActionMessage("common.msg", ve.getMessage());
                aes.add("policyName", message);
            }
        }

        // When the import is unfinished and was not aborted, the importer's base URI names the
        // next file it needs.
        if (!done && !abort) {
            // prepare for another import
            String nextFile = wsdlImporter.getBaseUri();
            // Registers the file just processed and the next file, then fills the location-context
            // dropdown.
            prepareWsdlContexts(wsdlForm, wsdlImporter, nextFile, fileName);
            if (nextFile != null) {
                if (nextFile.startsWith("http://")
                    || nextFile.startsWith("https://")
                    || nextFile.startsWith("ftp://")) {
                    wsdlForm.setWsdlSource(URL_SOURCE);
                    wsdlForm.setUrl(nextFile);
                } else {
                    wsdlForm.setWsdlSource(FILE_SOURCE);
                }
            }
        }
        
        return done;
    }
    
    /**
     * Get the bytes from a URL result.
     * @param wsdlImporter importer in the session
     * @param wsdlForm the form
     * @param aes the errors
     * @param URLStr the URL string
     * @param userName the user name
     * @param password the password
     * @param httpResult the result
     * @param baseUrl the URL the basic auth credentials belong to
     * @return the bytes
     */
    private byte[] getBytes(WsdlImporter wsdlImporter, WsdlPolicyNewForm wsdlForm, ActionErrors aes, String URLStr, String userName, String password, HttpResult httpResult, URL baseUrl) {
        // On success the result is stored on the importer and its bytes are returned. Otherwise
        // the method looks at the HTTP result the importer holds and retries once if that result
        // is a redirect.
        byte[] wsdlBytes = null;
        if (aes.isEmpty() && httpResult != null) {
            // GET SUCCEEDED,IMPORT THE WSDL
            wsdlImporter.setHttpResult(httpResult);
            wsdlBytes = httpResult.getBytes();
        } else {
            // GET FAILED, IF THE RESPONSECODE IS A REDIRECT, MAKE ANOTHER TRY
            HttpResult wsdlResult = wsdlImporter.getHttpResult();
            if (wsdlResult != null && wsdlResult.isRedirect()) {
                // The retry uses its own error list, so a failed retry adds nothing. The original
                // fetch errors remain in that case.
                ActionErrors aes2 = new ActionErrors();
                
                // getRedirectFileName joins the original file name with the redirect target's
                // directory.
                String redirectName = WsdlPolicyNewAction.getRedirectFileName(URLStr, wsdlResult);
                String redirectUser = null;
                String redirectPass = null;
                try {
                    // Credentials follow the redirect only when its target is in baseUrl's auth
                    // domain. An unparseable target gets none.
                    if (WebUtils.isInSameAuthDomain(new URL(redirectName), baseUrl)) {
                        redirectUser = userName;
                        redirectPass = password;
                    }
                } catch (MalformedURLException mfe) {
                    // no credentials are sent for an unparseable URL
                }
                HttpResult httpResultFromURL = WebUtils.getHttpResultFromURL(redirectName, aes2, redirectUser, redirectPass, wsdlForm.getSslInitiationPolicy());
                if (aes2.isEmpty() && httpResultFromURL != null) {
                    // REDIRECTED GET SUCCEEDED,IMPORT THE WSDL
                    wsdlImporter.setHttpResult(httpResultFromURL);
                    wsdlBytes = httpResultFromURL.getBytes();
                    
                    // DO NOT SHOW ERROR
                    aes.clear();
                }
            }
        }
        
        return wsdlBytes;
    }

    /**
     * Find the redirected file name.
     * 
     * <p> Combines the file name of the original URL with the directory
     * of the final redirected URL.
     * 
     * @param originalURL the url
     * @param wsdlResult the result
     * @return the redirected URL
     */
    public static String getRedirectFileName(String originalURL, HttpResult wsdlResult) {
        URL finalUrl = wsdlResult.getFinalUrl();
        int lastSlash = originalURL.lastIndexOf('/');
        String fileName = originalURL.substring(lastSlash + 1);
        String redirectedUrl = finalUrl.toExternalForm();
        String redirectedDir = redirectedUrl.substring(0, redirectedUrl.lastIndexOf('/') + 1);
        return redirectedDir + fileName;
    }
    
    /**
     * Prepare WSDL contexts for importing and ensuring that it is
     * resolved properly.
     * @param wsdlForm the form
     * @param wsdlImporter the importer
     * @param nextFile the file to process
     * @param lastContextName the file processed last
     */
    private void prepareWsdlContexts(WsdlPolicyNewForm wsdlForm, WsdlImporter wsdlImporter, String nextFile, String lastContextName) {
        // Register both the last file and the next file.
        wsdlImporter.registerParentUri(lastContextName);
        
        // Both URIs are registered before the null check, so the last file is recorded even when
        // nothing comes next.
        wsdlImporter.registerParentUri(nextFile);

        if (nextFile == null) {
            return;
        }
        
        // Extract the name of the next file alone
        // (without the base URI).
        int i = nextFile.lastIndexOf("/");
        // For "dir/a.xsd" the result is "a.xsd". With no slash, or a slash only at index 0, the
        // whole string is kept, so "/a.xsd" stays "/a.xsd".
        if (i <= 0) {
            i = 0;
        } else {
            ++i;
        }
        String file = nextFile.substring(i);
        
        wsdlForm.setNextFile(file);
        
        Collection<String> baseUris = wsdlImporter.getBaseUris();
        // The context dropdown lists every base URI the importer knows, built by
        // WsdlAggregateAddAction.
        List<Pair<String, String>> contexts = WsdlAggregateAddAction.getWsdlContextDropdown(baseUris);
        
        wsdlForm.setWsdlLocContextList(contexts);
    }
    
    /**
     * Get all the operation IDs for an aggregate.
     * 
     * @param nm the node manager
     * @param wsdlForm the form
     * @return the string array of IDs.
     */
    private String[] getCurrentOpIds(NamespaceManager nm, WsdlPolicyNewForm wsdlForm) {
        List<Integer> opids = new ArrayList<>();
        // populate existing operations as default selections
        try {
            // If the node is unbound, the exception is logged at finer and the empty list stands,
            // so nothing is preselected.
            opids = nm.getAggregateOperationIds(wsdlForm.getWsdlPolicyID());
        } catch (UnboundNodeException une) {
            LW.finer("Error finding node", une);
        }
        int len = opids.size();
        String[] opidsArr = new String[len];
        for (int i = 0; i < len; ++i) {
            // The ids are converted to strings to match the form's selectedOperations values.
            opidsArr[i] = opids.get(i).toString();
        }
        return opidsArr;
    }
    
    /**
     * Does the list of operations contain an overloaded operation?
     * @param operationNodes the list of nodes.
     * @return true if there is an overloaded operation.
     */
    private boolean containsOverloadedOperation(List<FSOperationNode> operationNodes) {
        // Returns true at the first repeated display name. For example, ["get", "put", "get"]
        // returns true at the third entry.
        List<String> names = new ArrayList<>();
        for (FSOperationNode opNode : operationNodes) {
            String name = opNode.getDisplayName();
            if (names.contains(name)) {
                return true;
            }
            names.add(name);
        }
        return false;
    }
    
    /**
     * Populate the aggregate settings, using an aggregate WSDL
     * and operation selections to populate the values.
     * @param wsdlForm form with data
     */
    private void populateAggregateSettings(WsdlPolicyNewForm wsdlForm) {
        NamespaceManager nm = NamespaceManager.getInstance();
        // The aggregate must exist. Its name is shown on the settings page.
        FSAggregateWsdlNode node = (FSAggregateWsdlNode)nm.getNodeById(wsdlForm.getWsdlAggregateId());
        WsdlDetails factory = null;
        wsdlForm.setWsdlAggregateName(node.getDisplayName());
        try {
            // Build the operation list from the selected operations.
            String[] opidStrs = wsdlForm.getSelectedOperations();
            // Builds the comma-separated opList, such as "3,7,12", which createFromAggregate
            // splits on the next request. It also builds the integer set used for the lookups
            // below.
            StringBuilder opidsStr = new StringBuilder();
            Set<Integer> opIDs = new HashSet<>();
            for (int i = 0; i < opidStrs.length; ++i) {
                if (i > 0) {
                    opidsStr.append(",");
                }
                opidsStr.append(opidStrs[i]);
                // A non-numeric id throws NumberFormatException here. The outer catch logs it,
                // leaving the form only partly filled.
                opIDs.add(new Integer(opidStrs[i]));
            }
            wsdlForm.setOpList(opidsStr.toString());
            WsdlInfo[] wsdlInfos = nm.getWsdlsWithOperations(node, opIDs);
            // The virtual directory is the display name of the parent of the node containsAnyOf
            // returns, or empty when there is no parent.
            Node parent = nm.getParent(nm.containsAnyOf(node, opIDs));
            String virtualDirectory = (parent == null) ? "" : parent.getDisplayName();

            // An upgrade takes its details from the existing policy. A new policy uses details
            // only when the operations come from exactly one WSDL; several WSDLs leave factory
            // null.
            if (wsdlForm.isUpgrade()) {
                // Set these items from the parent WSDL.
                factory = nm.getWsdlDefinition(wsdlForm.getWsdlPolicyID(), virtualDirectory);
            } else {
                if (wsdlInfos.length == 1 && wsdlInfos[0] != null) {
                    factory = SchemaElementHelper.getDetails(wsdlInfos[0], virtualDirectory);
                }
            }

            populateNamespaces(wsdlForm, factory, wsdlInfos);

            // With no details, every name defaults to the policy name: policy "Orders" gives
            // service, port, binding and port type all "Orders". The definition is left unset.
            if (factory == null) {
                // No details available, default the names to the policy name.
                wsdlForm.setService(wsdlForm.getPolicyName());
                wsdlForm.setPort(wsdlForm.getPolicyName());
                wsdlForm.setBinding(wsdlForm.getPolicyName());
                wsdlForm.setPortType(wsdlForm.getPolicyName());
            } else {
                wsdlForm.setDefinition(factory.getBaseUri());
                wsdlForm.setService(factory.getServiceName());
                wsdlForm.setPort(factory.getPortName());
                wsdlForm.setBinding(factory.getBindingName());
                wsdlForm.setPortType(factory.getPortTypeName());
            }
        } catch (Exception e) {
            // Any exception is logged at finer and swallowed, so the form keeps whatever was set
            // before it.
            LW.finer("Error finding node", e);
        }
    }
    
    /**
     * Populate the aggregate tree list.
     * @param wsdlForm form with data.
     */
    @SuppressWarnings("unchecked")
    private void populateAggregateTree(WsdlPolicyNewForm wsdlForm) {
        NamespaceManager nm = NamespaceManager.getInstance();
        // The tree runs from the aggregate's child domain nodes, to virtual directory roots, to
        // ports from PortInfo, to operations. Each level is sorted by display name.
        FSAggregateWsdlNode node = (FSAggregateWsdlNode)nm.getNodeById(wsdlForm.getWsdlAggregateId());
        wsdlForm.setWsdlAggregateName(node.getDisplayName());
        try {
            // populate existing operations as default selections
            if (wsdlForm.isUpgrade()) {
                String[] opidsArr = getCurrentOpIds(nm, wsdlForm);
                wsdlForm.setSelectedOperations(opidsArr);
            }
            List<Node> domainChildNodes = nm.getChildNodes(node);
            domainChildNodes.sort(NODE_COMPARATOR);
            List<TreeNode> vdNodeList = new ArrayList<>(domainChildNodes.size());
            for (Node domainNode : domainChildNodes) {
                List<Node> portChildNodes = nm.getVirtualDirectoryRootNodes(domainNode.getId());
                portChildNodes.sort(NODE_COMPARATOR);
                List<TreeNode> serviceNodeList = new ArrayList<>(portChildNodes.size());
                for (Node virtualDirNode : portChildNodes) {
                    PortInfo[] serviceArray = nm.getWsdlArray(virtualDirNode.getId());
                    List<TreeNode> portNodeList = new ArrayList<>(serviceArray.length);
                    for (PortInfo wi : serviceArray) {
                        List<FSOperationNode> operationChildNodes;
                        operationChildNodes = nm.getOperations(wi.getNodeId());
                        operationChildNodes.sort(NODE_COMPARATOR);
                        // Message children are added only when operation names repeat within one
                        // port.
                        boolean includeMessage = containsOverloadedOperation(operationChildNodes);

                        List<TreeNode> operNodeList = new ArrayList<>(operationChildNodes.size());

                        addOperationNodes(nm, operationChildNodes, operNodeList, includeMessage);

                        TreeNode portNode = new TreeNode(
                                    wi.getPortName(), operNodeList, false, null,
                                    null, true);
                        portNodeList.add(portNode);
                    }
                    TreeNode serviceNode = new TreeNode(
                            virtualDirNode.getDisplayName(), portNodeList, false, null,  null, true);
                    serviceNodeList.add(serviceNode);
                }
                // finally, build the tree for this node
                TreeNode gwsNode = new TreeNode(
                        domainNode.getDisplayName(), serviceNodeList, false,  null, null, true);
                vdNodeList.add(gwsNode);
            }
            // The top level is sorted again, this time on the TreeNode "contents" property.
            WebUtils.sortByProperty(vdNodeList, TreeNode.class, "contents", true);
            wsdlForm.setAggregateWsdlNodeList(vdNodeList);
        } catch (Exception e) {
            LW.finer("Error finding node", e);
        }
    }

    /**
     * Add operations nodes.
     * @param nm the node manager
     * @param opList the list of operation nodes
     * @param result the output list to which tree nodes are added.
     * @param containsOverloadedOperation is there overloading?
     * @throws UnboundNodeException for errors
     */
    private void addOperationNodes(NamespaceManager nm,
                                   List<FSOperationNode> opList,
                                   List<TreeNode> result,
                                   boolean containsOverloadedOperation)
    throws UnboundNodeException {
        
        for (FSOperationNode opNode : opList) {
            // For an overloaded operation, add the message names of the input type
            // to differentiate the operation for the user.
            List<TreeNode> msgNodeList = new ArrayList<>();
            if (containsOverloadedOperation) {
                // Only the first message of type 0 is shown under an overloaded operation.
                FSMessageNode[] reqMsgNodes = nm.getMessagesOfType(opNode, 0);
                FSMessageNode firstInputMsg = reqMsgNodes[0];
                TreeNode inputMsgNode = new TreeNode(firstInputMsg.getDisplayName(), Collections.emptyList(), false, null, null, false);
                msgNodeList.add(inputMsgNode);
            }
            
            String opid = opNode.getId().toString();
            // The property name "selectedOperations" and the operation id as value make ticked
            // boxes submit into the form's selectedOperations.
            TreeNode opTreeNode = new TreeNode(opNode.getDisplayName(), msgNodeList, false, "selectedOperations", opid, true);
            result.add(opTreeNode);
        }
    }

    /**
     * Populate the namespace dropdown.
     * @param wsdlForm form with data.
     * @param factory WSDL details factory.
     * @param wsdlInfos the list of WSDLs.
     */
    private void populateNamespaces(WsdlPolicyNewForm wsdlForm,
                                    WsdlDetails factory,
                                    WsdlInfo[] wsdlInfos) {
        // list namespaces available for these selected operations
        try {
            // Namespaces are collected in file order. The contains check keeps duplicates and
            // nulls out.
            List nsList = new ArrayList();
            for (WsdlInfo wsdlInfo : wsdlInfos) {
                for (WsdlFile wsdlFile : wsdlInfo.getFiles().values()) {
                    String namespace = SchemaElementHelper.readDefinition(wsdlFile).getTargetNamespace();
                    if (namespace != null && !nsList.contains(namespace)) {
                        nsList.add(namespace);
                    }
                }
            }
            if (wsdlForm.isUpgrade()) {
                // For an upgrade, the existing policy's namespace is put first in the list if it
                // is not already there.
                String upgradeNamespace = factory.getTargetNamespace();
                if (!nsList.contains(upgradeNamespace)) {
                    nsList.add(0, upgradeNamespace);
                }
            }
            if (nsList.isEmpty()) {
                // chooseNamespace is only ever switched off here, never on.
                wsdlForm.setChooseNamespace(false);
            }
            if (factory != null) {
                // The factory's target namespace becomes the preselected choice.
                wsdlForm.setWsdlNamespace(factory.getTargetNamespace());
            }
            wsdlForm.setWsdlNamespaceList(nsList);
        } catch (Exception e) {
            // Errors such as a file whose definition cannot be read are logged and swallowed, and
            // the namespace list is then not set.
            LW.finer("Error populating Namespaces", e);
        }
    }

    /**
     * Validate that selected operations have been chosen.
     * @param wsdlForm form with data.
     * @param aes errors
     */
    private void validateOperations(WsdlPolicyNewForm wsdlForm, ActionErrors aes) {
        // A null selection and an empty one are treated alike.
        if (wsdlForm.getSelectedOperations() == null  || 
            wsdlForm.getSelectedOperations().length == 0) {
            aes.add(ActionMessages.GLOBAL_MESSAGE, 
                new ActionMessage("common.error.nothingSelected"));
        }       
    }
    
    /**
     * Create a WSDL from an aggregate WSDL.
     * @param wsdlForm form with data.
     * @param ams messages.
     * @param aes errors.
     */
    private void createFromAggregate(WsdlPolicyNewForm wsdlForm,
                                     ActionMessages ams,
                                     ActionErrors aes) {
        String[] opidsArr;
        String opList = wsdlForm.getOpList();
        // opList carries the selection from populateAggregateSettings across the settings page. A
        // null opList gives an empty selection.
        if (opList == null) {
            opidsArr = new String[0];
        } else {
            opidsArr = opList.split(",");
        }
        wsdlForm.setSelectedOperations(opidsArr);   
        
        // All five fields are checked before returning, so every missing one gets its own field
        // error in a single pass.
        if (StringUtils.isEmpty(wsdlForm.getWsdlNamespace())) {
            aes.add("wsdlNamespace", new ActionMessage("common.error.required"));
        }
        if (StringUtils.isEmpty(wsdlForm.getService())) {
            aes.add("service", new ActionMessage("common.error.required"));
        }
        if (StringUtils.isEmpty(wsdlForm.getPort())) {
            aes.add("port", new ActionMessage("common.error.required"));
        }
        if (StringUtils.isEmpty(wsdlForm.getBinding())) {
            aes.add("binding", new ActionMessage("common.error.required"));
        }
        if (StringUtils.isEmpty(wsdlForm.getPortType())) {
            aes.add("portType", new ActionMessage("common.error.required"));
        }

        if (!aes.isEmpty()) {
            // Form results unusable, force them to re-enter something.
            return;
        }
        
        List<Integer> operations = new ArrayList<>(opidsArr.length);
        for (String opid : opidsArr) {
            Integer i = new Integer(opid);
            operations.add(i);
        }
        
        // The creation call fills this list. The records are turned into messages even when
        // creation throws.
        List<LogRecord> logs = new ArrayList<>();
        try {
            List<String> labelIDs = WebUtils.getLabelList(wsdlForm.getLabels());    
            Integer gws = wsdlForm.getWsdlAggregateId();
            NamespaceManager.getInstance().createAggregateWsdlNodeFromWsdl(gws,
                    wsdlForm.getPolicyName(), null, labelIDs, wsdlForm.isUpgrade(), wsdlForm.getWsdlNamespace(),
                    operations, logs, wsdlForm.getDefinition(), wsdlForm.getService(),
                    wsdlForm.getPort(), wsdlForm.getBinding(), wsdlForm.getPortType());
        } catch (Exception e) {
            LW.finer("Exception creating WSDL from aggregate", e);
            // A failure is both logged and shown to the user as an error.
            WebUtils.addError(aes, e);
        }
        
        LogRecord[] logRecords = logs.toArray(new LogRecord[0]);
        addMessages(logRecords, ams, aes);
    }

    /**
     * Add messages.
     * 
     * @param logRecords source
     * @param ams target messages
     * @param aes target errors
     */
    static void addMessages(LogRecord[] logRecords, ActionMessages ams, ActionErrors aes) {
        for (LogRecord record : logRecords) {
            String msg = record.getMessage();
            Level level = record.getLevel();
            // Records below SEVERE become messages and the rest become errors. For example,
            // WARNING (900) becomes a message, while SEVERE (1000) becomes an error.
            if (level.intValue() < Level.SEVERE.intValue()) {
                ActionMessage message = new ActionMessage("common.msg", msg);
                ams.add(ActionMessages.GLOBAL_MESSAGE, message);
            } else {
                ActionMessage error = new ActionMessage("common.msg", msg);
                aes.add(ActionMessages.GLOBAL_MESSAGE, error);
            }
        }
    }
}
