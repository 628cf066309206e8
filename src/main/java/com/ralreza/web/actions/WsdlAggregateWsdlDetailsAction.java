/*
 * Serves the detail page of a WSDL aggregate. Depending on the mapping parameter, execute either
 * writes one stored document of the aggregate straight to the response as XML, or fills the form
 * with the aggregate's document names. Each name is tagged with its position in the stored list,
 * so a later document request can fetch it by that index.
 */
package com.ralreza.web.actions;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.wsdl.WsdlInfoException;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlAggregateWsdlDetailsForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Provides handling methods for WSDL details action.
 *
 */
public class WsdlAggregateWsdlDetailsAction extends Action {

    /**
     * Audit logger; lookup failures in this class are only logged at finer level.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Displays WSDL details.
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return forward
     * @throws Exception
     */
    public ActionForward execute(
            ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        WsdlAggregateWsdlDetailsForm wsdlDetailsForm = (WsdlAggregateWsdlDetailsForm) form;
        // After a successful stream the response is already written, so null tells Struts not to
        // forward; when errors exist, the normal forward shows them.
        if ("document".equals(mapping.getParameter())) {
            streamDocument(wsdlDetailsForm, response, errors);
            if (errors.isEmpty()) {
                return (null);
            }
        } else {
            populateForm(wsdlDetailsForm, request);
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Streams a document to a browser.
     *
     * @param form     form
     * @param response response
     * @param errors   errors
     */
    private void streamDocument(
            WsdlAggregateWsdlDetailsForm form, HttpServletResponse response, ActionErrors errors) {
        byte[] content;
        try {
            Integer libraryId = form.getAggregateId();
            String rootName = form.getWsdlName();
            // The index is a position in the array that getWsdlNames returns for the same library
            // and root, as set in populateForm.
            int index = form.getDocumentIndex();
            content = NamespaceManager.getInstance().getWsdlContent(libraryId, rootName, index);

            WebUtils.streamToBrowser(content, response, errors, "text/xml; charset=\"utf-8\"");
        } catch (WsdlInfoException ex) {
            logger.finer("Error finding WSDL document");
        }
    }

    /**
     * Populates a request for WSDL details.
     *
     * @param form    form
     * @param request request
     */
    private void populateForm(WsdlAggregateWsdlDetailsForm form, HttpServletRequest request) {
        try {
            Integer libraryId = form.getAggregateId();
            String rootName = form.getWsdlName();
            String[] documents = NamespaceManager.getInstance().getWsdlNames(libraryId, rootName);
            List<WsdlAggregateWsdlDetailsForm.Document> docsList = new ArrayList<WsdlAggregateWsdlDetailsForm.Document>(documents.length);

            for (int i = 0; i < documents.length; i++) {
                String document = documents[i];
                // Documents without a name get a localized placeholder label.
                if (StringUtils.isEmpty(document)) {
                    document = WebUtils.lookupMessage("wsdlAggregateWsdlDetails.document.noName");
                }

                WsdlAggregateWsdlDetailsForm.Document doc = new WsdlAggregateWsdlDetailsForm.Document();
                // The index is fixed before sorting, so sorting by name does not change which
                // document a row streams.
                doc.setIndex(i);
                doc.setName(document);
                docsList.add(doc);
            }

            WebUtils.sortByProperty(docsList, WsdlAggregateWsdlDetailsForm.Document.class, "name", true);
            form.setList(docsList);
        } catch (WsdlInfoException ex) {
            logger.finer("Error finding WSDL info", ex);
        }
    }

}
