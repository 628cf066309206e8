/*
 * Runs one Struts step of a WSDL import into an aggregate WSDL library node, which can span
 * several requests. execute keeps one WsdlImporter in the HTTP session, so follow-up requests (the
 * form's more flag) offer further referenced documents to the same import; a new import resets or
 * creates that importer. importFile loops over importOneFile, which reads bytes from an upload, a
 * zip entry or a URL, names and validates the WSDL, runs the import and, when another document is
 * wanted, points the form at it. In import-and-validate mode the default library is used, and a
 * WS-I report is put on the form after a complete import.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.schema.WsdlValidator;
import com.ralreza.server.process.wsdl.OperationKeys;
import com.ralreza.server.process.wsdl.WsdlImporter;
import com.ralreza.server.process.wsdl.WsdlInfoException;
import com.ralreza.server.wsi.WSIReport;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlAggregateAddForm;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.belronor.WSIException;

/**
 * Action class used to import WSDL documents into an Aggregate Wsdl
 */
public class WsdlAggregateAddAction extends Action {

    /**
     * Audit logger for the failures this class only logs at finer level instead of reporting them
     * as form errors.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Name of the library node looked up or created for import-and-validate requests.
     */
    public static final String DEFAULT_WSDL_LIBRARY = "DEFAULT";
    /**
     * Label of the leading placeholder entry, whose value is empty, in the context dropdown.
     */
    private static final String DROPDOWN_SELECT_MESSAGE = "-";
    /**
     * Values of the form's wsdlSource property; importFile and importOneFile compare against them,
     * and importOneFile writes them back to steer the next step.
     */
    private static final String FILE_SOURCE = "file";
    private static final String URL_SOURCE = "url";
    private static final String ZIP_SOURCE = "zip";


    /**
     * Method execute
     *
     * @param mapping  mapping
     * @param form     form
     * @param request  request
     * @param response response
     * @return ActionForward
     * @throws Exception throws Exception
     */
    public ActionForward execute(
            ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        WsdlAggregateAddForm wsdlForm = (WsdlAggregateAddForm) form;
        String outcome = "success";

        // The mapping parameter picks the mode: upgrade and importAndValidate only set flags on
        // the form (the latter also the default library id) and forward to success without
        // importing; any other value runs one import step.
        String parameter = mapping.getParameter();
        if ("upgrade".equals(parameter)) {
            wsdlForm.setUpgrade(true);
        } else if ("importAndValidate".equals(parameter)) {
            wsdlForm.setImportAndValidate(true);
            FSAggregateWsdlNode node = getOrCreateDefaultLibrary();
            wsdlForm.setId(node.getId());
        } else {
            boolean firstFile;
            // One importer per session carries the documents between requests; a new import (more
            // is false) resets it or stores a new one, while a follow-up request reuses it as is.
            WsdlImporter importer = (WsdlImporter) request.getSession().getAttribute("WSDL_IMPORTER_ATTRIBUTE");
            if (wsdlForm.isMore()) {
                firstFile = false;
            } else {
                if (importer != null) {
                    importer.reset();
                } else {
                    importer = new WsdlImporter();
                    request.getSession().setAttribute("WSDL_IMPORTER_ATTRIBUTE", importer);
                }
                firstFile = true;
            }

            // True only when the aggregate is complete; false with no errors means another
            // document must still be supplied.
            boolean firstProcessingStepDone = importFile(firstFile, importer, wsdlForm, messages, errors);
            if (firstProcessingStepDone && errors.isEmpty()) {
                // just pass the ID into the request ...
                request.setAttribute("id", wsdlForm.getId());
                // WS-I validation runs only after a complete, error-free import in
                // import-and-validate mode.
                if(wsdlForm.isImportAndValidate()) {
                    try {
                        // wsi validation ...
                        doWsiValidation(wsdlForm);
                    } catch (Throwable ex) {
                        // so wrong, so ugly, generate dummy wsi report in case of any
                        // unexpected exception raised while wsi processing
                        WSIReport dummyWsiReport = new WSIReport();
                        wsdlForm.setWsiReport(dummyWsiReport);
                        // Tells the view that the empty report holds no results.
                        wsdlForm.setNoResultsAvailable(true);
                    }
                }
            }

            // A finished import drops the importer's caches and forwards to success; an unfinished
            // one forwards to more so the user can supply the next file.
            if (firstProcessingStepDone) {
                importer.clearCaches();
                outcome = "success";
            } else {
                outcome = "more";
            }
        }
        // The basic-auth password is cleared from the form before forwarding, so the rendered page
        // carries no password.
        wsdlForm.setBaPass(null);

        return WebUtils.findForward(request, mapping, outcome, errors);
    }

    /**
     * Executes a complete WSI validation for the wsdl document of the given WSDL library and stores a corresponding
     * report in the form.
     *
     * @param wsdlAggregateAddForm form
     */
    private void doWsiValidation(WsdlAggregateAddForm wsdlAggregateAddForm) {
        // The library id and root WSDL name set during the import select what is validated.
        Integer wsdlLibraryId = wsdlAggregateAddForm.getId();
        String rootName = wsdlAggregateAddForm.getWsdlName();

        try {
            // Checked failures are only logged and leave any earlier report on the form; unchecked
            // ones propagate to the Throwable catch in execute.
            wsdlAggregateAddForm.setWsiReport(WsdlValidator.getWsiReport(wsdlLibraryId, rootName));
        } catch (WsdlInfoException ex) {
            logger.finer("Error getting WSDL documents from WSDL library", ex);
        } catch (WSIException ex) {
            logger.finer("Error validating WSDL documents", ex);
        }
    }

    /**
     * Finds or Creates an FSAggregateWsdlNode with the name specified with {@link WsdlAggregateAddAction#DEFAULT_WSDL_LIBRARY}
     *
     * @return the default library node, or null if it could not be created
     */
    private FSAggregateWsdlNode getOrCreateDefaultLibrary() {
        NamespaceManager manager = NamespaceManager.getInstance();
        // Looked up by name and node type; if absent it is created with an empty second argument,
        // and a creation failure is logged and yields null.
        FSAggregateWsdlNode wsdlLibrary = (FSAggregateWsdlNode) manager.findProjectNode(DEFAULT_WSDL_LIBRARY, NodeType.FS_AGGREGATE_WSDL_NODE);
        if (wsdlLibrary == null) {
            try {
                wsdlLibrary = manager.createAggregateWsdlNode(DEFAULT_WSDL_LIBRARY, "");
            } catch (Exception ex) {
                logger.finer("could not create default library node!");
            }
        }

        return wsdlLibrary;
    }

    /**
     * Handles an import step for the current request.
     *
     * @param firstFile   first file flag
     * @param importer    importer object
     * @param form        form
     * @param messages    messages
     * @param errors      errors
     * @return true if import succeeded
     */
    private boolean importFile(
            boolean firstFile, WsdlImporter importer, WsdlAggregateAddForm form, ActionMessages messages, ActionErrors errors) {
        boolean succeeded;
        // Built once from the URL and user first entered; getBytes compares each later URL against
        // it to decide whether to send the credentials.
        URL url = WsdlPolicyNewAction.getBasicAuthUrl(errors, form.getUrl(), form.getBaUser());

        boolean forceManualLoad;
        // Passes after the first offer referenced documents. forceManualLoad is set when the
        // import is unfinished, has no errors and is not waiting for a zip entry choice; more is
        // then set so the next request continues this import. With autoLoad on and wsdlSource left
        // at url, the loop runs again at once instead of returning.
        do {
            succeeded = importOneFile(firstFile, importer, url, form, messages, errors);
            firstFile = false;
            forceManualLoad = !succeeded && errors.isEmpty() && !form.getWsdlSource().equals(ZIP_SOURCE);
            if (forceManualLoad) {
                form.setMore(true);
            }
        } while (forceManualLoad && form.isAutoLoad() && form.getWsdlSource().equals(URL_SOURCE));

        // When unfinished, the importer's base URI is shown as the next file to provide.
        if (!succeeded) {
            String nextUri = importer.getBaseUri();
            if (nextUri != null) {
                messages.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("newWsdlPolicy.nextFile", nextUri));
            }
        }

        return succeeded;
    }

    /**
     * Handles an import step for one file.
     *
     * @param firstFile  first file flag
     * @param importer   importer object
     * @param url        url
     * @param form       form
     * @param messages   messages
     * @param errors     errors
     * @return true if import succeeded
     */
    private boolean importOneFile(
            boolean firstFile, WsdlImporter importer, URL url, WsdlAggregateAddForm form, ActionMessages messages, ActionErrors errors) {
        byte[] bytes = null;
        String fileName;
        // The byte source follows wsdlSource; any value other than file or zip is read as a URL.
        String wsdlSource = form.getWsdlSource();
        if (FILE_SOURCE.equals(wsdlSource)) {
            fileName = form.getFile().getFileName();
            // A missing upload is reported under the file property, and bytes stay null.
            if (StringUtils.isEmpty(fileName)) {
                errors.add(FILE_SOURCE, new ActionMessage("common.error.required"));
            } else {
                try {
                    bytes = form.getFile().getFileData();
                } catch (IOException e) {
                    errors.add(FILE_SOURCE, new ActionMessage("common.error.fileIOException", fileName, e.getMessage()));
                }
            }
        } else if (ZIP_SOURCE.equals(wsdlSource)) {
            fileName = form.getZipEntryName();
            boolean rootOnly = false;
            // Entries come from the archive extracted into the importer by an earlier request;
            // rootOnly is passed as false.
            bytes = importer.getZipEntry(fileName, rootOnly);
        } else {
            fileName = form.getUrl();
            bytes = getBytes(url, form, errors, fileName);
        }

        String wsdlName = form.getWsdlName();
        // Naming happens only for the first file; later files join the aggregate already started.
        if (firstFile) {

            if (form.isImportAndValidate()) {
                // Derives a name from the file name: keep what follows the last slash and the last
                // backslash, then cut at the first '?' and the first '.'. For example,
                // a/b/Orders.v2.wsdl?x=1 becomes Orders.v2.wsdl?x=1, then Orders.v2.wsdl, then
                // Orders.
                String basicName = fileName;
                int index = basicName.lastIndexOf("/");

                // A separator at the very end is left in place, since cutting after it would give
                // an empty name.
                if ((index >= 0) && (index < (basicName.length() - 1))) {
                    basicName = basicName.substring(index + 1);
                }

                index = basicName.lastIndexOf("\\");

                if ((index >= 0) && (index < (basicName.length() - 1))) {
                    basicName = basicName.substring(index + 1);
                }

                index = basicName.indexOf("?");

                if (index >= 0) {
                    basicName = basicName.substring(0, index);
                }

                index = basicName.indexOf(".");

                if (index >= 0) {
                    basicName = basicName.substring(0, index);
                }

                wsdlName = basicName;

                // If the name is taken, suffixes from 2 upward are tried (Orders, Orders2,
                // Orders3, ...), and the first name that validateName accepts ends the loop.
                for (int i = 2; i < 1000; i++) {
                    try {
                        // check if WSDL_NAME already in use...
                        OperationKeys.validateName(wsdlName, form.isUpgrade(), form.getId());

                        break;
                    } catch (ValidationException ex) {
                        // yes, try variations
                        wsdlName = basicName + i;
                    }
                }

                form.setWsdlName(wsdlName);
            } else {
                // A typed name is checked only outside upgrade mode; a rejection is reported under
                // wsdlName, and the import below then does not run because it requires no errors.
                if (!form.isUpgrade()) {
                    try {
                        OperationKeys.validateName(wsdlName, form.isUpgrade(), form.getId());
                    } catch (ValidationException e) {
                        WebUtils.addError(errors, "wsdlName", e);
                    }
                }
            }
        }

        boolean succeeded = false;
        boolean zipProcessed = false;
        // An uploaded or downloaded .zip, matched case-insensitively, is unpacked instead of
        // imported; its sorted WSDL names fill the form, and the source switches to zip so the
        // user picks an entry next. zipProcessed then skips both the import and the next-URI
        // handling, even if extraction failed.
        if (!ZIP_SOURCE.equals(wsdlSource) && errors.isEmpty() && fileName.toLowerCase().endsWith(".zip")) {
            try {
                importer.extractZip(bytes);

                // populate UI

                List<String> names = importer.listWsdlNames();
                Collections.sort(names);
                form.setZipEntryNames(names);

                if (!form.getZipEntryNames().isEmpty()) {
                    form.setWsdlSource(ZIP_SOURCE);
                }
            } catch (Exception ex) {
                WebUtils.addError(errors, ex);
            }
            zipProcessed = true;
        }

        // Errors from reading the bytes or from checking the name prevent any import call.
        if (errors.isEmpty() && !zipProcessed) {

            try {
                // The first file starts the aggregate with the form's id, name, description and
                // upgrade flag; later files are offered to the import already running.
                if (firstFile) {
                    succeeded = importer.runAggregate(form.getId(), wsdlName, form.getWsdlDescription(), bytes, fileName, form.isUpgrade());
                } else {
                    succeeded = importer.offerWsdl(fileName, bytes);
                }
                // The importer's log records become messages or errors; if the importer is not
                // working and none of them is an error, a general error is added so the failure is
                // visible.
                WsdlPolicyNewAction.addMessages(importer.getLogRecords(), messages, errors);
                boolean working = importer.isWorking();

                if (!working && errors.isEmpty()) {
                    errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("newWsdlPolicy.error.general"));
                }

                // firstStep is cleared once past the first file, or when the importer reports it
                // is working.
                if (!firstFile || working) {
                    form.setFirstStep(false);
                }
            } catch (ValidationException e) {
                errors.add("wsdlName", new ActionMessage("common.msg", e.getMessage()));
            }
        }

        // For an unfinished import, the importer's base URI is the next document wanted; http,
        // https and ftp URIs switch the form to URL input with that address filled in, and any
        // other URI switches it to file upload.
        if (!succeeded && !zipProcessed) {
            String nextUri = importer.getBaseUri();
            prepareWsdlContexts(form, importer, nextUri, fileName);

            if (nextUri != null) {
                if (nextUri.startsWith("http://") || nextUri.startsWith("https://") || nextUri.startsWith("ftp://")) {
                    form.setWsdlSource(URL_SOURCE);
                    form.setUrl(nextUri);
                } else {
                    form.setWsdlSource(FILE_SOURCE);
                }
            }
        }

        return succeeded;
    }

    /**
     * Gets bytes
     *
     * @param previousUrl URL the basic auth credentials belong to
     * @param form    form
     * @param errors  the errors
     * @param text    text
     * @return byte array
     */
    private byte[] getBytes(URL previousUrl, WsdlAggregateAddForm form, ActionErrors errors, String text) {
        byte[] bytes = null;

        // Empty input is reported under the url property and gives null bytes.
        if (StringUtils.isEmpty(text)) {
            errors.add(URL_SOURCE, new ActionMessage("common.error.required"));
        } else {
            URL url = null;
            String baUser;
            String baPass;
            try {
                // A malformed URL is added as an error and leaves url null.
                url = new URL(text);
            } catch (MalformedURLException e) {
                WebUtils.addError(errors, e);
            }
            // Credentials from the form are sent only when this URL is in the same auth domain as
            // the first one; otherwise the download gets null user and password.
            if (WebUtils.isInSameAuthDomain(url, previousUrl)) {
                baUser = form.getBaUser();
                baPass = form.getBaPass();
            } else {
                baUser = null;
                baPass = null;
            }
            // The form's SSL initiation policy is passed to the download in both cases.
            bytes = WebUtils.getBytesFromURL(text, errors, baUser, baPass, form.getSslInitiationPolicy());
        }

        return bytes;
    }


    /**
     * Prepares WSDL contexts.
     *
     * @param form     form
     * @param wsdlImporter    wsdlImporter
     * @param parentUri    parent uri
     * @param uri      uri
     */
    private void prepareWsdlContexts(WsdlAggregateAddForm form, WsdlImporter wsdlImporter, String parentUri, String uri) {
        // Both URIs are registered before the null check, so the requested one is recorded even
        // when no further document is wanted.
        wsdlImporter.registerParentUri(uri);
        wsdlImporter.registerParentUri(parentUri);

        if (parentUri == null) {
            return;
        }
        // Only the last path segment is displayed, so a/b/types.xsd shows as types.xsd; a URI
        // whose only slash is at index 0 keeps the whole string.
        int pos = parentUri.lastIndexOf("/");
        String displayUri = parentUri.substring(pos > 0 ? pos + 1 : 0);
        form.setNextFile(displayUri);
        // Every base URI the importer knows feeds the context dropdown.
        Collection<String> uris = wsdlImporter.getBaseUris();
        form.setWsdlLocContextList(getWsdlContextDropdown(uris));
    }

    /**
     * Gets wsdl context dropdown
     *
     * @param rawDropdowns raw dropdowns
     * @return wsdl context dropdown
     */
    public static final List<Pair<String, String>> getWsdlContextDropdown(Collection<String> rawDropdowns) {
        // Each URI becomes a pair with the same value and label, after a placeholder pair with an
        // empty value and the '-' label; the whole list is then sorted by the pair's first
        // element.
        List<String> rawDropdownList = new ArrayList<String>(rawDropdowns);
        List<Pair<String, String>> newDropdowns = new ArrayList<Pair<String, String>>(rawDropdownList.size());

        Pair<String, String> first = new Pair<String, String>("", DROPDOWN_SELECT_MESSAGE);
        newDropdowns.add(first);

        for (String string : rawDropdownList) {
            Pair<String, String> opt = new Pair<String, String>(string, string);
            newDropdowns.add(opt);
        }

        WebUtils.sortByProperty(newDropdowns, Pair.class, "first", true);

        return newDropdowns;
    }


}
