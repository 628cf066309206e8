package com.ralreza.server.process.wsdl;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.schema.FSXSDException;
import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.schema.WsdlValidator;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.server.process.wsp.WSPGenerator;
import com.ralreza.server.process.wsp.WSPolicy;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ibm.wsdl.DOMElement;
import com.ibm.wsdl.extensions.soap.SOAPConstants;
import com.ibm.wsdl.extensions.soap12.SOAP12Constants;
import com.ibm.wsdl.extensions.wsp.WSPolicyConstants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPHeaderFault;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12HeaderFault;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.extensions.wsp.WSPolicyReference;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDInclude;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Rewrites WSDL definitions for the public interface, merging, renaming, and
 * filtering as requested.
 */
public class WsdlProcessor {

    private final Map<String, String> locationMap;
    /**
     * Keys are "{ns}PortType/operation(signature)". The caller's map is changed in place as
     * portTypes are renamed.
     */
    private final Map<String, Integer> operationIds;
    /**
     * Filled across all definitions of a run and never cleared.
     */
    private final Set<QName> referencedMessages;
    private final Set<String> keptPorts;
    /**
     * Filled from kept ports across all definitions. Bindings not listed here are removed.
     */
    private final Set<QName> keptBindings;
    private final boolean mergeDefinitions;
    private final boolean uniqueServiceNames;
    private final boolean splitPorts;
    private final String targetNamespace;
    private final String definitionName;
    private final String serviceName;
    private final String portName;
    private final String bindingName;
    private final String portTypeName;
    private final String combinedFileName;
    /**
     * Set by the first resolved address and used as the prefix for relative locations.
     */
    private String baseLocation;
    private boolean relativeLocations;
    private FSWsdlProjectNode projectNode;
    private boolean filterOperations;
    private static final String tnsPrefix = "tns";
    private static final String targetNamespaceAttr = "targetNamespace";
    private static final String typesElement = "types";
    private static final String requestSuffix = "Request";
    private static final String responseSuffix = "Response";
    private static final String schemaNamespace = Namespace.SCHEMA.getUri();
    private static final String schemaElement = "schema";
    private static final String importElement = "import";
    private static final String includeElement = "include";
    private static final String namespaceAttr = "namespace";
    private static final String schemaLocationAttr = "schemaLocation";
    private static final String endpointReferenceElement = "EndpointReference";
    private static final boolean enabled = true;
    private static final TypedLogger logger =
            LoggingManager.getInstance().getSystemLogger();

    /**
     * Constructor. This version initializes all parameters to null except
     * the location map, operation IDs, kept ports, relative location flag
     * and project node.
     *
     * @param locationMap map of private to public endpoint locations to apply
     * @param operationIds map of interface IDs to apply
     * @param keptPorts service and port names, separated by a space, to keep
     * (other ports are removed)
     * @param relativeLocations true for the public WSDL using relative
     * locations
     * @param projectNode project node whose policy settings are applied
     */
    public WsdlProcessor(Map<String, String> locationMap,
            Map<String, Integer> operationIds, Set<String> keptPorts,
            boolean relativeLocations, FSWsdlProjectNode projectNode) {
        // Chained with merging, renaming and file renaming all off. Only the two fields below
        // differ from the defaults set there.
        this(locationMap, operationIds, keptPorts, false, null, null, false,
                null, false, null, null, null, null);
        this.relativeLocations = relativeLocations;
        this.projectNode = projectNode;
    }

    /**
     * Constructor
     *
     * @param locationMap map of private to public endpoint locations to apply
     * @param operationIds map of interface IDs to apply
     * @param keptPorts service and port names, separated by a space, to keep
     * (other ports are removed)
     * @param mergeDefinitions true to merge multiple WSDLs into a single
     *  definition
     * @param definitionName Merged definition name, or null for none
     * @param targetNamespace Merged target namespace, or null
     * @param uniqueServiceNames true to consolidate multiple services into
     *  one, or rename a single service
     * @param serviceName Merged service name, or null for default
     * @param splitPorts true to replace multiple ports of a service with one
     *  port using a shared binding and portType, or rename a single port's
     *  binding and portType
     * @param portName Merged port name, or null for default
     * @param bindingName Merged binding name, or null for default
     * @param portTypeName Merged portType name, or null for default
     * @param combinedFileName Name to assign to combined WSDL file;
     *  null does not rename the file.
     */
    public WsdlProcessor(Map<String, String> locationMap,
            Map<String, Integer> operationIds,
            Set<String> keptPorts,
            boolean mergeDefinitions,
            String definitionName,
            String targetNamespace,
            boolean uniqueServiceNames,
            String serviceName,
            boolean splitPorts,
            String portName,
            String bindingName,
            String portTypeName,
            String combinedFileName) {

        this.locationMap = locationMap;
        this.operationIds = operationIds;
        this.keptPorts = keptPorts;
        referencedMessages = new HashSet();
        keptBindings = new HashSet();
        this.mergeDefinitions = mergeDefinitions;
        this.uniqueServiceNames = uniqueServiceNames;
        this.splitPorts = splitPorts;
        this.targetNamespace = targetNamespace;
        this.definitionName = definitionName;
        this.serviceName = serviceName;
        this.portName = portName;
        this.bindingName = bindingName;
        this.portTypeName = portTypeName;
        this.combinedFileName = combinedFileName;
        baseLocation = null;
        relativeLocations = false;
        // Operations are filtered by default, so only operations with an ID are kept.
        filterOperations = true;
    }

    /**
     * Controls whether operations are kept or removed based on runtime nodes.
     *
     * @param filterOperations true to keep only operations represented by
     *  runtime nodes, false to keep all operations.
     */
    public void setFilterOperations(boolean filterOperations) {
        this.filterOperations = filterOperations;
    }

    /**
     * Resolves the address from the location map. The first resolved
     * address becomes the base location.
     *
     * @param location supplied endpoint address
     * @param port endpoint with the location
     * @param serviceName service name of the endpoint
     * @return resolved address
     * @throws WsdlInfoException if the location is not in the map
     */
    private String resolveLocation(String location, Port port,
            String serviceName) throws WsdlInfoException {
        String key = serviceName + " " + port.getName() + " " + location;
        String resolved = locationMap.get(key);
        if (resolved == null) {
            String message =
                ResourceBundleWrapper.LOGGING.getString("WS_URI_NOT_FOUND",
                    location);
            throw new WsdlInfoException(message);
        }
        // The first address resolved anywhere, including a WS-Addressing one, becomes the base for
        // relative ?wsdl and ?xsd locations. Changing the port order can change that base.
        if (baseLocation == null) {
            baseLocation = resolved;
        }
        return resolved;
    }

    /**
     * Rewrites addresses in a list, using a map to provide replacements.
     * If any SOAP address is not in the map, the operation aborts.
     *
     * @param iter iterator over extensibility elements
     * @param port endpoint being rewritten
     * @param serviceName service name for the endpoint
     * @throws WsdlInfoException if locations are missing from the map
     */
    private void rewriteAddresses(ListIterator<?> iter, Port port,
            String serviceName) throws WsdlInfoException {
        // Without a location map, addresses are left as they are.
        if (locationMap != null) {

            while (iter.hasNext()) {
                ExtensibilityElement el = (ExtensibilityElement)iter.next();

                /*
                 * Attempt to rewrite any 1.1 SOAP address elements.
                 */
                if (el instanceof SOAPAddress) {
                    SOAPAddress soapAddress = (SOAPAddress)el;
                    String location = soapAddress.getLocationURI();
                    // An address element without a location is left alone. Any other address
                    // missing from the map aborts the whole run.
                    if (location != null) {
                        soapAddress.setLocationURI(
                            resolveLocation(location, port, serviceName));
                    }

                /*
                 * Attempt to rewrite any 1.2 SOAP address elements.
                 */
                } else if (el instanceof SOAP12Address) {
                    SOAP12Address soap12Address = (SOAP12Address)el;
                    String location = soap12Address.getLocationURI();
                    if (location != null) {
                        soap12Address.setLocationURI(
                            resolveLocation(location, port, serviceName));
                    }

                /*
                 * Attempt to rewrite any WS-Addressing endpoint references.
                 */
                } else if (el instanceof UnknownExtensibilityElement) {
                    UnknownExtensibilityElement unknownEl =
                            (UnknownExtensibilityElement)el;
                    Element element = unknownEl.getElement();
                    String namespaceURI = element.getNamespaceURI();
                    if (endpointReferenceElement.equals(
                            element.getLocalName()) &&
                            (WSAddressing.WSA_04_NAMESPACE.equals(
                                    namespaceURI) ||
                             WSAddressing.WSA_NAMESPACE.equals(
                                     namespaceURI))) {
                        rewriteEndpointReference(element, port, serviceName);
                    }
                }
            }
        }
    }

    /**
     * Rewrites the address stored as a WS-Addressing endpoint reference.
     * Unknown addresses are logged but ignored.
     *
     * @param endpointReference endpoint reference to be rewritten.
     * @param port port containing the address
     * @param serviceName service name associated with the address
     */
    private void rewriteEndpointReference(Element endpointReference, Port port,
            String serviceName) {

        // The Address child is looked up in the same WS-Addressing namespace as the
        // EndpointReference.
        Element element = XmlUtils.firstChildNamespaced(endpointReference,
                endpointReference.getNamespaceURI(), "Address");
        if (element != null) {
            // Surrounding whitespace is trimmed so the address matches its location map key.
            String location = element.getTextContent().trim();
            try {
                element.setTextContent(
                        resolveLocation(location, port, serviceName));
            } catch (Exception ex) {
                // Unlike SOAP addresses, an unknown endpoint reference address does not abort and
                // keeps its old value.
                logger.fine("WS_URI_NOT_FOUND", location);
            }
        }
    }

    /**
     * Removes ports from a WSDL definition if ports not in the keep list.  Services
     * without ports are removed.
     *
     * @param definition WSDL definition being filtered
     * @throws WsdlInfoException if a kept port's address is not in the location map
     */
    private void filterServicePorts(Definition definition)
            throws WsdlInfoException {
        @SuppressWarnings("unchecked")
        Map<QName, Service> services = (Map<QName, Service>)definition.getServices();
        // Removal goes through the live map's iterators, so the model maps and the DOM are pruned
        // together.
        for (Iterator<QName> it = services.keySet().iterator();it.hasNext();) {
            Service service = services.get(it.next());
            String serviceName = service.getQName().getLocalPart();
            @SuppressWarnings("unchecked")
            Map<String, Port> ports = (Map<String, Port>)service.getPorts();

            for (Iterator<String> itPorts = ports.keySet().iterator();itPorts.hasNext();) {
                Port port = ports.get(itPorts.next());
                @SuppressWarnings("unchecked")
                ListIterator<?> iter =
                        (ListIterator<?>)port.getExtensibilityElements().listIterator();

                // The key has one space between service and port names, for example "OrdersService
                // OrdersSoap". It must match keptPorts exactly.
                String serviceAndPort = serviceName + " " + port.getName();
                if (!keptPorts.contains(serviceAndPort)) {
                    itPorts.remove();
                    removeElement(port);
                } else {
                    // Only kept ports are rewritten, so ports that were dropped need no location
                    // map entry.
                    rewriteAddresses(iter, port, serviceName);
                    // A kept port must have a binding. Its QName is what filterBindings later
                    // keeps.
                    keptBindings.add(port.getBinding().getQName());
                }
            }
            // A service left without ports is dropped from the map and from the DOM.
            if (ports.isEmpty()) {
                it.remove();
                removeElement(service);
            }
        }
    }

    /**
     * Collect element and type qualified names for a message.
     *
     * @param message input message to process
     * @param elementNames updated set of element names
     * @param typeNames updated set of type names
     */
    private void collectMessageTypes(Message message, Set<QName> elementNames,
            Set<QName> typeNames) {
        for (Object o : message.getParts().values()) {
            Part part = (Part)o;
            QName type = part.getTypeName();
            if (type != null) {
                typeNames.add(type);
            }
            QName element = part.getElementName();
            if (element != null) {
                elementNames.add(element);
            }
        }
    }

    /**
     * Filters out messages not referenced by the retained operations and
     * headers.  Element and type names for removed parts are returned.
     * Note that filtering by operation occurs elsewhere.
     *
     * @param definition WSDL definition to be filtered
     * @param elementNames collected element names for retained messages
     * @param typeNames collected type names for retained messages
     * @param removedElementNames collected element names from removed messages
     * @param removedTypeNames collected type names from removed messages
     */
    private void filterMessages(Definition definition,
            Set<QName> elementNames, Set<QName> typeNames,
            Set<QName> removedElementNames, Set<QName> removedTypeNames) {

        @SuppressWarnings("unchecked")
        Map<QName, Message> messages =
                (Map<QName, Message>)definition.getMessages();
        for (Iterator<QName> it = messages.keySet().iterator();it.hasNext();) {

            QName name = it.next();
            Message message = messages.get(name);

            if (!referencedMessages.contains(name)) {
                collectMessageTypes(message, removedElementNames, removedTypeNames);
                it.remove();
                removeElement(message);
            } else {
                collectMessageTypes(message, elementNames, typeNames);
            }
        }
    }

    /**
     * Filters out any bindings that are no longer referenced by any remaining
     * service port.
     *
     * @param definition WSDL definition being filtered
     */
    private void filterBindings(Definition definition) {
        @SuppressWarnings("unchecked")
        Map<QName, Binding> bindings =
                (Map<QName, Binding>)definition.getBindings();
        for (Iterator<QName> it = bindings.keySet().iterator();it.hasNext();) {
            QName name = it.next();
            Binding binding = bindings.get(name);

            if (!keptBindings.contains(name)) {
                it.remove();
                removeElement(binding);
            }
        }
    }

    /**
     * Collects the messages referenced by an operation's inputs, outputs,
     * and faults. The list referenced messages is updated for the rest of
     * the filtering operation.
     *
     * @param operation operation whose referenced messages should be processed
     */
    private void collectOperationMessages(final Operation operation) {
        Input input = operation.getInput();
        Output output = operation.getOutput();
        Message message;

        if (input != null) {
            message = input.getMessage();
            if (message != null) {
                referencedMessages.add(message.getQName());
            }
        }
        if (output != null) {
            message = output.getMessage();
            if (message != null) {
                referencedMessages.add(message.getQName());
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Fault> faults = operation.getFaults();
        for (String faultName : faults.keySet()) {
            Fault fault = faults.get(faultName);
            if (fault != null) {
                message = fault.getMessage();
                if (message != null) {
                    referencedMessages.add(message.getQName());
                }
            }
        }
    }

    /**
     * Collects the messages referenced by SOAP headers of a binding
     * operation's input and output into the referenced messages.
     *
     * @param operation operation being processed
     */
    private void collectHeaderMessages(final BindingOperation operation) {
        BindingInput bindingInput = operation.getBindingInput();
        BindingOutput bindingOutput = operation.getBindingOutput();

        if (bindingInput != null) {
            collectHeaderMessagesFromExtensions(bindingInput.getExtensibilityElements());
        }
        if (bindingOutput != null) {
            collectHeaderMessagesFromExtensions(bindingOutput.getExtensibilityElements());
        }
    }

    /**
     * Collects header and header fault messages from SOAP 1.1 and 1.2 headers. It recurses into
     * MIME multipart parts, where headers can be nested.
     */
    private void collectHeaderMessagesFromExtensions(
            @SuppressWarnings("rawtypes") List extensibilityElements) {

        for (Object o : extensibilityElements) {
            if (o instanceof SOAPHeader) {
                SOAPHeader header = (SOAPHeader)o;
                QName qName = header.getMessage();
                if (qName != null) {
                    referencedMessages.add(qName);
                }
                for (SOAPHeaderFault fault :
                        (List<SOAPHeaderFault>) header.getSOAPHeaderFaults()) {
                    qName = fault.getMessage();
                    if (qName != null) {
                        referencedMessages.add(qName);
                    }
                }
            } else if (o instanceof SOAP12Header) {
                SOAP12Header header = (SOAP12Header)o;
                QName qName = header.getMessage();
                if (qName != null) {
                    referencedMessages.add(qName);
                }
                for (SOAP12HeaderFault fault :
                        (List<SOAP12HeaderFault>)header.getSOAP12HeaderFaults()) {
                    qName = fault.getMessage();
                    if (qName != null) {
                        referencedMessages.add(qName);
                    }
                }
            } else if (o instanceof MIMEMultipartRelated) {
                MIMEMultipartRelated multipart = (MIMEMultipartRelated)o;
                for (MIMEPart part : (List<MIMEPart>)multipart.getMIMEParts()) {
                    collectHeaderMessagesFromExtensions(part.getExtensibilityElements());
                }
            }
        }
    }


    /**
     * Removes abstract operations from port types based on operation
     * runtime nodes.
     *
     * @param portTypeName  qname of the port type being processed
     * @param operations operations in the port type being processed
     */
    private void filterPortTypeOperations(final QName portTypeName,
            final List<Operation> operations) {

        // The loop runs over a copy because removal changes the live operation list.
        for (Operation operation : operations.toArray(new Operation[0])) {

            /*
             * Check if the operation has a node that shows it valid.
             */
            if (filterOperations) {
                String opName = operation.getName();
                String signature = OperationKeys.signatureOf(operation);
                String opKey = opName + "(" + signature + ")";
                // The key is the portType QName, a slash, the name and the signature. Example:
                // portType {urn:a}Orders, operation getOrder and signature S give
                // "{urn:a}Orders/getOrder(S)". operationKey must build the same form.
                opKey = portTypeName.toString() + "/" + opKey;

                /*
                 * The operation is valid, so we will keep it.
                 */
                if (operationIds.get(opKey) != null) {
                    collectOperationMessages(operation);

                /*
                 * No command op node for this operation ID, so we will remove it.
                 */
                } else {
                    operations.remove(operation);
                    removeElement(operation);
                }

            /*
             * Not filtering, so just collect messages for use
             * during later processing.
             */
            } else {
                // Without filtering, every operation is kept, but its messages still have to be
                // recorded or filterMessages would drop them.
                collectOperationMessages(operation);
            }
        }
    }

    /**
     * Removes binding operations from bindings. An operation ID is
     * looked up for each operation. If not found, the operation is removed.
     * Otherwise, the messages of the operation's headers are collected.
     *
     * @param portTypeName name of the QName whose operations are under review
     * @param bindingOperations binding operations being processed
     */
    private void filterBindingOperations(final QName portTypeName,
            final List<BindingOperation> bindingOperations) {

        for (BindingOperation operation :
                bindingOperations.toArray(new BindingOperation[0])) {


            /*
             * Check whether the runtime nodes show this operation as valid.
             */
            if (filterOperations) {
                // Binding operations are keyed by their portType's QName, not the binding's.
                // Binding and portType filtering therefore agree on each operation.
                String opKey = operationKey(portTypeName, operation);

                /*
                 * The operation is valid, so we will keep it.
                 */
                if (operationIds.get(opKey) != null) {
                    collectHeaderMessages(operation);

                /*
                 * No processing definition for this operation, so it will be removed.
                 */
                } else {
                    bindingOperations.remove(operation);
                    removeElement(operation);
                }

            /*
             * Simply collect the headers for use during the next step.
             */
            } else {
                collectHeaderMessages(operation);
            }
        }
    }

    /**
     * Filters binding operations and port type operations by operation ID,
     * removing bindings and port types left without operations.
     *
     * @param definition definition being filtered
     */
    private void filterPortTypes(Definition definition) {

        /*
         * First filter the bindings operations, which also collects
         * headers that reference messages. Removed binding operations
         * are eliminated from bindings, which may have no remaining
         * operations. Such bindings are removed.
         */
        @SuppressWarnings("unchecked")
        Map<QName, Binding> bindings =
                (Map<QName, Binding>)definition.getBindings();
        for (Iterator<QName> it = bindings.keySet().iterator();it.hasNext();) {
            Binding binding = bindings.get(it.next());
            PortType portType = binding.getPortType();
            // A binding without a portType is neither filtered nor removed here.
            if (portType != null) {
                filterBindingOperations(portType.getQName(),
                        (List<BindingOperation>)binding.getBindingOperations());
                // A binding emptied by filtering is removed at once. filterBindings then sees it
                // no longer exists.
                if (binding.getBindingOperations().size() == 0) {
                    it.remove();
                    removeElement(binding);
                }
            }
        }

        /*
         * Second, the port type operations are filtered, which again
         * populates the referenced messages. Removed operations are
         * eliminated from port types, which may have no remaining
         * operations. Such port types are removed.
         */
        @SuppressWarnings("unchecked")
        Map<QName, PortType> portTypes =
                (Map<QName, PortType>)definition.getPortTypes();
        for (Iterator<QName> it = portTypes.keySet().iterator();it.hasNext();) {
            PortType portType = portTypes.get(it.next());
            filterPortTypeOperations(portType.getQName(),
                    (List<Operation>)portType.getOperations());
            if (portType.getOperations().size() == 0) {
                it.remove();
                removeElement(portType);
            }
        }
    }

    /**
     * Builds a map of (potentially) unique schemas based on schema IDs.
     * If a schema with the same ID has different content, an exception is thrown.
     *
     * @param schemas List of schemas from processing WSDLs.
     * @param uniqueSchemas output map of unique schemas
     * @throws FSXSDException if duplicate IDs have different content.
     */
    private void collectUniqueSchemas(final List<Schema> schemas,
            final Map<String, Schema> uniqueSchemas)
            throws FSXSDException {

        ListIterator<Schema> schemasIt = schemas.listIterator();
        Map<String, List<Schema>> schemasByNS = new HashMap();
        while (schemasIt.hasNext()) {
            Schema schema = schemasIt.next();
            String id = schema.getId();
            String namespace = schema.getNamespace();
            // The content check runs for every schema, even one with a new ID, so a partly
            // overlapping schema fails here.
            boolean isDuplicate = hasSameSchema(schemasByNS, namespace, schema);
            Schema prevSchema = uniqueSchemas.get(id);

            // The first schema seen for an ID wins. A later one with the same ID and matching
            // content is skipped.
            if (prevSchema == null) {
                // A new ID whose content equals an earlier schema in the same namespace is marked
                // as a duplicate.
                schema.setDuplicate(isDuplicate);
                addSchema(schemasByNS, namespace, schema, false);

                /*
                 * Only imported schemas are retained for rewriting
                 * schema locations.
                 */
                if (schema.isImported()) {
                    // Non-imported schemas still take part in the content comparison but are not
                    // returned.
                    uniqueSchemas.put(id, schema);
                }
            } else if (!isDuplicate) {
                throw new FSXSDException("Duplicate ID for different schemas");
            }
        }
    }

    /**
     * Processes a 1-N WSDLs, parsing and transforming them for the public
     * interface. The transformed WSDLs are returned, as well as parsed
     * metadata. The procedure is as follows:
     * <br>
     * 1.) Convert each file to WSDLDefinition instances that can be manipulated.<br>
     * 2.) Strip out ports and services that are not in the keep list<br>
     * 3.) Filter out bindings, portTypes, and messages that no longer have referring
     *   ports, bindings, portTypes, etc., as applicable.<br>
     * 4.) Replace private address locations with public ones.<br>
     * 5.) Apply modifications such as merging.<br>
     * 6.) Write out the WSDLs based on the transformed definitions.<br>
     * 7.) Create WsdlFiles from the written WSDLs.
     *
     * @param wsdlFiles files storing the WSDLs being processed
     * @param schemas ordered list of schemas supporting the WSDLs
     * @return WsdlResult object holding the transformed WSDLs
     * @throws WsdlInfoException if errors occur processing the WSDLs
     */
    public WsdlResult processWsdls(final WsdlFile[] wsdlFiles,
            final List<Schema> schemas)
            throws WsdlInfoException {

        try {
            WSDLFactory factory = WSDLFactory.newInstance();
            Set<QName> referencedElements = new HashSet();
            Set<QName> referencedTypes = new HashSet();
            Set<QName> removedElements = new HashSet();
            Set<QName> removedTypes = new HashSet();
            Definition[] definitions = new Definition[wsdlFiles.length];
            Map<String, Schema> uniqueSchemas = new LinkedHashMap();
            parseDefinitions(wsdlFiles, referencedElements, referencedTypes,
                    removedElements, removedTypes, definitions);
            // Policies are applied after filtering, so only surviving bindings and operations get
            // references. Because this runs before merging, it sees the operation keys under their
            // original portType names.
            applyWsspPolicy(definitions);
            // This can throw for two schemas with the same ID and different content, or for
            // schemas in one namespace whose declarations partly overlap.
            collectUniqueSchemas(schemas, uniqueSchemas);

            // The order of this list fixes the index in each ?xsd=xsd location, and the clones
            // below must keep that order.
            List<Schema> schemaList =
                    new ArrayList(uniqueSchemas.values());

            /*
             * Prune and rewrite copies, so the unique schemas keep their
             * original content.
             */
            List<Schema> clonedSchemas = new ArrayList(schemaList.size());
            for (Schema schema : schemaList) {
                clonedSchemas.add((Schema) schema.clone());
            }

            // A merge happens for two or more files, or for one file whose target namespace
            // differs from the requested one. Example: one file in urn:a with targetNamespace
            // urn:a is not merged, and only the definition name may change below.
            if (mergeDefinitions && (wsdlFiles.length > 1 ||
                (wsdlFiles.length > 0 && !(StringUtils.equalsNullSafe(
                        wsdlFiles[0].getTargetNamespace(), targetNamespace))))) {
                Definition newDefinition = factory.newDefinition();
                Map<String, String> targetPrefixes = new HashMap();
                addStandardNamespaces(targetPrefixes);
                if (targetNamespace != null) {
                    if (!StringUtils.isEmpty((CharSequence) definitionName)) {
                        newDefinition.setQName(new QName(targetNamespace, definitionName));
                    }
                    newDefinition.setTargetNamespace(targetNamespace);
                    newDefinition.addNamespace(tnsPrefix, targetNamespace);
                }
                newDefinition.addNamespace(Namespace.WSDL.getPrefix(),
                                    Namespace.WSDL.getUri());
                newDefinition.addNamespace(Namespace.SCHEMA.getPrefix(),
                                    Namespace.SCHEMA.getUri());
                // Every source target namespace maps to tns. Their prefixed QNames therefore
                // collapse onto the merged target namespace when prefixes are rewritten.
                for (int i = 0;i < wsdlFiles.length;i++) {
                    targetPrefixes.put(definitions[i].getTargetNamespace(),
                            tnsPrefix);
                }

                /*
                 * Map to hold already-copied inline schemas, so in the
                 * event that a namespace is imported multiple times in
                 * multiple WSDLs, it will not be imported multiple times
                 * in the merged definition.
                 */
                Map<String, List<Schema>> copiedSchemas = new HashMap();
                for (int i = 0;i < wsdlFiles.length;i++) {
                    Types types;

                    Definition definition = definitions[i];
                    types = definition.getTypes();
                    if (types != null) {
                        Types newTypes = newDefinition.getTypes();
                        if (newTypes == null) {
                            newTypes = newDefinition.createTypes();
                            newDefinition.setTypes(newTypes);
                        }
                        copyInlineSchemas(newDefinition, newTypes, types,
                                    copiedSchemas, targetPrefixes);
                    }
                    // Retargeting must come before portTypes, messages, bindings and services are
                    // merged. Once they sit in the merged definition, their cross references would
                    // still name the old namespace.
                    retargetNamespace(newDefinition, definition, targetPrefixes);

                    // PortTypes go first, because renameMessages adds and renames their messages.
                    // The copy loop below then adds only messages still missing.
                    mergePortTypes(newDefinition, definition);

                    /*
                     * Copy messages that are not yet present, except
                     * those that are undefined.
                     */
                    @SuppressWarnings("unchecked")
                    Map<QName, Message> messages =
                            (Map<QName, Message>)definition.getMessages();
                    // A message whose QName is already present is skipped. Undefined placeholder
                    // messages are never copied.
                    for (Iterator<Message> mi = messages.values().iterator();mi.hasNext();) {
                        Message message = mi.next();

                        if (newDefinition.getMessage(message.getQName()) == null &&
                                !message.isUndefined()) {
                            newDefinition.addMessage(message);
                        }
                    }

                    mergeBindings(newDefinition, definition);

                    mergeServices(newDefinition, definition);
                }
                // From here on there is one definition. serializeDefinitions pairs it with
                // wsdlFiles[0], so the merged WSDL uses the first file's name, ID, namespace and
                // character set.
                definitions = new Definition[1];
                definitions[0] = newDefinition;
            } else { // no merge, but check for an alternative definition name.
                // Without a merge, the requested name is applied only when both a target namespace
                // and a definition name are given. Only the first definition is renamed.
                if (mergeDefinitions) {
                    if (targetNamespace != null)  {
                        if (!StringUtils.isEmpty((CharSequence) definitionName) &&
                            definitions.length > 0) {
                            definitions[0].setQName(new QName(targetNamespace, definitionName));
                        }
                    }
                }
            }

            if (uniqueServiceNames) {
                applyServiceNames(definitions);
            }

            if (splitPorts) {
                applyPortNames(definitions);
            }

            /*
             * Prune the schema copies against the referenced and removed
             * element and type names.
             */
            WsdlSchemaPruner pruner = new WsdlSchemaPruner();
            // Only the clones are pruned. The originals in schemaList keep their names, IDs and
            // bytes for location lookups.
            pruner.prune(definitions, clonedSchemas, referencedElements,
                    referencedTypes, removedElements, removedTypes);

            // Import locations are matched against the original schemas, not the pruned clones.
            List<WsdlFile> wsdls =
                    serializeDefinitions(wsdlFiles, factory, definitions, schemaList);

            /*
             * Rewrite schema locations in the final schema copies,
             * using the names of the unique schemas.
             */
            if (locationMap != null) {
                // This pairs each clone with the original at the same index. The pruner must
                // therefore keep the list's size and order.
                rewriteSchemaPrefixes(schemaList, clonedSchemas);
            }
            WsdlInfo wsdlInfo = new WsdlInfo(wsdls, clonedSchemas, null, null);
            return new WsdlResult(wsdlInfo, definitions) ;
        } catch (FSXSDException ex) {
            // The schema error's message is kept as the message of the new exception.
            throw new WsdlInfoException(ex.getMessage(), ex);
        } catch (Throwable th) {
            // Everything else is wrapped, including a WsdlInfoException thrown inside the try.
            throw new WsdlInfoException(th);
        }
    }

    /**
     * Merges services.  Name collisions are handled by appending
     * numeric suffixes.
     *
     * @param mergeDefinition Merged definition
     * @param definition definition for the service being merged
     */
    private void mergeServices(Definition mergeDefinition, Definition definition) {
        /*
         * Copy services to the merged definition.  If there
         * is a service name collision, rename the service by
         * appending a numeric suffix.
         */
        @SuppressWarnings("unchecked")
        Map<QName, Service> services =
                (Map<QName, Service>)definition.getServices();
        // On a collision the QName gets the first free suffix starting at 2: Orders, Orders2,
        // Orders3.
        for (Iterator<Service> si = services.values().iterator();si.hasNext();) {
            Service service = si.next();
            QName sourceServiceName = service.getQName();
            QName serviceName = sourceServiceName;
            Service existingService = mergeDefinition.getService(serviceName);
            if (existingService != null) {
                for (int dupe = 2;existingService != null;dupe++) {
                    serviceName = withSuffix(sourceServiceName, dupe);
                    existingService = mergeDefinition.getService(serviceName);
                }
                service.setQName(serviceName);
                mergeDefinition.addService(service);
            } else {
                mergeDefinition.addService(service);
            }
        }
    }

    /**
     * Merges bindings.  Name collisions are handled by appending numeric suffixes.
     *
     * @param mergeDefinition definition receiving the merge
     * @param definition definition being merged into the merged definition.
     */
    private void mergeBindings(Definition mergeDefinition, Definition definition) {
        @SuppressWarnings("unchecked")
        Map<QName, Binding> bindings =
                (Map<QName, Binding>)definition.getBindings();
        for (Iterator<Binding> mi = bindings.values().iterator();mi.hasNext();) {
            Binding binding = mi.next();
            QName sourceBindingName = binding.getQName();
            QName bindingName = sourceBindingName;
            Binding existingBinding = mergeDefinition.getBinding(bindingName);

            /*
             * Filter out phantom undefined bindings.
             */
            if (!binding.isUndefined()) {
                // Undefined placeholder bindings are skipped before any collision handling.
                if (existingBinding != null) {
                    for (int dupe = 2;existingBinding != null;dupe++) {
                        bindingName = withSuffix(sourceBindingName, dupe);
                        existingBinding = mergeDefinition.getBinding(bindingName);
                    }
                    binding.setQName(bindingName);
                    mergeDefinition.addBinding(binding);
                } else {
                    mergeDefinition.addBinding(binding);
                }
            }
        }
    }

    /**
     * Merges portTypes.  Name collisions are handled by appending numeric suffixes.
     *
     * @param mergeDefinition merged definition
     * @param definition definition being merged into the merged definition
     */
    private void mergePortTypes(Definition mergeDefinition, Definition definition) {
        @SuppressWarnings("unchecked")
        Map<QName, PortType> portTypes =
                (Map<QName, PortType>)definition.getPortTypes();
        for (Iterator<PortType> mi = portTypes.values().iterator();mi.hasNext();) {
            PortType portType = mi.next();
            QName sourcePortTypeName = portType.getQName();
            QName portTypeName = sourcePortTypeName;
            PortType existingPortType = mergeDefinition.getPortType(portTypeName);

            /*
             * Filter out phantom undefined portTypes.
             */
            if (!portType.isUndefined()) {

                if (existingPortType != null) {
                    for (int dupe = 2;existingPortType != null;dupe++) {
                        // Suffixes follow the same pattern as services and bindings, starting at
                        // 2.
                        portTypeName = withSuffix(portType.getQName(), dupe);
                        existingPortType = mergeDefinition.getPortType(portTypeName);
                    }
                    portType.setQName(portTypeName);
                    mergeDefinition.addPortType(portType);
                    renameMessages(portType, new QName(definition.getTargetNamespace(),
                            sourcePortTypeName.getLocalPart()), mergeDefinition);
                } else {
                    // A portType, renamed or not, gets its messages added and its operation keys
                    // moved. The old name is rebuilt from the source definition's
                    // target namespace because retargetNamespace has already changed the QName,
                    // while the keys still use the original. Example: source tns urn:a and
                    // portType Orders give old name {urn:a}Orders, although the QName is now
                    // {urn:m}Orders.
                    mergeDefinition.addPortType(portType);

                    /*
                     * Add the portType's messages, renaming them on
                     * collision, and update the operation keys.
                     */
                    renameMessages(portType,
                            new QName(definition.getTargetNamespace(),
                            sourcePortTypeName.getLocalPart()), mergeDefinition);
                }
            }
        }
    }

    /**
     * Rewrites import and include locations in the final schemas, using
     * the names of the processed schemas.  This operation is only needed
     * when a location map is present.
     *
     * @param wsdlSchemas processed schemas
     * @param finalSchemas schemas whose locations are rewritten
     * @throws ParserConfigurationException in the unlikely event that a
     *  default configured parser cannot be obtained
     * @throws SAXException if rewriting fails
     * @throws IOException if rewriting fails
     */
    private void rewriteSchemaPrefixes(final List<Schema> wsdlSchemas,
            final List<Schema> finalSchemas)
            throws ParserConfigurationException, SAXException, IOException {

        DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
        // The pooled builder is reused for every schema and returned even if parsing fails.
        DocumentBuilder builder = pool.acquire();
        try {
            for (int i = 0;i < finalSchemas.size();i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Document doc = builder.parse(
                        new ByteArrayInputStream(finalSchemas.get(i).getBytes()));
                // The original schema's name acts as the importing file name when relative
                // locations are derived.
                rewriteSchemaLocations(doc.getDocumentElement(), wsdlSchemas,
                        wsdlSchemas.get(i).getName());
                XmlUtils.writeDocument(doc,
                        new BufferedOutputStream(baos));
                finalSchemas.get(i).setBytes(baos.toByteArray());
            }
        } finally {
            pool.release(builder);
        }
    }

    /**
     * Serializes the transformed WSDL definitions and returns a list of constructed
     * WsdlFiles that hold the new definition files.  If a location map is present,
     * import locations are rewritten first.
     *
     * @param wsdlFiles original WSDL files that were processed.
     * @param factory WSDL factory that was used to generate the definition
     * @param definitions WSDL definitions that were transformed and need saving.
     * @param uniqueSchemas unique schemas used to rewrite schema locations
     * @return list of WsdlFile instances containing the new WSDL files
     * @throws WSDLException if the files cannot be serialized
     */
    private List<WsdlFile> serializeDefinitions(WsdlFile[] wsdlFiles,
            WSDLFactory factory,
            Definition[] definitions,
            List<Schema> uniqueSchemas)
            throws WSDLException {

        List<WsdlFile> result = new ArrayList(definitions.length);
        for (int i = 0; i < definitions.length;i++) {
            WSDLWriter writer = factory.newWSDLWriter();
            WsdlFile wsdlFile = wsdlFiles[i];
            Definition definition = definitions[i];
            // Import locations are rewritten in the model before writing, since the writer
            // serializes the model.
            if (locationMap != null) {
                rewriteImportLocations(wsdlFile.getFileName(),
                        definition, wsdlFiles, uniqueSchemas);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The output is written in the character set detected from the original file's bytes.
            writer.writeWSDL(definition, new OutputStreamWriter(baos,
                    XmlUtils.detectCharset(wsdlFile.getBytes())));
            byte[] wsdl = baos.toByteArray();

            String usedName = wsdlFile.getFileName();
            String targetNamespace = wsdlFile.getTargetNamespace();

            /*
             * If a single definition is being created, use the combined
             * file name to rename it if appropriate;
             */
            if (mergeDefinitions && wsdlFiles.length > 1) {
                // The combined file name applies only to a real merge of two or more files. A
                // single file merged because its namespace changed keeps its name.
                if (combinedFileName != null) {
                    usedName = combinedFileName;
                }
            }
            // The result keeps the source file's target namespace even when the definition was
            // retargeted.
            result.add(new WsdlFile(wsdl, usedName,
                    wsdlFile.getId(), targetNamespace));
        }
        return result;
    }

    /**
     * Applies the service name transformation by either merging multiple
     * services into a single service, or renaming the single existing service.
     *
     * @param definitions WSDLDefinition instances being transformed.
     */
    private void applyServiceNames(Definition[] definitions) {
        for (Definition definition : definitions) {
            @SuppressWarnings("unchecked")
            Map<QName, Service> services = (Map<QName, Service>)definition.getServices();
            // Several services are consolidated. A single service is renamed only when a name is
            // given, in the definition's target namespace.
            if (services.size() > 1) {
                consolidateServices(definition);
            } else {
                if (serviceName != null) {
                    /*
                     * There is only one service, so we can
                     * rename it.
                     */
                    for (Service service : services.values()) {
                        service.setQName(new QName(definition.getTargetNamespace(),
                                serviceName));
                    }
                }
            }
        }
    }

    /**
     * Applies the port name transformation by either creating a shared
     * binding and port for services with multiple ports, or renaming the
     * single port, its binding and its portType.
     *
     * @param definitions WSDLDefinition instances being transformed.
     */
    private void applyPortNames(Definition[] definitions)
            throws WSDLException {

        for (Definition definition : definitions) {

            for (Service service : ((Map<QName, Service>)definition.getServices()).values()) {
                @SuppressWarnings("unchecked")
                Map<String, Port> ports = service.getPorts();
                // One multi-port service makes the whole definition use one shared portType and
                // binding. The loop then stops because every service's ports have already been
                // replaced.
                if (ports.size() > 1) {
                    createSharedBinding(definition);
                    break;
                } else {
                    // Rename the binding elements.
                    String namespace = definition.getTargetNamespace();
                    for (Port port : ports.values()) {
                        Binding binding = port.getBinding();

                        if (portName != null) {
                            port.setName(portName);
                        }

                        if (binding != null) {
                            PortType portType = binding.getPortType();

                            if (bindingName != null) {
                                binding.setQName(new QName(namespace, bindingName));
                            }

                            if (portType != null && portTypeName != null) {
                                QName oldQName = portType.getQName();
                                portType.setQName(new QName(namespace, portTypeName));
                                // Keys are moved so later lookups by the new portType name still
                                // find the operation IDs.
                                renameOperationKeys(portType, oldQName);
                            }
                        }
                    }
                }
            }
        } // definitions
    }

    /**
     * Adds standard namespaces to the prefix reservation map.
     *
     * @param targetPrefixes updated map recording reservations
     */
    private void addStandardNamespaces(Map<String, String> targetPrefixes) {
        WsdlValidator.registerNamespace(targetPrefixes, Namespace.WSDL);
        WsdlValidator.registerNamespace(targetPrefixes, Namespace.SOAP);
        WsdlValidator.registerNamespace(targetPrefixes, Namespace.SOAP12);
        WsdlValidator.registerNamespace(targetPrefixes, Namespace.HTTP);
        WsdlValidator.registerNamespace(targetPrefixes, Namespace.MIME);
        WsdlValidator.registerNamespace(targetPrefixes, Namespace.DIME);
        WsdlValidator.registerNamespace(targetPrefixes, Namespace.SCHEMA);
    }

    /**
     * Applies WS policies if there is a project node requesting them.
     *
     * @param definitions WSDL definitions being processed
     * @throws WSDLException if policy creation fails
     */
    private void applyWsspPolicy(Definition[] definitions)
            throws WSDLException {
        // Policies are added only when a project node asks for them.
        if (projectNode != null) {
            if (projectNode.isIncludeWSSPolicy()) {
                for (Definition definition : definitions) {
                    for (Service service : ((Map<QName, Service>)definition.getServices()).values()) {
                        // applyPolicies visits every binding of the definition, not only those of
                        // this service.
                        applyPolicies(service, definition);
                    }
                }
            }
        }

    }

    /**
     * Converts input files to WSDLDefinition instances and filters them.
     *
     * @param wsdlFiles WSDL files being processed
     * @param referencedElements referenced element names for later use
     * @param referencedTypes referenced type names for later use
     * @param removedElements element names of removed messages for later use
     * @param removedTypes type names of removed messages for later use
     * @param definitions output list of WSDL definitions
     * @throws WSDLException if parsing fails
     * @throws WsdlInfoException if service ports do not match runtime info.
     */
    private void parseDefinitions(final WsdlFile[] wsdlFiles,
            final Set<QName> referencedElements, final Set<QName> referencedTypes,
            final Set<QName> removedElements, final Set<QName> removedTypes,
            final Definition[] definitions)
            throws WSDLException, WsdlInfoException {
        // Three passes are needed because referencedMessages and keptBindings are shared across
        // all definitions. Messages are filtered only after every definition's operations and
        // headers are collected. Bindings are filtered only after every kept port has been seen.
        for (int i = 0;i < wsdlFiles.length;i++) {
            definitions[i] = SchemaElementHelper.readDefinition(wsdlFiles[i]);
            filterServicePorts(definitions[i]);
            filterPortTypes(definitions[i]);
        }

        // A message stays if any operation or header in any of the definitions references it.
        for (int i = 0;i < wsdlFiles.length;i++) {
            filterMessages(definitions[i], referencedElements, referencedTypes,
                    removedElements, removedTypes);
        }

        // Bindings emptied by operation filtering are already gone. Here the ones no kept port
        // refers to are removed.
        for (int i = 0;i < wsdlFiles.length;i++) {
            filterBindings(definitions[i]);
        }
    }

    /**
     * Utility to add a numeric suffix to qname.
     *
     * @param qname input QName instance.
     * @param varInt number to append.
     * @return QName with suffix added.
     */
    private QName withSuffix(QName qname, int varInt) {
        // Example: {urn:a}Orders with 2 gives {urn:a}Orders2.
        return new QName(qname.getNamespaceURI(),
                qname.getLocalPart() + varInt);
    }

    /**
     * Put all ports of the services into a single service
     *
     * @param definition WSDL Definition instance
     */
    private void consolidateServices(Definition definition) {

        Service mainService = definition.createService();
        if (serviceName != null) {
            mainService.setQName(new QName(definition.getTargetNamespace(),
                    serviceName));
        }
        for (Iterator<Service> si = definition.getServices().values().iterator();si.hasNext();) {
            Service service = si.next();

            for (Object o : ((Map<String, Port>)service.getPorts()).values()) {
                Port port = (Port)o;
                String portName = port.getName();
                // Example: two services that both have port "Soap" give "Soap" and "Soap2".
                Port existingPort = mainService.getPort(portName);
                if (existingPort != null) {
                    for (int dupe = 2;existingPort != null;dupe++) {
                        portName = port.getName() + dupe;
                        existingPort = mainService.getPort(portName);
                    }
                    port.setName(portName);
                    mainService.addPort(port);
                } else {
                    mainService.addPort(port);
                }
            }

            // Services are removed through the live map. The consolidated service is added only
            // after the loop, so the iteration never sees it.
            si.remove();
        }
        definition.addService(mainService);
    }

    /**
     * Replaces the portTypes, bindings and ports with a single shared
     * portType and binding, and a single port for each service.
     *
     * @param definition WSDL's definitions
     */
    private void createSharedBinding(final Definition definition) throws WSDLException {
        // Make a single portType
        PortType sharedPortType = createPortType(definition);

        // Make a single binding
        Binding sharedBinding = createBinding(definition);
        sharedBinding.setPortType(sharedPortType);

        // Merge portType operations everywhere
        mergeOperations(definition, sharedPortType);

        // The shared portType is added only after mergeOperations. That method removes every
        // portType it iterates, so adding it earlier would make it merge into itself and then
        // remove itself.
        definition.addPortType(sharedPortType);

        // Merge binding operations everywhere
        mergeBindingsInto(definition, sharedBinding);

        // Added after mergeBindingsInto for the same reason: that method removes every binding it
        // visits.
        definition.addBinding(sharedBinding);

        // Create a port for each service
        addPortToServices(definition, sharedBinding);
    }

    /**
     * The undefined flag is cleared only when a portType name is given.
     */
    private PortType createPortType(Definition definition) {
        PortType portType = definition.createPortType();
        if (portTypeName != null) {
            portType.setQName(new QName(definition.getTargetNamespace(),
                    portTypeName));
            portType.setUndefined(false);
        }
        return portType;
    }

    /**
     * The undefined flag is cleared only when a binding name is given.
     */
    private Binding createBinding(Definition definition) {
        Binding binding = definition.createBinding();
        if (bindingName != null) {
            binding.setQName(new QName(definition.getTargetNamespace(),
                    bindingName));
            binding.setUndefined(false);
        }
        return binding;
    }

    /**
     * Gives each service one new port on the shared binding. The port copies the first SOAP 1.1 or
     * 1.2 address found among the old ports, which are all removed.
     */
    private void addPortToServices(Definition definition, Binding binding) {
        for (Service service : ((Map<QName, Service>)definition.getServices()).values()) {
            Port port = definition.createPort();
            if (portName != null) {
                port.setName(portName);
            }
            port.setBinding(binding);

            // Find the first address we encounter
            boolean needSoap = true;
            for (Iterator<Port> pi = service.getPorts().values().iterator();pi.hasNext();) {
                Port oldPort = pi.next();

                for (Object o : oldPort.getExtensibilityElements()) {
                    if (o instanceof SOAPAddress ||
                            o instanceof SOAP12Address) {
                        // Later addresses are ignored. A service without any address gets a port
                        // without one.
                        if (needSoap) {
                            port.addExtensibilityElement((ExtensibilityElement)o);
                        }
                        needSoap = false;
                    }
                }

                pi.remove();
            }
            service.addPort(port);
        }
    }

    /**
     * Fills the mergeBinding with the contents of each binding, eliminating
     * any duplicate binding operations.
     *
     * @param definition WSDL's definitions
     * @param mergeBinding bindings to be filled
     */
    private void mergeBindingsInto(Definition definition, Binding mergeBinding)
            throws WSDLException {

        // defaultRpc comes from the first SOAP binding element seen anywhere in the definition.
        // That element becomes the shared binding's only soap:binding or soap12:binding.
        boolean defaultRpc = false;
        boolean firstBinding = true;

        for (Iterator<Binding> bi = definition.getBindings().values().iterator();bi.hasNext();) {
            Binding binding = bi.next();

            // merge extensibility elements from binding
            boolean rpc = false;
            // A binding counts as SOAP 1.2 as soon as it has a soap12:binding element. This
            // decides which operation extension type is read and created.
            boolean soap11 = true; // If we encounter SOAP 1.2, we'll switch this

            for (Object o : binding.getExtensibilityElements()) {
                String style = null;
                boolean sawStyle = false;

                if (o instanceof SOAPBinding) {
                    style = ((SOAPBinding)o).getStyle();
                    sawStyle = true;
                } else if (o instanceof SOAP12Binding) {
                    style = ((SOAP12Binding)o).getStyle();
                    sawStyle = true;
                    soap11 = false;
                }

                if (sawStyle) {
                    // A missing style counts as document.
                    if (Objects.equals(style, "rpc")) {
                        rpc = true;
                    }
                    // Only the first style element across all bindings is copied. Later bindings
                    // contribute their operations and their rpc flag only.
                    if (firstBinding) {
                        mergeBinding.addExtensibilityElement((ExtensibilityElement)o);
                        firstBinding = false;
                        defaultRpc = rpc;
                    }
                }
            }

            mergeBindingOperations(definition, mergeBinding, defaultRpc,
                    binding, rpc, soap11);

            // Each source binding is removed from the definition once merged. createSharedBinding
            // adds the shared binding only after this loop, so this iteration never sees it.
            bi.remove();
        }
    }

    /**
     * Merges binding operations from the source binding into mergeBinding. A match is
     * when the binding operation name, input and output names are all identical.
     *
     * @param definition  WSDL definitions instance holding the bindings to merge
     * @param mergeBinding working "merge binding"
     * @param defaultRpc the default rpc style recorded from the first binding
     * @param binding source binding being merged into the working binding
     * @param rpc this source binding's style
     * @param soap11 true iff this source binding is SOAP 1.1 (otherwise it is SOAP 1.2)
     */
    private void mergeBindingOperations(Definition definition,
            Binding mergeBinding, boolean defaultRpc,
            Binding binding, boolean rpc, boolean soap11)
            throws WSDLException {

        for (BindingOperation bindingOp :
                (List<BindingOperation>)binding.getBindingOperations()) {
            Operation operation = bindingOp.getOperation();

            String sourceOpName = bindingOp.getName();

            String sourceInputName = null;
            String sourceOutputName = null;
            BindingInput bindingInput = bindingOp.getBindingInput();
            BindingOutput bindingOutput = bindingOp.getBindingOutput();
            // Binding input and output names are copied from the portType operation because
            // mergeOperations may have renamed them, for example to getOrderRequest2. The (name,
            // input, output) lookup below then matches the names in the shared portType.
            // mergeOperations must run before this method.
            if (operation != null) {
                Input input = operation.getInput();
                Output output = operation.getOutput();
                if (input != null) {
                    sourceInputName = input.getName();
                    if (sourceInputName != null && bindingInput != null) {
                        bindingInput.setName(sourceInputName);
                    }
                }
                if (output != null) {
                    sourceOutputName = output.getName();
                    if (sourceOutputName != null && bindingOutput != null) {
                        bindingOutput.setName(sourceOutputName);
                    }
                }
            } else {
                if (bindingInput != null) {
                    sourceInputName = bindingInput.getName();
                }
                if (bindingOutput != null) {
                    sourceOutputName = bindingOutput.getName();
                }
            }

            /*
             * Insert only if a match does not already exist.
             */
            BindingOperation dupeBindingOp = mergeBinding.getBindingOperation(sourceOpName,
                        sourceInputName, sourceOutputName);
            // A duplicate is not added, but its style adjustment below still runs on the source
            // operation, which is not part of the shared binding.
            if (dupeBindingOp == null) {
                mergeBinding.addBindingOperation(bindingOp);
            }

            // merge extensibility elements from operation
            boolean opRpc = rpc;
            // An explicit style on soap:operation overrides the binding's style. Without one, the
            // operation inherits rpc from its source binding.
            String style = null;
            Iterator<ExtensibilityElement> ei =
                    (Iterator<ExtensibilityElement>)bindingOp.getExtensibilityElements().iterator();
            if (soap11) {
                SOAPOperation soapOp = null;
                while (ei.hasNext()) {
                    ExtensibilityElement ee = ei.next();
                    if (ee instanceof SOAPOperation) {
                        soapOp = (SOAPOperation)ee;
                        style = soapOp.getStyle();
                        if (style != null) {
                            opRpc = style.equals("rpc");
                        }
                        break;
                    }
                }
                // A style is written only when the effective style differs from the shared
                // binding's default and the operation had none. Example: the first binding is
                // document, this binding is rpc, and the operation has no soap:operation. A
                // soap:operation with style="rpc" is then added, so the operation stays rpc under
                // the shared binding.
                if (opRpc != defaultRpc) {
                    if (style == null) {
                        // The element is created through the definition's extension registry, so
                        // it carries the SOAP 1.1 operation QName when written.
                        if (soapOp == null) {
                            soapOp = (SOAPOperation)
                                definition.getExtensionRegistry().createExtension(
                                    BindingOperation.class,
                                    SOAPConstants.Q_ELEM_SOAP_OPERATION);
                            bindingOp.addExtensibilityElement(soapOp);
                        }
                        String newStyle =
                                opRpc ? "rpc" :
                                "document";
                        if (soapOp != null) {
                            soapOp.setStyle(newStyle);
                        }
                    }
                }
            } else { // SOAP 1.2
                SOAP12Operation soap12Op = null;
                while (ei.hasNext()) {
                    ExtensibilityElement ee = ei.next();
                    if (ee instanceof SOAP12Operation) {
                        soap12Op = (SOAP12Operation)ee;
                        style = soap12Op.getStyle();
                        if (style != null) {
                            opRpc = style.equals("rpc");
                        }
                        break;
                    }
                }
                if (opRpc != defaultRpc) {
                    if (style == null) {
                        // Same as the SOAP 1.1 branch, with the SOAP 1.2 operation QName.
                        if (soap12Op == null) {
                            soap12Op = (SOAP12Operation)
                                definition.getExtensionRegistry().createExtension(
                                    BindingOperation.class,
                                    SOAP12Constants.Q_ELEM_SOAP_OPERATION);
                            bindingOp.addExtensibilityElement(soap12Op);
                        }
                        String newStyle =
                                opRpc ? "rpc" :
                                "document";
                        if (soap12Op != null) {
                            soap12Op.setStyle(newStyle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the operations from each portType into the shared portType.
     *
     * @param definition WSDL definition instance
     * @param portType target port type
     */
    private void mergeOperations(Definition definition, PortType portType) {
        for (Iterator<PortType> iter = definition.getPortTypes().values().iterator();iter.hasNext();) {
            // Every partial portType is merged, then its operation keys are moved to the shared
            // portType's QName, then it is removed from the definition.
            PortType partialPortType = iter.next();

            for (Object o : partialPortType.getOperations()) {
                Operation operation = (Operation)o;

                String opName = operation.getName();

                Input input = operation.getInput();
                Output output = operation.getOutput();
                String inputName = null;
                String outputName = null;

                /*
                 * If an input or output is named, match the name. If unnamed,
                 * assign a new one.
                 */
                if (input != null) {
                    inputName = input.getName();
                    if (inputName == null) {
                        // Unnamed inputs and outputs get suffix 1, for example getOrderRequest1
                        // and getOrderResponse1. The shared portType can then tell overloads apart
                        // by name.
                        inputName = opName + requestSuffix + 1;
                        input.setName(inputName);
                    }
                }
                if (output != null) {
                    outputName = output.getName();
                    if (outputName == null) {
                        outputName = opName + responseSuffix + 1;
                        output.setName(outputName);
                    }
                }

                // A match requires the same operation, input and output names. Only a full match
                // counts as a collision.
                Operation mergedOperation = portType.getOperation(opName,
                        inputName, outputName);
                // Undefined operations are never added, although the steps above still name their
                // input and output.
                if (!operation.isUndefined()) {
                    if (mergedOperation != null) {
                        // Suffixes count up from 2 until the triple is free. Example:
                        // getOrderRequest2 with getOrderResponse2. Only the sides that exist are
                        // renamed.
                        for (int i = 2;mergedOperation != null;i++) {
                            if (input != null) {
                                inputName = opName + requestSuffix + i;
                            }
                            if (output != null) {
                                outputName = opName + responseSuffix + i;
                            }
                            mergedOperation = portType.getOperation(opName,
                                inputName, outputName);
                        }
                        if (input != null) {
                            input.setName(inputName);
                        }
                        if (output != null) {
                            output.setName(outputName);
                        }
                        portType.addOperation(operation);
                    } else {
                        portType.addOperation(operation);
                    }
                }
            }

            /*
             * Update the operation ID keys for the new portType name.
             */
            renameOperationKeys(portType, partialPortType.getQName());

            /*
             * Remove each portType once it has been merged.
             */
            iter.remove();
        }
    }

    /**
     * Rewrites the key for each of the operations that it matches with
     * the operation ID map, since the portType's QName is a column in
     * the key and it changes based on transformations.
     *
     * @param portType portType being transformed
     * @param oldQName portType's pre-transformation QName
     */
    private void renameOperationKeys(final PortType portType,
            final QName oldQName) {

        QName newQName = portType.getQName();
        // operationIds is the caller's map and is changed in place. Nothing is moved when the
        // QName did not change.
        if (operationIds != null && !oldQName.equals(newQName)) {

            for (Operation operation : (List<Operation>)portType.getOperations()) {
                String opName = operation.getName();
                String signature = OperationKeys.signatureOf(operation);
                String opKey = opName + "(" + signature + ")";
                String oldKey = oldQName + "/" + opKey;

                // Both the full-signature key and the empty-signature key are moved. Example:
                // "{urn:a}Old/getOrder()" becomes "{urn:a}New/getOrder()".
                String voidName = opName + "()";
                String oldVoidKey = oldQName + "/" + voidName;

                // A key that is absent under the old name is simply skipped.
                Integer id = operationIds.remove(oldKey);
                if (id != null) {
                    String newKey = newQName + "/" + opKey;
                    operationIds.put(newKey, id);
                }
                id = operationIds.remove(oldVoidKey);
                if (id != null) {
                    String newVoidKey = newQName + "/" + voidName;
                    operationIds.put(newVoidKey, id);
                }
            }
        }
    }

    /**
     * Adds the messages of a port type's operations to the definition,
     * appending a numeric suffix to a message name on collision, and
     * updates the operation ID keys for the new port type name.
     *
     * @param portType port type being transformed
     * @param oldName old port type name
     * @param definition definition being transformed
     */
    private void renameMessages(PortType portType, QName oldName, Definition definition) {
        QName newName = portType.getQName();

        for (Object o : portType.getOperations()) {
            Operation operation = (Operation)o;

            String opName = operation.getName();
            for (Message message : OperationKeys.messagesOf(operation)) {

                QName qname = message.getQName();
                String messsageName = qname.getLocalPart();
                // Keys here carry the message's local name in the parentheses, one per message of
                // the operation. Example: "{urn:a}Orders/getOrder(GetOrder)".
                String opKey = oldName + "/" + opName + "(" + messsageName + ")";
                String voidOpKey = oldName + "/" + opName + "()";

                Message mergedMessage = definition.getMessage(qname);

                if (!message.isUndefined()) {
                    // A message already present as this same object is left alone. A different
                    // message with the same QName forces a rename with suffixes starting at 2:
                    // GetOrder, GetOrder2, GetOrder3.
                    if (mergedMessage != message) {
                        if (mergedMessage != null) {
                            for (int i = 2;mergedMessage != null;i++) {
                                qname = withSuffix(message.getQName(), i);
                                mergedMessage = definition.getMessage(qname);
                            }
                            message.setQName(qname);
                        } else {
                            definition.addMessage(message);
                        }
                    }
                }

                if (operationIds != null) {

                    // The new key uses the message's current name, so a renamed message moves
                    // "{urn:a}Orders/getOrder(GetOrder)" to "{urn:m}Orders/getOrder(GetOrder2)".
                    Integer id = operationIds.remove(opKey);
                    if (id != null) {
                        qname = message.getQName();
                        messsageName = qname.getLocalPart();
                        String newKey = newName + "/" + opName + "(" + messsageName + ")";
                        operationIds.put(newKey, id);
                    }
                    // The void key is moved on the first message. Later messages of the same
                    // operation find nothing. An operation without messages keeps its void key
                    // under the old name.
                    id = operationIds.remove(voidOpKey);
                    if (id != null) {
                        String newKey = newName + "/" + opName + "()";
                        operationIds.put(newKey, id);
                    }
                }
            }
        }

    }

    /**
     * Utility to add a schema to the NS map.
     *
     * @param schemasByNS map of namespaces to their schemas
     * @param namespace namespace
     * @param schema schema
     * @param excludePreviousSchema true to replace an existing schema of the
     *  same namespace
     */
    private void addSchema(Map<String, List<Schema>> schemasByNS,
            String namespace, Schema schema, boolean excludePreviousSchema) {
        String ns = namespace;
        // A null namespace shares a list with the empty namespace.
        if (ns == null) {
            ns = "";
        }
        List<Schema> snList = schemasByNS.get(ns);

        if (snList == null) {
            snList = new LinkedList();
        }
        // Replacement removes the first schema of the namespace and appends the new one, so the
        // replacement moves to the end.
        if (excludePreviousSchema) {
            Iterator<Schema> it = snList.iterator();
            while (it.hasNext()) {
                Schema sn = it.next();
                String sn_ns = sn.getNamespace();
                if (sn_ns == null) {
                    sn_ns = "";
                }
                if (ns.equals(sn_ns)) {
                    it.remove();
                    break;
                }
            }
        }
        snList.add(schema);
        schemasByNS.put(ns, snList);
    }

    /**
     * Utility to obtain a unique set of keys for schema contents, so they
     * can be compared in an unordered fashion.
     *
     * @param contents schema contents
     * @return unique keys
     */
    private Set<SchemaQName> schemaContentKeys(final List<XSDSchemaContent> contents) {
        // Equal keys collapse in the set, so its size can be smaller than the content count.
        Set<SchemaQName> names = new HashSet();

        ListIterator<XSDSchemaContent> it = contents.listIterator();
        int annCount = 0;
        while (it.hasNext()) {
            XSDSchemaContent content = it.next();
            Element element = content.getElement();
            String namespace = element.getNamespaceURI();

            // The key is the local name and the name attribute. Imports add namespace and
            // location, and includes add location, run together without a separator.
            String key = element.getLocalName() + " " +
                    element.getAttribute("name");

            if (content instanceof XSDImport) {
                XSDImport imp = (XSDImport)content;
                key += imp.getNamespace();
                key += imp.getSchemaLocation();
                names.add(new SchemaQName(namespace, key, true));
             } else if (content instanceof XSDInclude) {
                XSDInclude inc = (XSDInclude)content;
                key += inc.getSchemaLocation();
                names.add(new SchemaQName(namespace, key, true));
            } else if (content instanceof XSDAnnotation) {
                // Annotations get a running count, so several annotations stay distinct in the
                // set.
                key = key + ++annCount;
                names.add(new SchemaQName(namespace, key, true));
            } else {
                // Only these keys survive the exclusion step in isSameSchema and can cause a
                // conflict.
                names.add(new SchemaQName(namespace, key));
            }
        }
        return names;
    }

    /**
     * Throws an exception to record truncated rewritten schema imports.
     *
     * @param schemaQNames set of non-matching QNames
     * @param namespace namespace of the rewritten schema
     * @throws FSXSDException always
     */
    private void throwImportError(Set<SchemaQName> schemaQNames, String namespace)
            throws FSXSDException {

        String errorMsg = null;

        StringBuilder sb = new StringBuilder();
        Iterator<SchemaQName> it = schemaQNames.iterator();
        // The conflicting keys are listed separated by commas. This method always throws.
        if (it.hasNext()) {
            sb.append(it.next().toString());
        }
        while (it.hasNext()) {
            sb.append(",");
            sb.append(it.next().toString());
        }
        errorMsg = ResourceBundleWrapper.LOGGING.getString("WI_IMPORT_SCHEMA_ERROR",
                new Object[] {namespace, sb.toString()});
        throw new FSXSDException(errorMsg);
    }

    /**
     * This essentially compares two schemas for equals. It returns false if
     * the namespaces differ or no contents match, and true if the contents are
     * identical or only imports, includes and annotations differ.
     *
     * @param existingSchema Schema used for comparison
     * @param schema Schema to be compared to the existing one
     * @return true if the schema contents are the same
     * @throws FSXSDException for schemas with the same namespace that
     *     partially match
     */
    private boolean isSameSchema(Schema existingSchema, Schema schema)
            throws FSXSDException {
        String existingNS = existingSchema.getNamespace();
        String newNS = schema.getNamespace();
        // A null namespace matches only another null namespace.
        if (existingNS == null) {
            if (newNS != null) {
                return false;
            }
        } else if (!existingNS.equals(newNS)) {
            return false;
        }

        boolean result = false;

        byte[] b1 = existingSchema.getBytes();
        byte[] b2 = schema.getBytes();

        // Byte-identical schemas match without parsing.
        if (Arrays.equals(b1, b2)) {
            result = true;
        } else {
            XSDSchema xsd1 = FSXSDUtils.parseSchema(b1);
            XSDSchema xsd2 = FSXSDUtils.parseSchema(b2);

            int size1 = xsd1.getContents().size();
            int size2 = xsd2.getContents().size();

            if (size1 == 0 && size2 == 0) {
                result = true; // Nothing to merge
            } else {
                // The intersection starts from the new schema's keys.
                Set<SchemaQName> schemaQNames1 =
                        schemaContentKeys(xsd2.getContents());
                Set<SchemaQName> schemaQNames2 =
                        schemaContentKeys(xsd1.getContents());
                schemaQNames1.retainAll(schemaQNames2);

                // Schemas in one namespace that share no declaration count as different and may
                // coexist.
                if (schemaQNames1.size() == 0) {
                    // Nothing in common
                } else if (schemaQNames1.size() == size2 && size1 == size2) {
                    // A full match needs every key shared and equal content counts. Order does not
                    // matter: elements A, B match B, A.
                    result = true;
                } else {
                    /*
                     * Remove includes, imports, and annotations that match,
                     * but may have different content.
                     */
                    schemaQNames1.removeIf(SchemaQName::isExclude);
                    if (schemaQNames1.size() == 0) {
                        // Only includes and imports were identical

                    } else {
                         // A shared declaration that is neither an import, an include nor an
                         // annotation is a conflict. Example: an existing schema with elements A
                         // and B and a new one with A and C both declare A, so this throws.
                         throwImportError(schemaQNames1, existingNS);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tests whether a schema with the specified namespace has the same content
     * as an existing saved schema.
     *
     * @param schemasByNS Map whose keys are namespaces and whose values are
     *     ordered schemas for them
     * @param namespace namespace being checked
     * @param schema schema being compared for equals
     * @return true a schema with the same contents is saved in the map.
     * @throws FSXSDException if namespaces match but imports are not unique
     *     or identical
     */
    private boolean hasSameSchema(Map<String, List<Schema>> schemasByNS,
            String namespace, Schema schema) throws FSXSDException {
        String ns = namespace;
        if (ns == null) {
            ns = "";
        }
        boolean result = false;
        List<Schema> schemaList = schemasByNS.get(ns);

        // The search stops at the first matching schema. A partial overlap with any schema checked
        // throws.
        if (schemaList != null) {
            for (Iterator<Schema> it = schemaList.iterator();it.hasNext();) {
                Schema saveSchema = it.next();

                if (isSameSchema(saveSchema, schema)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Looks for an inline schema with the same target namespace as the
     * input schema, and if it exists, merges the input schema's contents
     * into that inline schema. The inline schema is replaced with the one
     * that has the additional merged content.
     *
     * @param types types WSDL instance containing the inline schema
     * @param schema input schema
     * @return the schema that is replaced; null if this schema was not replaced
     * @throws IOException if parsing or serialization fails
     */
    private XSDSchema mergeInlineSchema(final Types types,
            final XSDSchema schema)
            throws IOException {

        boolean replaced = false;

        Iterator<ExtensibilityElement> typesIt =
                types.getExtensibilityElements().iterator();
        ExtensibilityElement element = null;
        UnknownExtensibilityElement subElement = null;
        Document schemaDoc = null; // new schema after merging changes
        XSDSchema existingSchema = null;
        String targetNS = schema.getTargetNamespace();
        if (targetNS == null) {
            targetNS = "";
        }
        while (typesIt.hasNext()) {
            element = typesIt.next();
            if (element instanceof UnknownExtensibilityElement) {
                subElement = (UnknownExtensibilityElement)element;
                Element typeDefElement = subElement.getElement();
                if (schemaNamespace.equals(typeDefElement.getNamespaceURI()) &&
                        schemaElement.equals(typeDefElement.getLocalName())) {
                    String existingTargetNS = typeDefElement.getAttributeNS(
                            null, targetNamespaceAttr);
                    // Only the first inline schema with the same target namespace takes the merge.
                    if (existingTargetNS.equals(targetNS)) {
                        existingSchema =
                                FSXSDUtils.parseSchemaElement(typeDefElement);
                        orderSchemaContents(existingSchema.getContents(),
                                    schema.getContents());
                        schemaDoc = existingSchema.getDocument();
                        // The merged schema is taken out and appended again below, so it ends up
                        // last in the types element.
                        typesIt.remove();
                        replaced = true;
                        break;
                    }
                }
            }
        }

        XSDSchema result = null;

        if (replaced) {
            if (schemaDoc != null) {
                subElement.setElement(schemaDoc.getDocumentElement());
            }
            // The same extensibility element is reused, now holding the merged schema's root.
            types.addExtensibilityElement(element);
            result = existingSchema;
        }
        return result;
    }

    /**
     * Reorders the schema import contents as much as possible to maintain
     * the is-a hierarchy for UPA.
     *
     * @param existingSchemaContents existing schema contents
     * @param schemaContents schema contents to be added
     */
     private final void orderSchemaContents(final EList existingSchemaContents,
            final EList schemaContents) {

        /*
         * Find out how many includes and imports were seen in the
         * existing schema so that we can at least append to them.
         */
        ListIterator<XSDSchemaContent> eit =
                existingSchemaContents.listIterator();
        ListIterator<XSDSchemaContent> it = schemaContents.listIterator();
        List<XSDSchemaContent> schemaImports = new ArrayList();
        List<XSDSchemaContent> otherSchemaContents = new ArrayList();
        int includeCount = 0;

        // Counting stops at the first item that is neither an import nor an include. A leading
        // annotation therefore makes the count zero.
        while (eit.hasNext()) {
            XSDSchemaContent content = eit.next();
            if (!(content instanceof XSDImport ||
                    content instanceof XSDInclude)) {
                break;
            } else {
                includeCount++;
            }
        }

        /*
         * Move the imports to the top of the contents and the rest
         * to the end.
         */
        while (it.hasNext()) {
            XSDSchemaContent content = it.next();
            if (!(content instanceof XSDImport ||
                    content instanceof XSDInclude)) {
                otherSchemaContents.add(content);
            } else {
                schemaImports.add(content);
            }
        }

        // XML Schema requires imports and includes before other top-level declarations. New ones
        // go after the existing ones. Example: [import A, element X] plus [import B, element Y]
        // gives [import A, import B, element X, element Y].
        existingSchemaContents.addAll(includeCount, schemaImports);
        existingSchemaContents.addAll(otherSchemaContents);
     }

    /**
     * Parses and copies schemas from one types element to another.  Inline
     * schemas with namespaces that already exist are merged into one.
     *
     * Schema locations are not rewritten here, because
     * they are rewritten later in serializeDefinitions.
     *
     * @param definition definition being updated
     * @param newTypes updated types element
     * @param types types element being extended
     * @param copiedSchemas map to store copied schemas
     * @param targetPrefixes map of target namespaces to target prefixes
     * @throws IOException if copying fails
     */
    private void copyInlineSchemas(Definition definition, Types newTypes,
            Types types, Map<String, List<Schema>> copiedSchemas,
            Map<String, String> targetPrefixes)
            throws IOException, FSXSDException {

        for (Iterator<ExtensibilityElement> typesIt =
                types.getExtensibilityElements().iterator();typesIt.hasNext();) {
            ExtensibilityElement element = typesIt.next();
            if (element instanceof UnknownExtensibilityElement) {
                UnknownExtensibilityElement subElement =
                        (UnknownExtensibilityElement)element;
                Node node = subElement.getElement();
                if (schemaNamespace.equals(node.getNamespaceURI()) &&
                        schemaElement.equals(node.getLocalName())) {
                    // Namespace declarations inherited from the source document are copied onto
                    // the schema first, so it still resolves its prefixes in the merged document.
                    String namespace = declareSchemaNamespaces(definition,
                            element, targetPrefixes);

                    if (namespace == null) {
                        namespace = ""; // No target namespace
                    }
                    byte[] bytes = SchemaElementHelper.serializeElement(
                            (Element)node);
                    Schema newSchema = new Schema(namespace, bytes, "", "");
                    boolean isDuplicate = false;
                    boolean existingSchemas = copiedSchemas.containsKey(namespace);
                    if (existingSchemas) {
                        // This can throw when the schema partly overlaps a schema already copied
                        // for the namespace.
                        isDuplicate = hasSameSchema(copiedSchemas,
                                namespace, newSchema);
                    }
                    // A schema with content equal to one already copied is not copied again.
                    if (!isDuplicate) {
                        XSDSchema newSchemaDef = FSXSDUtils.parseSchema(bytes);
                        // The element is replaced with a freshly parsed copy before it moves into
                        // the merged types.
                        subElement.setElement(newSchemaDef.getDocument().
                                getDocumentElement());

                        if (existingSchemas) {
                            XSDSchema replaced = mergeInlineSchema(newTypes, newSchemaDef);
                            if (replaced != null) {
                                bytes = FSXSDUtils.serializeSchema(replaced);
                                // The record for the namespace is replaced with the merged bytes,
                                // so later comparisons see the merged content.
                                addSchema(copiedSchemas, namespace,
                                        new Schema(namespace, bytes, "", ""), true);
                            }
                        } else {
                            newTypes.addExtensibilityElement(
                                    (UnknownExtensibilityElement)element);
                            addSchema(copiedSchemas, namespace, newSchema, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Add required namespace declarations to an inline schema.  The schema's
     * ancestors are visited.  <code>import</code> elements are
     * scanned for target namespaces.  Namespace prefixes are then added
     * to the inline schema file.
     *
     * @param definition definition being updated
     * @param element element for an inline schema
     * @param targetPrefixes map of target namespaces to prefixes
     * @return the element's primary namespace, equal to its target namespace if
     *     is defines one, or if <code>import</code> children declare them.
     */
    private String declareSchemaNamespaces(Definition definition,
            ExtensibilityElement element, Map<String, String> targetPrefixes) {

        Node node = null;
        Element schemaElement = null;
        List<String> primaryNamespaces = new ArrayList();

        if (element instanceof UnknownExtensibilityElement) {
            schemaElement = ((UnknownExtensibilityElement)element).getElement();
            String targetNS = schemaElement.getAttributeNS(null,
                    targetNamespaceAttr);
            primaryNamespaces.add(targetNS);
            node = schemaElement.getParentNode();

            // With a target namespace, that namespace alone is primary. Without one, the
            // namespaces of the schema's imports also become primary and each gets its own prefix.
            if (targetNS.length() > 0) {
                addNamespacePrefix(targetNS, definition, targetPrefixes);
            } else {
                Element importElement = XmlUtils.firstChildNamespaced(
                        schemaElement, schemaNamespace, WsdlProcessor.importElement);
                do {
                    if (importElement != null) {
                        String namespace = importElement.getAttributeNS(null,
                                namespaceAttr);

                        // Every import namespace is listed as primary, including an empty one.
                        // Only non-empty ones get a prefix.
                        if (namespace != null) {
                            primaryNamespaces.add(namespace);
                        }
                        if (!StringUtils.isEmpty((CharSequence) namespace)) {
                            addNamespacePrefix(namespace, definition,
                                    targetPrefixes);
                        }
                        importElement = XmlUtils.nextSiblingNamespaced(
                                importElement, schemaNamespace,
                                WsdlProcessor.importElement);
                    }
                } while (importElement != null);
            }
        }

        /*
         * Must traverse up to the root WSDL doc to pick up any
         * definitions-level prefixes.
         */
        while (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attributes = node.getAttributes();
            int length = attributes.getLength();
            for (int i = 0;i < length;i++) {
                Attr attr = (Attr)attributes.item(i);

                String namespace = attr.getNamespaceURI();
                String name = attr.getLocalName();
                String prefix = attr.getPrefix();
                String value = attr.getValue();
                // Ancestors are visited from nearest to outermost. Once a prefix has been copied,
                // the hasAttributeNS check keeps an outer declaration of the same prefix from
                // overwriting it, which matches XML scoping. A declaration is copied only for
                // namespaces without an assigned prefix, for primary namespaces, and for the XML
                // Schema namespace.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespace) &&
                        !schemaElement.hasAttributeNS(namespace, name) &&

                        /*
                         * This an unremapped prefix, e.g., ns4.
                         */
                        (targetPrefixes.get(value) == null ||
                        primaryNamespaces.contains(value) ||
                        value.equals(
                            XMLConstants.W3C_XML_SCHEMA_NS_URI))) {

                    if (prefix != null) {
                        name = prefix + ":" + name;
                    }
                    schemaElement.setAttributeNS(namespace, name, value);
                }
            }
            node = node.getParentNode();
        }
        // The first entry is always the target namespace attribute. Later entries matter only for
        // the declaration filter above.
        String primaryNS = null;
        if (primaryNamespaces.size() > 0) {
            primaryNS = primaryNamespaces.get(0);
        }
        return primaryNS;
    }

    /**
     * Generates and adds a new prefix for use in resolving a QName.
     *
     * @param namespace namespace for the prefix
     * @param definition definition being updated
     * @param targetPrefixes map of namespaces to owned unique prefixes
     */
    private void addNamespacePrefix(final String namespace,
            Definition definition, Map<String, String> targetPrefixes) {

        // Every call takes the next unused sN prefix, even if the namespace already has one.
        // Example: with s0 taken, the namespace gets s1.
        String prefix = "s";
        int varInt = 0;
        while (true) {
            String localPrefix = prefix + varInt;
            if (definition.getNamespace(localPrefix) == null) {
                definition.addNamespace(localPrefix, namespace);
                targetPrefixes.put(namespace, localPrefix);
                break;
            }
            varInt++;
        }
    }

    /**
     * Retarget the namespace of the merged definition.  This method processes each
     * rewritable element, to retarget its qname. This must be done before the elements
     * are linked, due to the use of path-like recorded namespaces that convey only
     * names.  For example, part(s) record message(m)'s name.  If the merge definition's
     * message m is updated to tns:m, the part still records it as x:m -- orphaned.
     *
     * @param mergeDefinition Merged definitions instance
     * @param definition definition being retargeted
     * @param targetPrefixes map of target namespaces to prefixes
     */
    private void retargetNamespace(Definition mergeDefinition,
            Definition definition, Map<String, String> targetPrefixes) {

        DOMElement lastElement = null;
        // With no target namespace requested, nothing is retargeted and no prefixes are rewritten.
        if (targetNamespace != null) {

            @SuppressWarnings("unchecked")
            Map<QName, Message> messages = definition.getMessages();
            for (Iterator<Message> mi = messages.values().iterator();mi.hasNext();) {
                Message message = mi.next();
                QName qname = message.getQName();
                message.setQName(new QName(targetNamespace, qname.getLocalPart()));
                lastElement = (DOMElement)message;
            }

            @SuppressWarnings("unchecked")
            Map<QName, PortType> portTypes = definition.getPortTypes();
            for (Iterator<PortType> mi = portTypes.values().iterator();mi.hasNext();) {
                PortType portType = mi.next();
                QName qname = portType.getQName();
                portType.setQName(new QName(targetNamespace, qname.getLocalPart()));
                lastElement = (DOMElement)portType;
            }

            @SuppressWarnings("unchecked")
            Map<QName, Binding> bindings = definition.getBindings();
            for (Iterator<Binding> mi = bindings.values().iterator();mi.hasNext();) {
                Binding binding = mi.next();
                QName qname = binding.getQName();
                binding.setQName(new QName(targetNamespace, qname.getLocalPart()));

                @SuppressWarnings("unchecked")
                List<BindingOperation> bindingOps =
                        (List<BindingOperation>)binding.getBindingOperations();
                // Every binding operation must have an input. Outputs are optional.
                for (BindingOperation bc : bindingOps) {
                    @SuppressWarnings("unchecked") List<Object> list =
                            (List<Object>)bc.getBindingInput().getExtensibilityElements();
                    // Headers name their messages by QName rather than through message objects, so
                    // they need separate retargeting.
                    retargetHeaders(list);

                    BindingOutput output = bc.getBindingOutput();
                    if (output != null) {
                        list = output.getExtensibilityElements();
                        retargetHeaders(list);
                    }
                }
                lastElement = (DOMElement)binding;
            }

            @SuppressWarnings("unchecked")
            Map<QName, Service> services = definition.getServices();
            for (Iterator<Service> mi = services.values().iterator();mi.hasNext();) {
                Service service = mi.next();
                QName qname = service.getQName();
                service.setQName(new QName(targetNamespace, qname.getLocalPart()));
                lastElement = (DOMElement)service;
            }
        }
        if (lastElement != null) {
            // The whole source document is rewritten from its root, not just the last element.
            Element rootElement = (lastElement.getElement().getOwnerDocument()).
                    getDocumentElement();
            rewritePrefixes(mergeDefinition, definition, rootElement, targetPrefixes, true);
        }
    }

    /**
     * Retargets message names contained in SOAP headers.
     *
     * @param list list of extensibility elements to process
     */
    private void retargetHeaders(final List<?> list) {
        for (Object o : list) {
            if (o instanceof SOAPHeader) {
                SOAPHeader header = (SOAPHeader)o;
                // Every SOAP header and header fault here must name a message.
                QName qname = header.getMessage();
                header.setMessage(new QName(targetNamespace,
                            qname.getLocalPart()));
                for (SOAPHeaderFault fault :
                        (List<SOAPHeaderFault>)header.getSOAPHeaderFaults()) {
                    qname = fault.getMessage();
                    fault.setMessage(new QName(targetNamespace,
                                qname.getLocalPart()));
                }
            } else if (o instanceof SOAP12Header) {
                SOAP12Header header = (SOAP12Header)o;
                QName qname = header.getMessage();
                header.setMessage(new QName(targetNamespace,
                            qname.getLocalPart()));
                for (SOAP12HeaderFault fault :
                        (List<SOAP12HeaderFault>)header.getSOAP12HeaderFaults()) {
                    qname = fault.getMessage();
                    fault.setMessage(new QName(targetNamespace,
                                qname.getLocalPart()));
                }
            } else if (o instanceof MIMEMultipartRelated) {
                MIMEMultipartRelated multipart = (MIMEMultipartRelated)o;
                // Headers nested in MIME parts are retargeted the same way.
                for (MIMEPart part : (List<MIMEPart>)multipart.getMIMEParts()) {
                    List<?> subList = part.getExtensibilityElements();
                    retargetHeaders(subList);
                }
            }
        }
    }

    /**
     * Returns the index of the prefix's colon, or a value below 1 if the string
     * is not in prefix format.
     *
     * @param value QName to be tested
     * @return index of the prefix's colon, or a value below 1
     */
    private int indexOfPrefixColon(final String value) {
        int varInt = -1;
        if (value != null) {
            varInt = value.indexOf(":");
            if (varInt > 0) {

                /*
                 * protect against a true URL.
                 */
                if (value.indexOf("http://") == 0 || value.indexOf("ftp://") == 0) {
                    varInt = -1;
                }
            }
        }
        return varInt;
    }

    /**
     * Rewrites an element's attributes containing QNames (prefix:name), which
     * like element prefixes, must be rewritten based on the prefix map.
     *
     * @param element element being checked
     * @param attr attribute under test for a QName prefix
     * @param mergeDefinition definition receiving merged elements
     * @param definition definition being transformed
     * @param namespace attribute's namespace
     * @param value attribute's value
     * @param targetPrefixes namespace-to-prefix map
     */
    private void rewriteQNameAttribute(Element element, Attr attr,
            Definition mergeDefinition, Definition definition,
            String namespace, String value,
            Map<String, String> targetPrefixes) {
        String prefix = ":";
        int idx = indexOfPrefixColon(value);

        // Namespace declarations are not QNames and are never rewritten here.
        if (idx > 0 && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespace)) {
            String localPrefix = value.substring(0, idx);
            String localName = value.substring(idx + 1);
            String nsValue;
            // The prefix is resolved against the element's in-scope declarations. If that fails,
            // the source definition's namespace table is used instead.
            try {
                QName qname = SchemaElementHelper.resolveQName(value, element);
                nsValue = qname.getNamespaceURI();
            } catch (WSDLException ex) {
                nsValue = definition.getNamespace(localPrefix);
            }
            // A value whose prefix resolves to no namespace is left untouched. Example: "s:Order"
            // with s bound to urn:a, where urn:a maps to tns, becomes "tns:Order".
            if (nsValue != null && !"".equals(nsValue)) {
                String nsPrefix = getPrefixFor(mergeDefinition,
                        targetPrefixes, nsValue, localPrefix);
                attr.setValue(nsPrefix + prefix + localName);
            }
        }
    }

    /**
     * Constructs a prefix if necessary and returns its new value. The namespace
     * is added to the mergeDefinition definition with the returned prefix.
     *
     * @param mergeDefinition definition being updated
     * @param targetPrefixes map of target namespaces to prefixes
     * @param namespace namespace to be added for the prefix
     * @param prefix preferred prefix to apply
     * @return new prefix to use
     */
    private String getPrefixFor(Definition mergeDefinition,
            Map<String, String> targetPrefixes,
            String namespace, String prefix) {

        String nsPrefix = targetPrefixes.get(namespace);
        String nsValue = mergeDefinition.getNamespace(nsPrefix);
        // Three cases. If a source target namespace maps to tns and the merged definition already
        // declares it, tns is kept. If there is no mapping yet, or the mapped prefix is bound to
        // another namespace in the merged definition, a fresh prefix is made. Otherwise the mapped
        // prefix is declared if missing.
        if (tnsPrefix.equals(nsPrefix) &&
                mergeDefinition.getPrefix(namespace) != null) {

            // Do nothing
            nsPrefix = tnsPrefix;

        } else if (nsPrefix == null ||
                (nsValue != null && !namespace.equals(nsValue))) {

            int varInt= 0;

            // Candidates are tried in the order prefix, prefix0, prefix1 and so on. Example: with
            // "ns" and "ns0" taken, "ns1" is used. A candidate counts as taken if it is bound in
            // the merged definition or already assigned in targetPrefixes.
            nsPrefix = prefix;
            while (true) {
                String localPrefix =
                        mergeDefinition.getNamespace(nsPrefix);
                if (localPrefix == null &&
                        !targetPrefixes.containsValue(nsPrefix)) {
                    break;
                } else {
                    nsPrefix = prefix + varInt;
                }
                varInt++;
            }
            mergeDefinition.addNamespace(nsPrefix, namespace);
            // The map is updated so every later element and attribute in this namespace reuses the
            // same prefix.
            targetPrefixes.put(namespace, nsPrefix);
        } else if (mergeDefinition.getPrefix(namespace) == null) {
            mergeDefinition.addNamespace(nsPrefix, namespace);
        }
        return nsPrefix;
    }

    /**
     * Rewrite element prefixes and attributes with QNames (prefix:name), which
     * must be rewritten based on the mergeDefinition -- not the definition map
     * derived from each definition being merged.
     *
     * @param mergeDefinition definition used as the merge destination
     * @param definition definition being merged
     * @param element element processed for rewriting prefixes
     * @param targetPrefixes map of namespaces and their assigned tns prefixes
     * @param typesOnly true to test for the types elements, since they require special
     *  handling
     */
    private void rewritePrefixes(Definition mergeDefinition,
            Definition definition, Element element,
            Map<String, String> targetPrefixes, boolean typesOnly) {

        // The element's own prefix is rewritten first. Its children and its attributes follow, in
        // that order.
        String namespace = element.getNamespaceURI();
        if (namespace != null) {
            String prefix = element.getPrefix();
            element.setPrefix(getPrefixFor(mergeDefinition, targetPrefixes,
                    namespace, prefix));
        }

        /*
         * Don't modify inline schemas.  They are dealt with later.
         */
        for (Element child = XmlUtils.firstChildElement(element);
                child != null;child = XmlUtils.nextSiblingElement(child)) {
            String childNamespace = child.getNamespaceURI();
            // Only the top call passes typesOnly, so only the root's direct wsdl:types child is
            // skipped. Inline schemas keep their own prefixes, because copyInlineSchemas has
            // already given them the declarations they need.
            if (!typesOnly || !child.getLocalName().equals(typesElement) ||
                    !"http://schemas.xmlsoap.org/wsdl/".equals(childNamespace)) {
                rewritePrefixes(mergeDefinition, definition, child, targetPrefixes, false);
            }
        }

        NamedNodeMap attributes = element.getAttributes();
        List<Attr> attrsToRemove = new ArrayList();
        int length = attributes.getLength();
        for (int i = 0;i < length;i++) {
            Attr attr = (Attr)attributes.item(i);
            String attrNamespace = attr.getNamespaceURI();
            String value = attr.getValue();
            if (attrNamespace != null &&
                    !attrNamespace.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
                String prefix = attr.getPrefix();
                attr.setPrefix(getPrefixFor(mergeDefinition, targetPrefixes,
                    attrNamespace, prefix));
            }

            // Children are rewritten before this element's own namespace declarations are removed
            // below. While descendants resolve their prefixed values, declarations on this element
            // and its ancestors are therefore still in place.
            rewriteQNameAttribute(element, attr, mergeDefinition,
                    definition, attrNamespace, value, targetPrefixes);
        }
        // Declarations are removed in a second pass over a collected list. Removing nodes from the
        // live NamedNodeMap while indexing it would shift the remaining indices and skip
        // attributes.
        for (int i = 0;i < length;i++) {
            Attr attr = (Attr)attributes.item(i);
            String attrNamespace = attr.getNamespaceURI();
            String name = attr.getValue();

            if (attrNamespace != null &&
                    attrNamespace.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
                String assignedPrefix = targetPrefixes.get(name);

                if (assignedPrefix != null) {
                    // A declaration is dropped only when its namespace URI already has an assigned
                    // prefix. getPrefixFor declares that prefix on the merged definition's root,
                    // so the local declaration is redundant there.
                    attrsToRemove.add(attr);
                }
            }
        }
        for (Attr attr : attrsToRemove) {
            element.removeAttributeNode(attr);
        }
    }

    /**
     * Deletes a WSDL element that has been filtered out.
     *
     * @param wsdlElement element being removed
     */
    private void removeElement(Object wsdlElement) {
        // Messages, port types, bindings and services keep the DOM element they were read from (DOMElementFactory).
        Element element = (wsdlElement instanceof DOMElement) ? ((DOMElement)wsdlElement).getElement() : null;
        if (element != null) {
            Node parent = element.getParentNode();
            // The element must have a parent. An object without a backing DOM element is skipped.
            parent.removeChild(element);
        }
    }

    /**
     * Rewrites all of the import locations in the WSDL being processed.
     * Imports of other processed WSDLs get a ?wsdl=wsdl location; imports
     * and includes of inline schemas are rewritten by rewriteSchemaLocations.
     *
     * @param fileName name of file being processed
     * @param definition definition being rewritten
     * @param wsdlFiles WSDL files being processed
     * @param schemas list of processed schemas
     */
    private void rewriteImportLocations(final String fileName,
            final Definition definition, final WsdlFile[] wsdlFiles,
            final Collection<Schema> schemas) {

        Types types = definition.getTypes();

        @SuppressWarnings("unchecked")
        Map<String, List<Import>> imports =
                (Map<String, List<Import>>)definition.getImports();

        for (Iterator<List<Import>> impList = imports.values().iterator();
                impList.hasNext();) {
            for (Object element : impList.next()) {
                Import imp = (Import)element;
                String sourceUri = imp.getLocationURI();
                // A WSDL import matches when the importing file name and the location, joined by a
                // space, equal a processed file's ID. Example: "main.wsdl common.wsdl".
                String key = namespaceKey(fileName, sourceUri);
                String newUri = null;
                for (int i = 0;i < wsdlFiles.length;i++) {
                    WsdlFile wsdlFile = wsdlFiles[i];
                    // The index of the matched file becomes the number in the ?wsdl=wsdl location.
                    // Unmatched imports are unchanged.
                    if (key.equals(wsdlFile.getId())) {
                        newUri = resolveRelativeLocation(sourceUri, "?wsdl=wsdl",
                                i, fileName);
                        break;
                    }
                }

                if (newUri != null) {
                    imp.setLocationURI(newUri);
                }
            }
        }

        if (types != null) {
            for (Iterator<ExtensibilityElement> typesIt =
                    types.getExtensibilityElements().iterator();typesIt.hasNext();) {
                ExtensibilityElement element = typesIt.next();
                if (element instanceof UnknownExtensibilityElement) {
                    UnknownExtensibilityElement subElement =
                            (UnknownExtensibilityElement)element;
                    Element node = subElement.getElement();
                    if (schemaNamespace.equals(node.getNamespaceURI()) &&
                            schemaElement.equals(node.getLocalName())) {
                        rewriteSchemaLocations(node, schemas, fileName);
                    }
                }
            }

        }
    }

    /**
     * Rewrites included and imported schema locations.  The rewriting procedure
     * is the same as for imported and included WSDLs.
     *
     * @param root schema root element
     * @param schemas list of schemas being rewritten
     * @param fileName name of file being processed
     */
    private void rewriteSchemaLocations(Element root,
            final Collection<Schema> schemas,
            final String fileName) {

        for (Element importElement = XmlUtils.firstChildNamespaced(
                root, schemaNamespace, WsdlProcessor.importElement);
                importElement != null;
                importElement = XmlUtils.nextSiblingNamespaced(importElement,
                schemaNamespace, WsdlProcessor.importElement)) {
            String namespace = importElement.getAttributeNS(null, namespaceAttr);
            String schemaLocation = importElement.getAttributeNS(null, schemaLocationAttr);
            // The exact namespace and location key is tried first. If that fails, the namespace
            // plus the file name part of the location is tried.
            String newSchemaLocation = resolveSchemaLocation(namespace,
                    schemaLocation, schemas, fileName, false);

            if (newSchemaLocation != null) {
                importElement.setAttributeNS(null, schemaLocationAttr, newSchemaLocation);
            } else {
                newSchemaLocation = resolveSchemaLocation(namespace,
                        schemaLocation, schemas, fileName, true);
                if (newSchemaLocation != null) {
                    importElement.setAttributeNS(null, schemaLocationAttr, newSchemaLocation);
                }
            }
        }

        Element includeElement = XmlUtils.firstChildNamespaced(root,
                schemaNamespace, WsdlProcessor.includeElement);
        // Includes have no namespace attribute, so they are matched by the including schema's
        // target namespace.
        String namespace = root.getAttributeNS(null, targetNamespaceAttr);
        while (includeElement != null) {
            String schemaLocation =
                    includeElement.getAttributeNS(null, schemaLocationAttr);
            String newSchemaLocation = resolveSchemaLocation(namespace, schemaLocation,
                    schemas, fileName, false);
            if (newSchemaLocation != null) {
                includeElement.setAttributeNS(null, schemaLocationAttr, newSchemaLocation);
            } else {
                newSchemaLocation = resolveSchemaLocation(namespace, schemaLocation,
                        schemas, fileName, true);
                if (newSchemaLocation != null) {
                    includeElement.setAttributeNS(null, schemaLocationAttr, newSchemaLocation);
                }
            }
            includeElement =
                    XmlUtils.nextSiblingNamespaced(includeElement,
                        schemaNamespace, WsdlProcessor.includeElement);
        }
    }

    /**
     * Looks up the new schemaLocation value.
     * The appropriate parameter (?xsd=xsd) is added to the found location.
     *
     * @param namespace namespace being processed
     * @param schemaLocation schema location of the import or include
     * @param schemas ordered list of schemas
     * @param fileName name of the WSDL generating the import or include
     * @param matchName true to match the namespace and the schema location's
     *  file name portion, otherwise match the namespace + schema ID
     * @return new schema location, or null if no schema matches
     */
    private String resolveSchemaLocation(String namespace,
            String schemaLocation, Collection<Schema> schemas,
            String fileName, boolean matchName) {
        String result = null;
        String target = schemaLocation;

        /*
         * Check matches using either namespace and actual schema
         * location, or otherwise, using a namespace and just the
         * schema location's file name.
         */
        String requested;

        // Example for urn:b and "../xsd/b.xsd": the first try compares "urn:b ../xsd/b.xsd" with
        // schema IDs, the second compares "urn:b b.xsd" with each schema's namespace and name.
        if (matchName) {
            requested = schemaKey(namespace, target);
        } else {
            requested = namespaceKey(namespace, target);
        }

        for (Schema schema : schemas) {
            String candidateKey;

            if (matchName) {
                candidateKey = schemaKey(schema.getNamespace(), schema.getName());
            } else {
                candidateKey = schema.getId();
            }
            if (requested.equals(candidateKey)) {
                // An import without schemaLocation takes the matched schema's name as its
                // location.
                if (StringUtils.isEmpty((CharSequence) target)) {

                    /*
                     * If no schemaLocation is present, use the schema's name.
                     */
                    target = schema.getName();
                }
                // The index is found by byte equality. If no bytes match, it is 0.
                result = resolveRelativeLocation(target, "?xsd=xsd",
                        indexOfSchema(schemas, schema.getBytes()), fileName);
                break;
            }
        }
        return result;
   }

    /**
     * Finds the index of the schema, so it can be used to construct a file
     * parameter.
     *
     * @param schemas ordered list of schemas
     * @param schemaBytes bytes to match one of the schemas on the list
     * @return matching schema's index, or 0 if there is no match
     */
    private int indexOfSchema(final Collection<Schema> schemas, final byte[] schemaBytes) {
        int result = 0;

        Iterator<Schema> it = schemas.iterator();
        for (int i = 0;it.hasNext();i++) {
            Schema schema = it.next();
            // The first schema with identical bytes wins, so equal schemas share an index.
            if (Arrays.equals(schema.getBytes(), schemaBytes)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Constructs location to be substituted for importLocation.
     *
     * @param sourceUri import or include location derived from original definition
     * @param singleQuery query indicator to append (?wsdl=wsdl or ?xsd=xsd)
     * @param fileIndex number appended to indicate WSDL or schema's position, including
     *   the root WSDL
     * @param fileName name of file containing the location
     * @return result rewritten location
     */
    private String resolveRelativeLocation(String sourceUri,
            final String singleQuery, final int fileIndex, final String fileName) {
        String result = sourceUri;

        /*
         * The priority is as follows:
         *  1.) If the relative location flag is set, use the base location
         *    plus the query indicator and the file index, if a base location
         *    is known;
         *  2.) If the source URI is empty or starts with ".", keep it;
         *  3.) If the source URI is already qualified with a query indicator,
         *    use the query value and append a .wsdl or .xsd ending if it
         *    has none;
         *  4.) Otherwise, use the fileName to derive a path relative to the
         *    importing file's directory.
         */
        if (relativeLocations) {
            if (baseLocation != null) {
                result = baseLocation + singleQuery + fileIndex;
            }
        } else {
            if (!StringUtils.isEmpty((CharSequence) sourceUri)) {
                String fileNameString = fileName;
                // Locations starting with "." are kept as they are.
                if (!sourceUri.startsWith(".")) {
                    int idx = sourceUri.indexOf("?wsdl=wsdl");
                    if (idx < 0) {
                        idx = sourceUri.indexOf("?xsd=xsd");
                    }
                    if (idx > 0) {
                        int eqIdx = sourceUri.indexOf("=", idx);
                        result = sourceUri.substring(eqIdx + 1);
                        if (!result.contains(".")) {
                            result = result + "." + sourceUri.substring(idx + 1, eqIdx);
                        }
                    } else if (!StringUtils.isEmpty((CharSequence) fileNameString)) {
                        String resultPath = getUrlPath(sourceUri);
                        String resolvedPath = getUrlPath(fileNameString);

                        // A file name without a slash leaves an empty path, and the source
                        // location is then kept.
                        resolvedPath = getParentPath(resolvedPath);

                        /*
                         * The resolved path is derived from the importing
                         * URI, so itself may not exist.  Shorten it until
                         * it matches the source path.
                         */
                        StringBuilder resultBuffer = new StringBuilder();

                        int tailIndex;
                        while (!StringUtils.isEmpty((CharSequence) resolvedPath)) {
                            tailIndex = resolvedPath.length();
                            if (resultPath.startsWith(resolvedPath)) {
                                result = resultBuffer + resultPath.substring(tailIndex);
                                break;
                            }
                            resultBuffer.append("../");
                            // Subtracting 2 skips the trailing slash, so the search finds the
                            // previous path separator.
                            tailIndex = resolvedPath.lastIndexOf("/", tailIndex - 2);
                            if (tailIndex >= 0) {
                                resolvedPath = resolvedPath.substring(0,
                                        tailIndex + 1);
                            } else {
                                // With no common directory left, the source location is returned
                                // unchanged.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the path of a URL, or the string itself if it is not a URL.
     *
     * @param url url to process
     * @return path component
     */
    private String getUrlPath(String url) {
        String result = url;
        try {
            // Relative paths are not URLs and come back unchanged.
            URL sourceUrl = new URL(result);
            result = sourceUrl.getPath();
        } catch (MalformedURLException ex) {
        }
        return result;
    }

    /**
     * Gets the path from a potential directory or URL path up until
     * the last slash.
     *
     * @param url local or URL path
     * @return truncated path at the last slash.
     */
    private String getParentPath(final String url) {
        String result = url;
        int tailIndex;
        // Example: "a/b/c.xsd" gives "a/b/", and "c.xsd" gives "".
        tailIndex = result.lastIndexOf("/");
        if (tailIndex >= 0) {
            result = result.substring(0, tailIndex + 1);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Construct a key from a namespace and schema location.
     *
     * @param namespace namespace
     * @param schemaLocation schema location
     * @return key produced from the two
     */
    private String schemaKey(String namespace, String schemaLocation) {
        String fileName = schemaLocation;
        if (fileName != null) {

            /*
             * Find the location string's slash char.
             */
            int idx = fileName.lastIndexOf('/');

            /*
             * If we've got a valid non-terminal slash, there is
             * a file.xsd after it. We want to limit matches to
             * unique file names.
             */
            if (idx >= 0 && idx < fileName.length() - 1) {
                // Example: "../xsd/b.xsd" gives "b.xsd". A location ending in a slash is used
                // whole.
                fileName = fileName.substring(idx + 1);
            }
        }
        return namespaceKey(namespace, fileName);
    }

    /**
     * Construct a namespace + name key.
     *
     * @param namespace namespace
     * @param name name
     * @return key produced from the two
     */
    private String namespaceKey(String namespace, String name) {
        String namespacePart = namespace;
        // Null and empty parts both become "null", so a key always has two parts. Example: (null,
        // "b.xsd") gives "null b.xsd".
        if (StringUtils.isEmpty((CharSequence) namespacePart)) {
            namespacePart = "null";
        }
        String namePart = name;
        if (StringUtils.isEmpty((CharSequence) namePart)) {
            namePart = "null";
        }
        return namespacePart + " " + namePart;
    }

    /**
     * Applies WS policies to a service's bindings.
     *
     * @param service service whose bindings and operations
     *     are going to have policies applied
     * @param definitions definition for the service
     * @throws WSDLException if policy creation fails
     */
    private void applyPolicies(Service service, Definition definitions)
            throws WSDLException {
        // Policies are cached per call by process name. Each is generated and added to the
        // definition once per call, while references are created per use.
        Map<String, WSPolicy> policies = new HashMap();
        Collection bindings = definitions.getBindings().values();
        Document document =
                ((DOMElement)service).getElement().getOwnerDocument();

        WSPolicy inputPolicy = null;
        WSPolicy outputPolicy = null;
        // The project-wide request policy goes on every binding input. The response policy goes on
        // every output and fault.
        if (projectNode.isProcessRequest()) {
            inputPolicy = loadPolicy(projectNode.getRequestProcessName(),
                    projectNode.getRequestProcessType(), policies, definitions,
                    document, WSPGenerator.OperationType.INPUT);
        }
        if (projectNode.isPostProcessResponse()) {
            outputPolicy = loadPolicy(projectNode.getPostResponseProcessName(),
                    projectNode.getPostResponseProcessType(), policies,
                    definitions, document, WSPGenerator.OperationType.OUTPUT);
        }
        NamespaceManager nsMgr = NamespaceManager.getInstance();
        DocIdentificationManager docIdMgr =
                DocIdentificationManager.getInstance();

        for (Iterator iter = bindings.iterator();iter.hasNext();) {
            Binding binding = (Binding)iter.next();
            PortType portType = binding.getPortType();
            // Bindings without a portType get no policy references.
            if (portType != null) {
                List bindingOperations =
                        (List)binding.getBindingOperations();
                QName uri = portType.getQName();

                /*
                 * Connect applicable runtime nodes to operations.
                 */

                Iterator opIt = bindingOperations.iterator();
                BindingOperation op;
                WSPolicyReference policyRef;
                while (opIt.hasNext()) {
                    op = (BindingOperation)opIt.next();
                    BindingInput bindingInput = op.getBindingInput();

                    /*
                     * Add the request policy reference as an extension, if
                     * it has been set.
                     */
                    if (inputPolicy != null) {
                        if (bindingInput != null) {

                            policyRef = createPolicyReference(inputPolicy, BindingInput.class, document, definitions);
                            bindingInput.addExtensibilityElement(policyRef);
                        }
                    }
                    BindingOutput bindingOutput = op.getBindingOutput();
                    if (outputPolicy != null) {
                        if (bindingOutput != null) {
                            policyRef = createPolicyReference(outputPolicy, BindingOutput.class, document, definitions);

                            bindingOutput.addExtensibilityElement(policyRef);
                        }
                    }
                    Collection<BindingFault> bindingFaults =
                            op.getBindingFaults().values();
                    if (outputPolicy != null) {

                        /*
                         * Attach response policies to any faults.
                         */
                        for (BindingFault fault : bindingFaults) {
                            policyRef = createPolicyReference(outputPolicy,
                                    BindingFault.class, document, definitions);
                            fault.addExtensibilityElement(policyRef);
                        }
                    }

                    // This key must match the keys in operationIds, including any renames made so
                    // far.
                    String signature = operationKey(uri, op);

                    Integer interfaceNodeId =
                            operationIds.get(signature);
                    if (interfaceNodeId != null) {
                        FSOperationNode operationNode = (FSOperationNode)
                            nsMgr.getNodeById(interfaceNodeId);
                        FSMessageNode docNode = (FSMessageNode)docIdMgr.getRequestNode(
                                operationNode);
                        WSPolicy bindingPolicy = null;
                        if (docNode != null) {
                            bindingPolicy = loadPolicy(docNode.getProcessName(),
                                docNode.getProcessType(), policies, definitions,
                                document, WSPGenerator.OperationType.INPUT);
                        }
                        if (bindingPolicy != null) {
                            policyRef = createPolicyReference(bindingPolicy, BindingInput.class, document, definitions);
                            if (bindingInput != null) {
                                bindingInput.addExtensibilityElement(policyRef);
                            }
                        }
                        docNode = (FSMessageNode)docIdMgr.getResponseNode(
                                operationNode);
                        bindingPolicy = null;
                        if (docNode != null) {
                            bindingPolicy = loadPolicy(docNode.getProcessName(),
                                docNode.getProcessType(), policies, definitions,
                                document, WSPGenerator.OperationType.OUTPUT);
                        }
                        if (bindingPolicy != null) {
                            policyRef = createPolicyReference(bindingPolicy, BindingOutput.class, document, definitions);
                            if (bindingOutput != null) {
                                bindingOutput.addExtensibilityElement(policyRef);
                            }
                        }

                        /*
                         * The fault docNodes are looked up by the fault's
                         * element name.
                         */
                        Operation operation = op.getOperation();
                        // A fault's policy is found by the element name of its message's first
                        // part.
                        for (BindingFault fault : bindingFaults) {
                            docNode = (FSMessageNode)docIdMgr.getNamedMessage(operationNode,
                                    faultElementName(fault, operation));
                            bindingPolicy = null;
                            if (docNode != null) {
                                bindingPolicy = loadPolicy(docNode.getProcessName(),
                                        docNode.getProcessType(), policies, definitions,
                                        document, WSPGenerator.OperationType.OUTPUT);
                            }
                            if (bindingPolicy != null) {
                                policyRef = createPolicyReference(bindingPolicy, BindingFault.class, document, definitions);
                                fault.addExtensibilityElement(policyRef);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the element name of the first part of the fault's message.
     *
     * @param fault binding fault
     * @param operation operation owning the fault
     * @return element name
     */
    private QName faultElementName(BindingFault fault, Operation operation) {
        // The binding fault must have a matching portType fault with the same name.
        Fault operationFault = operation.getFault(fault.getName());
        Message message = operationFault.getMessage();
        QName result = null;
        if (message != null) {
            for (Iterator partIt = message.getParts().values().iterator();
                        partIt.hasNext();) {
                Part part = (Part)partIt.next();
                result = part.getElementName();
                break;
            }
        }

        /*
         * To avoid NPEs, return something that cannot possibly be matched.
         */
        if (result == null) {
            result = new QName(null, "");
        }
        return result;
    }

    /**
     * Creates a policy extensibility element with the policy applied.
     *
     * @param policy policy to create a reference
     * @param typeElement <code>BindingInput</code>, <code>BindingOutput</code>,
     *     or <code>BindingFault</code>
     * @param document document for the service being modified
     * @param definition definition whose extension registry creates the reference
     * @return the new reference
     * @throws WSDLException if the reference cannot be created
     */
    private WSPolicyReference createPolicyReference(final WSPolicy policy, Class<?> typeElement,
            final Document document, Definition definition)
            throws WSDLException {
        Element wsspBindingPolicyRef = (Element)policy.toElement(document);
        // The reference is created through the definition's extension registry for the given
        // parent type, and its element belongs to the service's document.
        WSPolicyReference wsspWSPolicyRef = (WSPolicyReference)
                definition.getExtensionRegistry().createExtension(
                    typeElement, WSPolicyConstants.Q_ELEM_POLICY_REFERENCE);
        wsspWSPolicyRef.setElement(wsspBindingPolicyRef);
        return wsspWSPolicyRef;
    }

    /**
     * Retrieves the named saved policy.   A new policy is saved if none exists with
     * the provided name.
     *
     * @param processName processName the operation's process
     * @param processType processType the operation's process type
     * @param policies map of policies residing in in the definition's document.
     * @param definition WSDL definitions instance
     * @param document document to reside in the new policy, in case it is created.
     * @param operationType INPUT or OUTPUT
     * @return the requested policy, or null.
     * @throws WSDLException if policy creation fails
     */
    private WSPolicy loadPolicy(String processName, ProcessType processType,
            Map<String, WSPolicy> policies,
            Definition definition, Document document,
            WSPGenerator.OperationType operationType)
            throws WSDLException {

        WSPolicy result = null;

        // The cache key is the process name alone. A second request for that name returns the
        // first policy whatever the process type or operation type.
        if (policies.containsKey(processName)) {
            result = policies.get(processName);
        } else {
            TaskListManager mgr = TaskListManager.getInstance();
            switch (processType) {
                case TASK_LIST:
                    TaskList taskList = mgr.getCachedTaskList(processName);
                    if (taskList != null) {
                        result = WSPGenerator.generateForList(taskList, document,
                                operationType);
                    }
                    break;
                // Any process type other than TASK_LIST is looked up as a task list group.
                default:
                    TaskListGroup taskListGrp = mgr.getTaskListGroup(processName);
                    if (taskListGrp != null) {
                        result = WSPGenerator.generateForGroup(taskListGrp, document,
                                operationType);
                    }
            }
            // A missing policy is not cached, so a later request for that name looks it up again.
            if (result != null) {
                policies.put(processName, result);

                Node node = result.getNode();
                javax.wsdl.extensions.wsp.WSPolicy policy =
                        (javax.wsdl.extensions.wsp.WSPolicy)
                        definition.getExtensionRegistry().createExtension(
                            Definition.class, WSPolicyConstants.Q_ELEM_POLICY);
                policy.setElement((Element)node);
                // The policy element is added to the definition so that references to it can be
                // resolved.
                definition.addExtensibilityElement(policy);
            }
        }
        return result;
    }

    /**
     * Create an operation key from a port type QName and binding operation.
     *
     * @param uri port type QName
     * @param op operation being processed
     * @return operation key
     */
    private String operationKey(QName uri, BindingOperation op) {
        String opName = op.getName();
        String signature = OperationKeys.signatureOf(op);

        // Same form as the keys built in filterPortTypeOperations, but with the binding
        // operation's signature.
        String opKey = opName + "(" + signature + ")";
        opKey = uri.toString() + "/" + opKey;
        return opKey;
    }
}
