package com.ralreza.server.process.wsdl;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.Schema;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.namespace.QName;

import org.apache.xml.security.c14n.Canonicalizer;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDFeature;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processes conflicting schemas of a WsdlInfo group, matching up changed schemas with the previous schemas.
 * Top-level elements, attributes and complexTypes of the schemas to update are replaced by their counterparts
 * in the schema copies, and tightened simple types (names with the "__CC__" marker) referenced by those
 * counterparts are copied along.  In the event that no schema copies exist for a group, or the group has not
 * overridden its schemas, a null List<Schema> will be returned.  Otherwise the returned list contains each
 * upgraded schema together with upgraded clones of its duplicates.
 */
public class SchemaUpgrader {
    /**
     * Namespace URI of XML Schema; the three QNames below identify top-level declarations by their
     * namespace URI and local name.
     */
    private static final String SCHEMA_URI = Namespace.SCHEMA.getUri();
    private static final String ELEMENT = "element";
    private static final String ATTRIBUTE = "attribute";
    private static final String COMPLEX_TYPE = "complexType";

    private static final QName ELEMENT_QNAME = new QName(SCHEMA_URI, ELEMENT);
    private static final QName ATTRIBUTE_QNAME = new QName(SCHEMA_URI, ATTRIBUTE);
    private static final QName COMPLEX_TYPE_QNAME = new QName(SCHEMA_URI, COMPLEX_TYPE);

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Modes of collectComponents. CAPTURE stores canonical bytes. MATCH stores the components
     * whose canonical form equals the captured bytes. LOOKUP stores every top-level component that
     * findContent resolves.
     */
    private static final int MODE_CAPTURE = 1;
    private static final int MODE_MATCH = 2;
    private static final int MODE_LOOKUP = 3;

    /**
     * Only upgradeAll assigns these fields, and upgradeSchema needs both. Each call of upgradeAll
     * replaces them, so an instance serves one upgrade at a time.
     */
    private Canonicalizer canonicalizer;
    private Map<Schema, Set<Schema>> dependents;
    private final List<java.util.logging.LogRecord> logRecords;

    static {
        // The Apache XML Security library must be initialised before Canonicalizer.getInstance,
        // which upgradeAll calls.
        org.apache.xml.security.Init.init();
    }

    /**
     * Create an instance of this class.
     *
     * @param logRecords    The list receiving the warnings produced while upgrading.
     */
    public SchemaUpgrader(List<java.util.logging.LogRecord> logRecords) {
        this.logRecords = logRecords;
    }

    /**
     * Find and copy direct type references for all elements and attributes in the specified node list.
     * Only add types whose names carry the "__CC__" marker and which have not been processed yet, and
     * remove those processed types from the set of unprocessed types.
     *
     * @param elements      The elements and attributes for which types will be searched for.
     * @param schemas       The list of schemas in which to search for types.
     * @param newContents   The schema contents to receive any copied types.
     * @param unusedTypes   A set of simpleType QNames for tightened type detection and removal.
     */
    private void copyReferencedTypes(NodeList elements, List<XSDSchema> schemas, List<XSDConcreteComponent> newContents,
                                     Set<QName> unusedTypes) throws Exception {
        for (int j = 0; j < elements.getLength(); j++) {
            Element element = (Element) elements.item(j);
            // The prefix of the type attribute is resolved against the namespace declarations in
            // scope at this element.
            QName type = SchemaElementHelper.resolveQName(element.getAttributeNS(null, "type"), element);
            // Removing the name after copying means a tightened type enters at most one target,
            // across every target sharing the set.
            if (FSXSDUtils.hasCcMarker(type) && unusedTypes.contains(type)) {
                XSDTypeDefinition typeDefinition = FSXSDUtils.findTypeDefinition(schemas, type);
                // The copy is appended at the end of the target contents and not placed next to
                // the component that refers to it.
                newContents.add(typeDefinition.cloneConcreteComponent(true, false));
                unusedTypes.remove(type);
            }
        }
    }

    /**
     * Replace each component of the target schema that is named in both maps by a copy of its counterpart
     * from the trump contents, and copy the not yet used tightened types referenced by that counterpart into
     * the target schema.
     *
     * @param originalContents  Map containing the QNames of components which are candidates for replacement.
     * @param trumpContents     Map containing the components which will be inserted in place of the originals.
     * @param unusedTypes       A set of tightened simpleType names not yet copied into a target schema.
     * @param schemaTarget      The destination Schema to receive new contents.
     * @param sourceSchemas     The schemas in which referenced types are looked up.
     */
    private void mergeContents(Map<QName, Object> originalContents, Map<QName, Object> trumpContents,
                               Set<QName> unusedTypes, XSDSchema schemaTarget, List<XSDSchema> sourceSchemas)
                               throws Exception {
        // When either map is empty nothing happens, and in particular no tightened type is copied.
        if (!trumpContents.isEmpty() && !originalContents.isEmpty()) {
            List existingContents = schemaTarget.getContents();

            for (QName contentName : originalContents.keySet()) {
                XSDSchemaContent originalContent = (XSDSchemaContent) originalContents.get(contentName);
                XSDSchemaContent newContent = (XSDSchemaContent) trumpContents.get(contentName);
                if (originalContent != null && newContent != null) {
                    // A component is replaced only if it is an entry of the target contents, and
                    // it keeps its position. Its referenced types are copied either way.
                    int exists = existingContents.indexOf(originalContent);
                    if (exists >= 0) {
                        // A copy is inserted because adding the component itself would move it out
                        // of the latest schema, where later lookups in sourceSchemas search.
                        existingContents.set(exists, newContent.cloneConcreteComponent(true, false));
                    }

                    // Now to copy types (old version with CC types) for this new content down into the target
                    // schema.  Types referenced by nested elements and attributes (e.g. "type="..."") are copied,
                    // as is the type of the content itself if it is an element or attribute declaration.  Types
                    // already copied are not copied again in order to prevent any duplicate definition warnings.

                    Element elem = newContent.getElement();
                    // getElementsByTagNameNS returns only descendants, at any depth. The content's
                    // own type is handled by the XSDFeature branch below.
                    copyReferencedTypes(elem.getElementsByTagNameNS(SCHEMA_URI, ELEMENT), sourceSchemas, existingContents,
                                        unusedTypes);
                    copyReferencedTypes(elem.getElementsByTagNameNS(SCHEMA_URI, ATTRIBUTE), sourceSchemas, existingContents,
                                        unusedTypes);

                    // Element and attribute declarations are features. A complexType is not, so
                    // only its nested declarations contribute types.
                    if (newContent instanceof XSDFeature) {
                        XSDFeature feature = (XSDFeature) newContent;
                        XSDTypeDefinition typeDef = feature.getType();
                        QName typeName = FSXSDUtils.getQName(typeDef);
                        if (FSXSDUtils.hasCcMarker(typeName) && unusedTypes.contains(typeName)) {
                            existingContents.add(typeDef.cloneConcreteComponent(true, false));
                            unusedTypes.remove(typeName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merge the components found in the specified schema maps.  The components of the newMaps object found in
     * the target schema are replaced by their counterparts in the oldMaps object.
     *
     * @param oldMaps       The components whose definitions are inserted into the target schema.
     * @param newMaps       The components of the target schema which are candidates for replacement.
     * @param sourceSchemas The schemas in which referenced types are looked up.
     * @param schemaTarget  The schema that will receive the new component definitions.
     * @param unusedTypes   A set of tightened simpleType names not yet copied into a target schema.
     */
    private void mergeComponents(ComponentMaps oldMaps, ComponentMaps newMaps, List<XSDSchema> sourceSchemas,
                                 XSDSchema schemaTarget, Set<QName> unusedTypes) throws Exception {

        // oldMaps supplies the replacements and newMaps the target components to replace, so the
        // argument order of mergeContents is the reverse of this method's. ComplexTypes go first,
        // so their tightened types are appended before those of attributes and elements.
        Map<QName, Object> oldContents = oldMaps.getComplexTypes();
        mergeContents(newMaps.getComplexTypes(), oldContents, unusedTypes, schemaTarget, sourceSchemas);

        oldContents = oldMaps.getAttributes();
        mergeContents(newMaps.getAttributes(), oldContents, unusedTypes, schemaTarget, sourceSchemas);

        oldContents = oldMaps.getElements();
        mergeContents(newMaps.getElements(), oldContents, unusedTypes, schemaTarget, sourceSchemas);
    }

    /**
     * Look in the specified schemas for a component with the specified content type (element, attribute,
     * or complexType) and QName and return it if found; log a warning otherwise.
     *
     * @param contentType   The content type to look for in the specified schema.
     * @param contentName   The QName of the type to look for in the specified schema.
     * @param sourceSchemas The XSDSchemas in which to look for the component.
     */
    private XSDSchemaContent findContent(QName contentType, QName contentName, List<XSDSchema> sourceSchemas) {
        // Any other content type returns null without a warning.
        XSDSchemaContent result = null;

        if (ELEMENT_QNAME.equals(contentType)) {
            result = FSXSDUtils.findElementDeclaration(sourceSchemas, contentName);
            if (result == null) {
                logWarning("WI_MISSING_PART_ELMT_IN_SCHEMA", contentName.toString());
            }
        } else if (ATTRIBUTE_QNAME.equals(contentType)) {
            result = FSXSDUtils.findAttributeDeclaration(sourceSchemas, contentName);
            if (result == null) {
                logWarning("WI_MISSING_PART_ATTR_IN_SCHEMA", contentName.toString());
            }
        }
        else if (COMPLEX_TYPE_QNAME.equals(contentType)) {
            // A name that resolves to a simple type counts as missing.
            XSDTypeDefinition typeDef = FSXSDUtils.findTypeDefinition(sourceSchemas, contentName);
            if (typeDef != null && typeDef instanceof XSDComplexTypeDefinition) {
                result = typeDef;
            } else {
                logWarning("WI_MISSING_PART_TYPE_IN_SCHEMA", contentName.toString());
            }
        }
        return result;
    }

    /**
     * Return true if the canonical form of the specified node equals the one stored under the specified name
     * in the map for the node's content type (element, attribute, or complexType).
     *
     * @param node  The node to compare.
     * @param name  The name of the content component.
     * @param maps  The maps to search for a match.
     */
    private boolean matchesCanonical(Element node, QName name, ComponentMaps maps) {
        // Anything other than an element, attribute or complexType declaration never matches.
        QName contentType = new QName(node.getNamespaceURI(), node.getLocalName());
        Map<QName, Object> contentMap = null;

        if (ELEMENT_QNAME.equals(contentType)) {
            contentMap = maps.getElements();
        } else if (ATTRIBUTE_QNAME.equals(contentType)) {
            contentMap = maps.getAttributes();
        } else if (COMPLEX_TYPE_QNAME.equals(contentType)) {
            contentMap = maps.getComplexTypes();
        } else {
            return false;
        }

        byte[] sourceC14N = (byte[]) contentMap.get(name);
        // There is no captured form for this name, or its capture failed and stored null.
        if(sourceC14N == null) return false;

        byte[] compC14N = null;
        // A failed canonicalization leaves null, which never equals captured bytes, so the node
        // does not become a candidate.
        try { compC14N = canonicalizer.canonicalizeSubtree(node); }
        catch(Exception e) { logWarningWithCause("WI_CANONICALIZATION_FAILED", node.getNodeName(), e); }

        return Arrays.equals(compC14N, sourceC14N);
    }

    /**
     * Capture the canonical form of the specified node in the map for its content type
     * (element, attribute, or complexType).
     *
     * @param node           The parsed node within the schema.
     * @param contentType    The content type.
     * @param contentName    The QName of the content.
     * @param elements       The elements to be updated.
     * @param attributes     The attributes to be updated.
     * @param complexTypes   The complexTypes to be updated.
     */
    private void captureCanonical(Node node, QName contentType, QName contentName, Map<QName, Object> elements,
                                  Map<QName, Object> attributes, Map<QName, Object> complexTypes) {
        // On failure null is stored under the name, and matchesCanonical treats it as no match.
        byte[] compC14N = null;
        try { compC14N = canonicalizer.canonicalizeSubtree(node); }
        catch(Exception e) { logWarningWithCause("WI_CANONICALIZATION_FAILED", node.getNodeName(), e); }
        
        if (ELEMENT_QNAME.equals(contentType)) {
            elements.put(contentName, compC14N);
        } else if (ATTRIBUTE_QNAME.equals(contentType)) {
            attributes.put(contentName, compC14N);
        } else if (COMPLEX_TYPE_QNAME.equals(contentType)) {
            complexTypes.put(contentName, compC14N);
        }
    }

    /**
     * Conditionally process the specified node: if its canonical form matches the one in the old maps, the
     * corresponding component is looked up and captured in the map for its content type
     * (element, attribute, or complexType).
     *
     * @param sourceSchemas  The schemas in which the component is looked up.
     * @param oldMaps        The old canonicalization to compare against.
     * @param node           The parsed node within the schema.
     * @param contentType    The content type.
     * @param contentName    The QName of the content.
     * @param elements       The elements to be updated.
     * @param attributes     The attributes to be updated.
     * @param complexTypes   The complexTypes to be updated.
     */
    private void resolveIfMatching(List<XSDSchema> sourceSchemas, ComponentMaps oldMaps, Element node,
                                   QName contentType, QName contentName, Map<QName, Object> elements,
                                   Map<QName, Object> attributes, Map<QName, Object> complexTypes) {
        XSDSchemaContent matchContent = null;

        // Only a component unchanged between the old schemas and the target becomes a candidate.
        // It is looked up in sourceSchemas, which here is the target alone.
        if(matchesCanonical(node, contentName, oldMaps)) {
            // If the canonicalizations do not match then assume no real update and no need to merge (i.e. ignore)
            matchContent = findContent(contentType, contentName, sourceSchemas);
        }

        if (matchContent != null) {
            // Place the new content into the new maps.
            if (ELEMENT_QNAME.equals(contentType)) {
                elements.put(contentName, matchContent);
            } else if (ATTRIBUTE_QNAME.equals(contentType)) {
                attributes.put(contentName, matchContent);
            } else if (COMPLEX_TYPE_QNAME.equals(contentType)) {
                complexTypes.put(contentName, matchContent);
            }
        }
    }

    /**
     * Look up the component for the specified name and capture it in the map for its content type
     * (element, attribute, or complexType).
     *
     * @param sourceSchemas  The list of source schemas.
     * @param contentType    The content type.
     * @param contentName    The QName of the content.
     * @param elements       The elements to be updated.
     * @param attributes     The attributes to be updated.
     * @param complexTypes   The complexTypes to be updated.
     */
    private void resolveContent(List<XSDSchema> sourceSchemas, QName contentType, QName contentName,
                                Map<QName, Object> elements, Map<QName, Object> attributes,
                                Map<QName, Object> complexTypes) {
        // A component that cannot be found is left out of the maps; findContent has already logged
        // the warning.
        XSDSchemaContent xsdContent = findContent(contentType, contentName, sourceSchemas);

        if (xsdContent != null) {
            // Place the new content into the new maps.
            if (ELEMENT_QNAME.equals(contentType)) {
                elements.put(contentName, xsdContent);
            } else if (ATTRIBUTE_QNAME.equals(contentType)) {
                attributes.put(contentName, xsdContent);
            } else if (COMPLEX_TYPE_QNAME.equals(contentType)) {
                complexTypes.put(contentName, xsdContent);
            }
        }
    }

    /**
     * Collect all of the serializations/content of the components of the specified schemas into the
     * returned ComponentMaps object.
     *
     * @param mode           The mode in which this method is to compile the maps.
     * @param sourceSchemas  The schemas whose top-level components are collected.
     * @param oldMaps        The old canonicalization to compare against (for MODE_MATCH only).
     * @return The compiled schema component maps.
     */
    private ComponentMaps collectComponents(int mode, List<XSDSchema> sourceSchemas, ComponentMaps oldMaps) {
        // Insertion order follows the documents, so merging visits components in schema order. If
        // a name is declared in several source schemas, the last one wins.
        Map<QName, Object> elements = new LinkedHashMap<QName, Object>();
        Map<QName, Object> attributes = new LinkedHashMap<QName, Object>();
        Map<QName, Object> complexTypes = new LinkedHashMap<QName, Object>();

        // A null list yields three empty maps.
        if (sourceSchemas != null) {
            for(XSDSchema schema: sourceSchemas) {
                // Loop over the top-level components of the schema looking for elements, attributes
                // and complexTypes.

                Element schemaDoc = schema.getDocument().getDocumentElement();
                NodeList schemaKids = schemaDoc.getChildNodes();
                for(int i = 0; i < schemaKids.getLength(); i++) {
                    Node node = schemaKids.item(i);
                    // Text, comment and other non-element children are skipped, so only top-level
                    // declarations count.
                    if(node.getNodeType() != Node.ELEMENT_NODE) continue;

                    Element child = (Element) node;
                    QName contentType = new QName(child.getNamespaceURI(), child.getLocalName());
                    String targetNamespace = schema.getTargetNamespace();
                    // The name is qualified with the schema's target namespace, so equal local
                    // names in different namespaces stay apart.
                    QName contentName = new QName(targetNamespace, child.getAttributeNS(null, "name"));

                    if (ELEMENT_QNAME.equals(contentType) || ATTRIBUTE_QNAME.equals(contentType) ||
                                COMPLEX_TYPE_QNAME.equals(contentType)) {
                        if(mode == MODE_CAPTURE) {
                            captureCanonical(node, contentType, contentName, elements, attributes, complexTypes);
                        } else if(mode == MODE_MATCH) {
                            // MODE_MATCH needs oldMaps from an earlier MODE_CAPTURE pass.
                            resolveIfMatching(sourceSchemas, oldMaps, child, contentType, contentName, elements,
                                              attributes, complexTypes);
                        } else if(mode == MODE_LOOKUP) {
                            resolveContent(sourceSchemas, contentType, contentName, elements, attributes, complexTypes);
                        }
                    }
                }
            }
        }
        return new ComponentMaps(elements, attributes, complexTypes);
    }

    /**
     * Upgrade the target schema with the components of the latest schemas and apply the result to the
     * target's duplicates as well.
     *
     * @param oldSchemas         The previous version of schemas.
     * @param latestSchemas      The latest known version of schemas.
     * @param schemaTarget       The current target of the upgrade.
     * @param unusedTypes        A set of tightened simpleType names not yet copied into a target schema.
     * @return The upgraded schema and upgraded clones of its duplicates.
     */
    List<Schema> upgradeSchema(List<Schema> oldSchemas, List<Schema> latestSchemas, Schema schemaTarget,
                              Set<QName> unusedTypes) throws Exception {
        List<Schema> upgradedSchemas = new ArrayList<Schema>();
        byte[] targetBytes = schemaTarget.getBytes();

        // parsedNewSchemas holds the parsed oldSchemas and parsedOldSchemas holds the parsed
        // latestSchemas. Both names are used as they stand below.
        List<XSDSchema> parsedNewSchemas = FSXSDUtils.parseSchemas(oldSchemas);
        List<XSDSchema> parsedOldSchemas = FSXSDUtils.parseSchemas(latestSchemas);
        // Merging edits this parsed copy; schemaTarget itself is never changed, and the result is
        // returned through clones.
        XSDSchema target = FSXSDUtils.parseSchema(schemaTarget.getBytes());

        List<XSDSchema> parsedTarget = new ArrayList<XSDSchema>();
        parsedTarget.add(target);

        // If the target is identical to one of the old schemas then all of its components are candidates for
        // replacement.  Otherwise only those components of the target whose canonical form equals that of the
        // same named component in the old schemas are candidates.

        ComponentMaps oldMaps = null;
        // The comparison is on raw bytes, not canonical form, so any difference in whitespace or
        // attribute order sends the target to the canonical match below.
        for(Schema originalSchema: oldSchemas) {
            if(Arrays.equals(targetBytes, originalSchema.getBytes())) {
                oldMaps = collectComponents(MODE_LOOKUP, parsedTarget, null);
                break;
            }
        }

        if(oldMaps == null) {
            // Captures the canonical forms of the old schemas, then keeps only the target
            // components equal to them. A target component that differs from its old form is left
            // untouched.
            oldMaps = collectComponents(MODE_CAPTURE, parsedNewSchemas, null);
            oldMaps = collectComponents(MODE_MATCH, parsedTarget, oldMaps);
        }
        // Replacement components come from the latest schemas, and tightened types are looked up
        // there as well.
        ComponentMaps newMaps = collectComponents(MODE_LOOKUP, parsedOldSchemas, null);

        // Replace the candidate components of the target by those of the latest schemas.

        mergeComponents(newMaps, oldMaps, parsedOldSchemas, target, unusedTypes);

        Document newDocument = target.getDocument();
        ByteArrayOutputStream newTarget = new ByteArrayOutputStream();
        // The whole edited document is serialized once and shared by the target and all its
        // duplicates.
        newTarget.write(XmlUtils.serializeDocument(newDocument));
        byte[] targetCopyXSD = newTarget.toByteArray();

        // Update all of the copies of this modified schema...
        for(Schema dependentSchema: dependents.get(schemaTarget)) {
            // The clone, not the instance stored in dependents, receives the upgraded bytes.
            dependentSchema = dependentSchema.clone();
            dependentSchema.setBytes(targetCopyXSD);
            upgradedSchemas.add(dependentSchema);
        }

        // Update the original with the new content
        schemaTarget = schemaTarget.clone();
        schemaTarget.setBytes(targetCopyXSD);
        // The target is added after its duplicates, so it comes last in the returned list.
        upgradedSchemas.add(schemaTarget);

        return upgradedSchemas;
    }

    /**
     * Gather the set of tightened types found in the specified group of schemas.
     *
     * @param group The group of schemas contained within the WsdlInfo object.
     * @return The set of tightened type names found in the group's schemas.
     */
    Set<QName> collectSimpleTypeNames(List<Schema> group) {
        // Only simple types carrying the marker are collected; complex types never enter the set.
        Set<QName> typeNames = new HashSet<QName>();
        List<XSDSchema> parsedSchemas = FSXSDUtils.parseSchemas(group);
        for(XSDSchema schema: parsedSchemas) {
            List<XSDTypeDefinition> types = schema.getTypeDefinitions();
            for(XSDTypeDefinition type: types) {
                if (type instanceof XSDSimpleTypeDefinition) {
                    QName typeName = FSXSDUtils.getQName(type);
                    if(FSXSDUtils.hasCcMarker(typeName))
                        typeNames.add(typeName);
                }
            }
        }
        return typeNames;
    }

    /**
     * Upgrade each of the specified schemas with the information from the latest schemas and warn about a
     * tightened type of the latest schemas that was never copied into an upgraded schema.
     *
     * @param sourceSchemas      The previous version of schemas.
     * @param latestSchemas      The latest known version of schemas.
     * @param schemasToUpdate    The current targets of the upgrade.
     * @return The upgraded schemas.
     */
    List<Schema> upgradeSchemas(List<Schema> sourceSchemas, List<Schema> latestSchemas, List<Schema> schemasToUpdate)
            throws Exception {
        List<Schema> upgradedSchemas = new ArrayList<Schema>();

        // One set is shared by every target in this namespace. Each tightened type is therefore
        // copied into the first target that references it and into no later one.
        Set<QName> unusedTypes = collectSimpleTypeNames(latestSchemas);
        
        for(Schema schemaTarget: schemasToUpdate) {
            List<Schema> upgraded = upgradeSchema(sourceSchemas, latestSchemas, schemaTarget, unusedTypes);
            upgradedSchemas.addAll(upgraded);
        }

        // Only one leftover type is reported, and HashSet iteration order decides which. For a
        // local part "x__CC__Amount" the message argument is "Amount".
        if(!unusedTypes.isEmpty()) {
            Iterator<QName> unusedIt = unusedTypes.iterator();
            if(unusedIt.hasNext()) {
                QName unused = unusedIt.next();
                String unparsed = unused.getLocalPart();
                // Report the first tightened type, without its marker prefix
                logWarning("WI_UPGRADE_UNUSED_TIGHTENED_TYPE", unparsed.substring(unparsed.indexOf("__CC__") +
                                                                                         "__CC__".length()));
            }
        }

        return upgradedSchemas;
    }

    /**
     * Remove any schema that should not undergo upgrade, i.e. those whose id is a key of
     * WsdlInfo.schemaCache.
     *
     * @param schemas   List of schemas that might be a part of upgrade process.
     */
    private void removeExcluded(LinkedList<Schema> schemas) {
        // A schema whose id is null is never excluded.
        Set<String> exclusions = WsdlInfo.schemaCache.keySet();
        ListIterator<Schema> schemasIt = schemas.listIterator();
        while(schemasIt.hasNext()) {
            Schema schema = schemasIt.next();
            String id = schema.getId();
            if(id == null) continue;

            // Set keys are distinct, so at most one exclusion matches and remove runs at most once
            // per schema. A second remove would throw IllegalStateException.
            for(String exclude: exclusions) {
                if(id.equals(exclude)) {
                    schemasIt.remove();
                }
            }
        }
    }

    /**
     * Upgrade the specified schemas with the information from the schema copies, one namespace at a time.
     *
     * @param sourceSchemas      The previous version of schemas.
     * @param schemaCopies       The copies of the latest known versions of schemas.
     * @param schemasToUpdate    The current targets of the upgrade.
     * @return The upgraded schemas, or null if there are no schema copies.
     */
    List<Schema> upgradeAll(Collection<Schema> sourceSchemas, Collection<Schema> schemaCopies,
                            List<Schema> schemasToUpdate) throws Exception {

        // Returns null, not an empty list, when there are no copies.
        if(schemaCopies.isEmpty()) return null;

        List<Schema> upgradedSchemas = new ArrayList<Schema>();

        List<Schema> candidates = new ArrayList<Schema>();
        dependents = new HashMap<Schema, Set<Schema>>();

        // To avoid comodification issues, as collectDuplicateSchemas removes items from the list of schemasToUpdate
        LinkedList<Schema> sourceSchemasList = new LinkedList<Schema>(sourceSchemas);
        LinkedList<Schema> schemasToUpdateList = new LinkedList<Schema>(schemasToUpdate);
        LinkedList<Schema> schemaCopiesList = new LinkedList<Schema>(schemaCopies);

        // Exclusion works on the copies only; the caller's collections stay as they are.
        removeExcluded(sourceSchemasList);
        removeExcluded(schemasToUpdateList);
        removeExcluded(schemaCopiesList);

        // Each call must remove at least one schema from the list, or this loop never ends. The
        // calls fill candidates and dependents, which upgradeSchema needs.
        while(!schemasToUpdateList.isEmpty()) {
            FSXSDUtils.collectDuplicateSchemas(schemasToUpdateList, candidates, dependents);
        }
        // Comments are dropped from the canonical form, so components differing only in comments
        // still match.
        canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);

        // Each namespace appears once, in the order its first candidate appears.
        Set<String> namespaces = new LinkedHashSet<String>();
        for(Schema schema: candidates) {
            namespaces.add(schema.getNamespace());
        }

        // Upgrade only the schemas within each namespace together.

        for(String namespace: namespaces) {
            // Old schemas, copies and targets are paired only within one namespace. A namespace
            // without copies still runs: nothing is merged, but each target comes back
            // reserialized as a clone.
            List<Schema> filteredSchemas = FSXSDUtils.filterByNamespace(sourceSchemasList, namespace);
            List<Schema> filteredCopies = FSXSDUtils.filterByNamespace(schemaCopiesList, namespace);
            List<Schema> upgradable = FSXSDUtils.filterByNamespace(candidates, namespace);

            upgradedSchemas.addAll(
                    upgradeSchemas(filteredSchemas, filteredCopies, upgradable));
        }

        return upgradedSchemas;
    }

    /**
     * Return the content that should be set as the source schemas for the specified group. Note that a null
     * return is possible if the group has not overridden its schema definitions.
     *
     * @param group The group to be examined for overridden schemas.
     * @param targetCopies The list of schemas to update.
     * @return The upgraded schemas.
     */
    List<Schema> upgradeGroup(WsdlInfo group, List<Schema> targetCopies) throws Exception {
        // Stays null when the group is null or its schemas are not overridden; upgradeAll also
        // returns null when there are no copies.
        List<Schema> upgraded = null;
        if(group != null) {
            if(group.isSchemaOverridden()) {
                Collection<Schema> sourceSchemas = group.getSchemas().values();
                Collection<Schema> schemaCopies = group.getSchemaCopies().values();
                upgraded = upgradeAll(sourceSchemas, schemaCopies, targetCopies);
            }
        }

        return upgraded;
    }

    /**
     * Class used to mediate the component contents maps between the old schemas and
     * the one being processed (new schemas).
     */
    private final class ComponentMaps {
        /**
         * Values are byte[] canonical forms after MODE_CAPTURE and XSDSchemaContent components
         * otherwise, which is why they are typed Object.
         */
        private final Map<QName, Object> elements;
        private final Map<QName, Object> attributes;
        private final Map<QName, Object> complexTypes;

        private ComponentMaps(Map<QName, Object> elements, Map<QName, Object> attributes, Map<QName, Object> complexTypes) {
            this.elements = elements;
            this.attributes = attributes;
            this.complexTypes = complexTypes;
        }

        public Map<QName, Object> getElements() { return elements; }

        public Map<QName, Object> getAttributes() {
            return attributes;
        }

        public Map<QName, Object> getComplexTypes() { return complexTypes; }
    }

    /**
     * Log a warning message.  It is assumed the parameters are used for a single argument resource string key.
     *
     * @param key   String key specifying the resource key to be looked for.
     * @param arg   The argument to be combined with the string key.
     * @param err   The cause of the warning.
     */
    private void logWarningWithCause(String key, String arg, Throwable err) {
        // The system log gets the cause at FINE; the collected record is a WARNING with the
        // resolved message only.
        LOGGER.fine(key, arg, err);
        // These are java.util.logging.LogRecord instances, not this package's LogRecord, so equal
        // messages do not make two records equal.
        logRecords.add(new java.util.logging.LogRecord(Level.WARNING,
                                        ResourceBundleWrapper.LOGGING.getString(key, arg)));
    }

    /**
     * Log a warning message.  It is assumed the parameters are used for a single argument resource string key.
     *
     * @param key   String key specifying the resource key to be looked for.
     * @param arg   The object to be combined with the string key.
     */
    private void logWarning(String key, Object arg) {
        LOGGER.fine(key, arg);
        logRecords.add(new java.util.logging.LogRecord(Level.WARNING,
                                        ResourceBundleWrapper.LOGGING.getString(key, arg)));
    }
}
