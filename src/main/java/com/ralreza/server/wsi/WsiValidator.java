/*
 * Checks WSDL against the design-time assertions and collects the results in a WSIReport.
 * validateProject first copies every WSDL file and schema of a project into a map from location or
 * namespace to bytes, then parses the first file as the master document. Elements are chosen from
 * the document by precedence: ports, otherwise bindings, otherwise port types, otherwise messages.
 * Each element gets its own description validator, and all of them write into one shared report.
 * Static helpers read and update the version flag and the disabled assertion set on the stored
 * policy.
 */
package com.ralreza.server.wsi;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.partner.WsiPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.wsdl.WsdlFile;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;

import org.belronor.WSIException;
import org.belronor.test.analyzer.AnalyzerContext;
import org.belronor.test.analyzer.ServiceReference;
import org.belronor.test.analyzer.config.AnalyzerConfig;
import org.belronor.test.analyzer.config.impl.WSDLElementImpl;
import org.belronor.test.analyzer.config.impl.WSDLReferenceImpl;
import org.belronor.test.profile.ProfileArtifact;
import org.belronor.test.profile.validator.impl.wsdl.WSDLValidatorReplacement;
import org.belronor.test.report.Report;
import org.belronor.test.report.ReportArtifact;
import org.belronor.test.report.ReportContext;
import org.belronor.test.util.ArtifactType;
import org.belronor.wsdl.WSDLDocument;

public class WsiValidator extends BaseWsiAnalyzer {
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    public WsiValidator() throws WSIException {
    }

    public static WSIReport validateProject(FSWsdlProjectNode wsdlParent) throws WSIException {
        // buildDocument fills this map, and the same map is then handed to each element's
        // validator through setWSDLDocs.
        HashMap<String, byte[]> wsdlDocs = new HashMap<String, byte[]>();
        ParsedWsdlDocument document = buildDocument(wsdlParent, wsdlDocs);
        WsiValidator wsiValidator = new WsiValidator();

        try {
            return wsiValidator.validateDocument(document, wsdlDocs);
        } catch (StackOverflowError t) {
            throw new WSIException(ResourceBundleWrapper.LOGGING.getString("WSI_CIRCULAR_WSDL"), t);
        }
    }

    /**
     * 
     * @param wsdlLocation key for the location of the wsdl.
     * @param docs map of relative wsdl locations to documents.
     * @return the WSIReport holding the results of the validation.
     * @throws WSIException if the wsdl cannot be parsed or validated.
     */
    public WSIReport validateWsdl(String wsdlLocation, Map<String, byte[]> docs) throws WSIException {
        // Parse failures arrive as a WSIException from parseWsdl, so no validation runs.
        WSDLDocument wsdl = parseWsdl(wsdlLocation, docs);
        return validateDocument(wsdl, docs);
    }

    private WSIReport validateDocument(WSDLDocument wsdl, Map<String, byte[]> docs) throws WSIException {
        ArrayList<WSDLElementImpl> elements = collectElements(wsdl);
        WSIReport report = new WSIReport();
        // A document with nothing to check produces a report with one generic failure, not an
        // exception.
        if (elements.size() == 0) {
            report.addGenericFailureResult("WSIERR", ResourceBundleWrapper.LOGGING.getString("WSI_ELEMENT_NOT_FOUND"));
        } else {
            for (WSDLElementImpl currentElement : elements) {
                validateElement(wsdl, currentElement, docs, report);
            }
        }
        return report;
    }

    /**
     *
     * @param wsdl the parsed wsdl document
     * @param element the wsdl element to validate
     * @param wsdlDocs map of wsdl locations to documents
     * @param report A WSIReport where the WSDLValidatorReplacement can add results
     */
    private void validateElement(WSDLDocument wsdl, WSDLElementImpl element, Map<String, byte[]> wsdlDocs, WSIReport report)
            throws WSIException {

        // A fresh validator for each element takes the disabled assertions from the policy as it
        // is at this moment.
        WSDLValidatorReplacement validator = new WSDLValidatorReplacement();
        validator.setWSDLDocs(wsdlDocs);
        validator.setDisabledAssertions(getWsiPolicy().getDisabledDesignAssertions());

        AnalyzerConfig config = documentFactory.newAnalyzerConfig();
        config.setDescription("unnamed config");
        config.setVerboseOption(false);
        // Always points at the basic profile 1.0 document, whatever the version flag, while
        // profileAssertions follows the flag set at construction.
        config.setTestAssertionsDocumentLocation(basicProfile10Path);
        WSDLReferenceImpl wsdlReference = new WSDLReferenceImpl(element, null, null);
        config.setWSDLReference(wsdlReference);

        ServiceReference serviceReference = new ServiceReference(config);
        AnalyzerContext context = new AnalyzerContext(serviceReference);

        // Takes the description artifact from the assertion set chosen when this validator was
        // constructed.
        ProfileArtifact profileArtifact = profileAssertions.getArtifact("description");

        // Create report Artifact.
        Report wsiReport = documentFactory.newReport();
        ReportContext reportContext =
                new ReportContext("no title", profileAssertions, this);
        wsiReport.setReportContext(reportContext);
        // artifactReporter is given to validator.init below, which is how the results can reach
        // the caller's WSIReport.
        ArtifactReporter artifactReporter = new ArtifactReporter(wsiReport, report);

        ReportArtifact artifact = artifactReporter.createArtifact();
        artifact.setType(ArtifactType.ARTIFACT_TYPE_DESCRIPTION);
        artifactReporter.setCurrentArtifact(artifact);

        // Initialize context.
        validator.init(context, profileArtifact, artifact, null, wsdl, artifactReporter);

        // Validate.
        validator.validate();
    }

    private WSDLDocument parseWsdl(String wsdlLocation, Map<String, byte[]> docs) throws WSIException {
        try {
            // Any exception from parsing is wrapped in a WSIException; the cause is logged only at
            // fine level.
            return new ParsedWsdlDocument(wsdlLocation, docs);
        } catch (Exception e) {
            if (log.isFineEnabled()) {
                log.fine("WSI_WA_WSDL_EXCEPTION", e);
            }
            throw new WSIException(ResourceBundleWrapper.LOGGING.getString("WSI_WA_WSDL_FAILURE"), e);
        }
    }

    static ArrayList<WSDLElementImpl> collectElements(WSDLDocument wsdl) {
        return collectElements(wsdl, null);
    }

    /**
     * Element kinds are tried in order, and the first kind present in the document decides the
     * result. If the document has services, only ports are returned, even when serviceName matches
     * none of them; the returned list is then empty and no bindings are tried.
     */
    static ArrayList<WSDLElementImpl> collectElements(WSDLDocument wsdl, String serviceName) {
        ArrayList<WSDLElementImpl> testElements = new ArrayList<WSDLElementImpl>();
        String nameSpace = wsdl.getDefinitions().getTargetNamespace();

        Service[] services = wsdl.getServices();
        if (services.length > 0) {
            for (Service service : services) {
                Map ports = service.getPorts();
                for (Object portobj : ports.values()) {
                    Port port = (Port)portobj;

                    if (matchesPort(serviceName, port)) {
                        WSDLElementImpl element = createPortElement(nameSpace, service, port);

                        testElements.add(element);
                    }
                }
            }
            return testElements;
        }

        Binding[] bindings = wsdl.getBindings();
        if (bindings.length > 0) {
            for (Binding binding : bindings) {
                WSDLElementImpl e = new WSDLElementImpl();
                e.setType("binding");
                e.setNamespace(nameSpace);
                e.setName(binding.getQName().getLocalPart());

                testElements.add(e);
            }
            return testElements;
        }

        PortType[] portTypes = wsdl.getPortTypes();
        if (portTypes.length > 0) {
            for (PortType portType : portTypes) {
                WSDLElementImpl e = new WSDLElementImpl();
                e.setType("portType");
                e.setNamespace(nameSpace);
                e.setName(portType.getQName().getLocalPart());

                testElements.add(e);
            }
            return testElements;
        }

        // This is the last fallback: every defined message is used, and a document with no
        // messages yields an empty list.
        Set keys = wsdl.getDefinitions().getMessages().keySet();
        for (Object item : keys) {
            QName qname = (QName) item;

            WSDLElementImpl e = new WSDLElementImpl();
            e.setType("message");
            e.setNamespace(nameSpace);
            e.setName(qname.getLocalPart());

            testElements.add(e);
        }

        return testElements;
    }

    /**
     * A null serviceName matches every port, and so does a port with no SOAP address. Otherwise
     * every SOAP address location must end with serviceName: a location ending in /Orders matches
     * "Orders".
     */
    private static boolean matchesPort(String serviceName, Port port) {
        if (serviceName != null) {
            List elements = port.getExtensibilityElements();
            for (Object elementObject : elements) {
                if (elementObject instanceof SOAPAddress) {
                    SOAPAddress soapAddress = (SOAPAddress)elementObject;

                    if (!soapAddress.getLocationURI().endsWith(serviceName)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static WSDLElementImpl createPortElement(String nameSpace, Service service, Port port) {
        WSDLElementImpl e = new WSDLElementImpl();
        e.setType("port");
        // The port is identified by its own name together with its service's local name.
        e.setParentElementName(service.getQName().getLocalPart());
        e.setNamespace(nameSpace);
        e.setName(port.getName());

        return e;
    }

    /**
     * Collect all WSDLs, associated schemas onto the storage area.
     *
     * @param rootProject the wsdl project to collect from
     * @param wsdlDocs map filled with locations and namespaces to document bytes
     * @return The parsed master representation of the WSDL.
     * @throws WSIException Exception reading or parsing the wsdl.
     */
    static ParsedWsdlDocument buildDocument(FSWsdlProjectNode rootProject, Map<String, byte[]> wsdlDocs) throws WSIException {
        // Takes the WSDL set cached for the project rather than reading the files again.
        WsdlInfo wsdlInfo = NamespaceManager.getInstance().getCachedWsdl(rootProject);
        String masterKey = null;

        // The master key is the first file name in the map's iteration order; with no files it
        // stays null.
        for (WsdlFile wsdlFile : (Collection<WsdlFile>) wsdlInfo.getFiles().values()) {
            wsdlDocs.put(wsdlFile.getFileName(), wsdlFile.getBytes());
            if (masterKey == null) {
                masterKey = wsdlFile.getFileName();
            }
        }

        for (Schema schema : wsdlInfo.getSchemas().values()) {
            String key = schema.getName();
            // A schema is not stored under its name if that name is already taken or ends in
            // "wsdl" or "WSDL", so WSDL bytes are not overwritten; a name such as "a.Wsdl" is
            // still added.
            if (!wsdlDocs.containsKey(key) && !key.endsWith("wsdl") && !key.endsWith("WSDL")) {
                wsdlDocs.put(key, schema.getBytes());
            }
            // Add the schema again with the namespace as key uri
            if (!wsdlDocs.containsKey(schema.getNamespace())) {
                // The first schema seen for each namespace keeps the namespace key; later schemas
                // with the same namespace are not stored under it.
                wsdlDocs.put(schema.getNamespace(), schema.getBytes());
            }
        }

        try {
            return new ParsedWsdlDocument(masterKey, wsdlDocs);
        } catch (Exception e) {
            // Unlike parseWsdl, this failure is always logged as a warning before being rethrown.
            log.warning("WSI_WA_WSDL_EXCEPTION", e);
            throw new WSIException(ResourceBundleWrapper.LOGGING.getString("WSI_WA_WSDL_EXCEPTION"), e);
        }
    }

    public static void updateDisabledAssertions(Set<String> disabled) {
        // Reads the current policy, changes one field and saves it; a failed save is only logged.
        WsiPolicy wsiPolicy = getWsiPolicy();
        wsiPolicy.setDisabledDesignAssertions(disabled);
        savePolicy(wsiPolicy);
    }

    public static void updateVersion11(boolean version11) {
        WsiPolicy wsiPolicy = getWsiPolicy();
        wsiPolicy.setVersion11(version11);
        savePolicy(wsiPolicy);
    }

    /**
     * Reads the flag afresh from the policy on every call.
     */
    public static boolean isVersion112() {
        return getWsiPolicy().isVersion11();
    }

    public static Set<String> getDisabledAssertions() {
        return getWsiPolicy().getDisabledDesignAssertions();
    }
}
