/*
 * Prepares and performs the publication of a WSDL project's services to a UDDI registry, choosing
 * the step from the Struts mapping parameter. Both steps first load the project node by the form's
 * id and attach its UI wrapper to the form for display. The "init" step runs a UDDI inquiry on the
 * project's WSDL info and turns the services it finds into form rows, then loads the ACL dropdown.
 * The "submit" step copies the form into a UDDIPublishInfo, publishes it and shows the returned
 * business key. Any exception becomes a global error message plus an audit warning.
 */
package com.ralreza.web.actions;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.uddi.UddiInquiryClient;
import com.ralreza.server.process.uddi.UDDIPublishInfo;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.UDDIPublishForm;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action to support the publish of services to UDDI
 */
public class UDDIPublishAction extends Action {
    private static final TypedLogger  logger  = LoggingManager.getInstance().getAuditLogger();

    /**
     * Copies the business fields and the port-URL flag, then appends the form's service rows to
     * the publish info in list order.
     */
    private void copyToPublishInfo(UDDIPublishForm uddiPublishForm, UDDIPublishInfo directoryInfo) {
        directoryInfo.setBusinessName(uddiPublishForm.getBusinessName());
        directoryInfo.setBusinessDescription(uddiPublishForm.getBusinessDesc());
        directoryInfo.setBusinessKey(uddiPublishForm.getBusinessKey());
        directoryInfo.setUseWsdlPortUrl(uddiPublishForm.isUseWsdlPortUrl());
        for (UDDIPublishInfo.UDDIServiceInfo entry : uddiPublishForm.getServiceList()) {
            directoryInfo.addService(entry);
        }
    }

    /**
     * Entry point for the action.
     * 
     * @param mapping
     *            the struts mapping object for this action
     * @param form
     *            the struts form for this action
     * @param request
     *            the http servlet request which is being procesed
     * @param response
     *            the http servlet response
     * @return the forward to display
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The requested forward is "success" even when an error is caught; the errors are passed
        // to WebUtils.findForward along with it.
        String forward = "success";
        String parameter = mapping.getParameter();
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        UDDIPublishForm uddiForm = (UDDIPublishForm) form;
        // A null id skips the node lookup, but both the init and submit steps still pass the id
        // on.
        Integer oid = uddiForm.getWsdlPolicyID();
        try {
            if (oid != null) {
                FSWsdlProjectNode ns = (FSWsdlProjectNode) NamespaceManager.getInstance().getNodeById(oid);
                // The cast assumes the node with this id is a WSDL project node; a mismatch throws
                // inside the try and is reported like any other failure.
                if (ns != null) uddiForm.setUiFSWsdlProjectNode((UiFSWsdlProjectNode) UiManagedObjectFactory.createUiManagedObject(ns));
            }
            if ("init".equals(parameter)) {
                // The WSDL info is built with the request's server name, sent to UDDI inquiry, and
                // the map of services it returns becomes the form's service rows.
                initList(uddiForm, UddiInquiryClient.inquire(NamespaceManager.getInstance().getWsdlInfo(oid, false, false, null, request.getServerName(), null, true)).getServices());
                uddiForm.setAclDropdown(AclListAction.getAclPolicyDropdown());
            } else if ("submit".equals(parameter)) {
                UDDIPublishInfo directoryInfo = new UDDIPublishInfo();
                copyToPublishInfo(uddiForm, directoryInfo);
                String key = UddiInquiryClient.publish(oid, uddiForm.getUddiPublishUri(), uddiForm.getUddiPublishUser(), uddiForm.getUddiPublishPwd(), directoryInfo, uddiForm.isUseAcls(), uddiForm.getAcls(), request.getServerName());
                messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("uddi.publish.businessKey", key));
            }
        } catch (Exception e) {
            // The error text comes from the helper shared with UDDIBrowseAction, so both actions
            // report failures the same way.
            String cause = UDDIBrowseAction.getErrorMessage(e);
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("uddi.publish.error.cause", cause));
            logger.warning("WS_UDDI_COMMON_EXCEPTION", e);
        }
        return WebUtils.findForward(request, mapping, forward, errors);
    }

    /**
     * Builds one row per map entry in the map's key iteration order and replaces any service list
     * already on the form; only the WSDL service name is set on each row.
     */
    private void initList(UDDIPublishForm publishForm, Map<QName, Service> serviceMap) {
        List<UDDIPublishInfo.UDDIServiceInfo> userProperties = new Vector<UDDIPublishInfo.UDDIServiceInfo>();
        for (QName sn : serviceMap.keySet()) {
            Service wsdlService = serviceMap.get(sn);
            UDDIPublishInfo.UDDIServiceInfo serviceInfo = new UDDIPublishInfo.UDDIServiceInfo();
            // QName.toString gives "{namespace}local", so a service "Orders" in namespace "urn:a"
            // is stored as "{urn:a}Orders".
            serviceInfo.setWsdlServiceName(wsdlService.getQName().toString());
            userProperties.add(serviceInfo);
        }
        publishForm.setServiceList(userProperties);
    }
}
