/*
 * Builds an editable tree of FSXSDBaseElement nodes from XML Schema element declarations and
 * writes facet edits made on that tree back into the schemas. Construction first splits the
 * incoming Schema list into unique schemas and their dependents, and parses the unique ones with
 * the Eclipse XSD model. Then either a WsdlProject root holding named elements or a SOAP
 * Envelope/Header/Body tree is built, by resolving each declaration and walking its type's
 * attributes, model groups and extension bases. Repeated global elements and named complex types
 * along one path are cut off by name sets passed down the walk. flushSchemas later turns modified
 * leaf elements into new or reused simple types and serializes every parsed schema into the bytes
 * of its matching Schema objects.
 */
package com.ralreza.server.process.schema;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.wsdl.WsdlMessage;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDConstraint;
import org.eclipse.xsd.XSDDerivationMethod;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDFacet;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDFixedFacet;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Document;

/**
 * Holds the parsed schemas and the built tree together, so the tree's element declarations can be
 * changed in place and then written out by flushSchemas.
 */
public class XsdElementTreeBuilder {
   /**
    * One system logger shared by all instances; used for duplicate and recursive element warnings
    * and for missing declarations.
    */
   public static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

   /**
    * Set by initialize or buildFromWsdl, depending on which public constructor ran; commitElement
    * starts from here.
    */
   private FSXSDBaseElement rootElement;
   private final LinkedList<Schema> schemas;
   /**
    * Filled by collectDuplicateSchemas; position i must correspond to position i of xsdSchemas,
    * because flushSchemas reads both lists with the same index.
    */
   private final List<Schema> uniqueSchemas = new ArrayList();
   /**
    * Parsed from uniqueSchemas in the same order; it is also the list that edited types are
    * written into.
    */
   private final List<XSDSchema> xsdSchemas;
   /**
    * Maps each unique schema to the Schema objects that receive its serialized bytes in
    * flushSchemas, which expects an entry for every unique schema.
    */
   private final Map<Schema, Set<Schema>> schemaDependents = new LinkedHashMap();

   private XsdElementTreeBuilder(LinkedList<Schema> schemas) {
      super();
      this.schemas = schemas;
      // Works on a copy so the caller's list, kept in the schemas field, is not consumed.
      LinkedList duplicateSchemas = new LinkedList(schemas);
      // The loop ends only once the copy is empty, and nothing but collectDuplicateSchemas takes
      // entries out of it.
      while (!duplicateSchemas.isEmpty()) {
         FSXSDUtils.collectDuplicateSchemas(duplicateSchemas, uniqueSchemas, schemaDependents);
      }

      // Parsing happens once here; every later lookup resolves names against these parsed schemas.
      xsdSchemas = FSXSDUtils.parseSchemas(uniqueSchemas);
   }

   public XsdElementTreeBuilder(QName messageName, QName[] additionalElements, LinkedList<Schema> schemas) throws FSXSDException {
      this(schemas);

      this.initialize(messageName, additionalElements);
   }

   public FSXSDBaseElement getRootElement() {
      return rootElement;
   }

   public LinkedList<Schema> getSchemas() {
      return schemas;
   }

   /**
    * Only called for elements without the marker, so the else branch is the one commitElement
    * uses.
    */
   private String computeTypeName(FSXSDBaseElement element) {
      String name;

      QName typeName = element.getTypeName();
      // A type that already carries the marker keeps its own local name, so it is not renamed
      // again.
      if (FSXSDUtils.hasCcMarker(typeName)) {
         name = typeName.getLocalPart();
      } else {
         // derive a unique type name from the element's path
         int hashcode = Math.abs(FSXSDUtils.getFullPath(element).hashCode());
         // The path hash keeps types generated for different elements apart; e.g. a path hashing
         // to -4711 with type local part "string" gives "a4711__CC__string".
         name = "a" + String.valueOf(hashcode) + "__CC__" + typeName.getLocalPart();
      }

      return name;
   }

   /**
    * The WsdlProject node is the root; each element found becomes a direct child, in the order
    * given.
    */
   private void initialize(QName messageName, QName[] additionalElements) throws FSXSDException {
      rootElement = createWsdlProjectElement();

      // An empty local part means no message element, and only the additional elements are added.
      if (messageName.getLocalPart().length() > 0) {
         FSXSDBaseElement messageElement = buildElementByName(messageName, xsdSchemas);

         rootElement.addChild(messageElement);
      }

      // Any name that is not declared throws FSXSDException from buildElementByName, which stops
      // the loop.
      if (additionalElements != null) {
         for (QName elementName : additionalElements) {
            FSXSDBaseElement addlElement = buildElementByName(elementName, xsdSchemas);

            rootElement.addChild(addlElement);
         }
      }
   }

   /**
    * With no simple type or no effective enumeration facet, the element's enumeration flag is left
    * as it was.
    */
   private void applyEnumeration(FSXSDBaseElement element, XSDSimpleTypeDefinition simpleTypeDef) {
      if (simpleTypeDef != null) {
         XSDEnumerationFacet facet = simpleTypeDef.getEffectiveEnumerationFacet();

         if (facet != null) {
            List enumerations = facet.getValue();
            // An enumeration facet with an empty value list clears the flag and leaves the stored
            // values untouched.
            boolean isEnumeration = enumerations.size() > 0;

            element.setEnumeration(isEnumeration);

            if (isEnumeration) {
               element.setEnumerationFacets(enumerations);
            }
         }
      }
   }

   // Walks up a simple type's base types until a builtin type is reached.
   private XSDTypeDefinition resolveSimpleType(XSDTypeDefinition typeDef, List<XSDSchema> schemas) throws FSXSDException {
      XSDTypeDefinition result = typeDef;

      if (result instanceof XSDSimpleTypeDefinition) {
         // Anonymous simple types are skipped to reach the first named type, e.g. an inline
         // restriction steps to the named type it restricts.
         while (FSXSDUtils.isAnonymous(result)) {
            result = result.getBaseType();
         }

         QName baseRef = FSXSDUtils.getQName(result);

         // A named type that is not builtin is replaced by its resolved base and checked again;
         // e.g. anonymous to ZipCode to xs:string stops at xs:string.
         if (!FSXSDUtils.isBuiltinType(baseRef)) {
            result = FSXSDUtils.resolveTypeDefinition(result.getBaseType(), schemas);
            result = resolveSimpleType(result, schemas);
         }
      }

      return result;
   }

   /**
    * Builds one attribute node and attaches it to element; type, name and enumeration are set only
    * when the attribute's type resolves to a simple type.
    */
   private void addAttribute(FSXSDBaseElement element, XSDAttributeUse use, List<XSDSchema> schemas) throws FSXSDException {
      FSXSDBaseElement attr = new FSXSDBaseElement();
      XSDAttributeDeclaration attrDecl = FSXSDUtils.resolveAttributeDeclaration(use.getAttributeDeclaration(), schemas);
      XSDTypeDefinition typeDef = FSXSDUtils.resolveTypeDefinition(attrDecl.getTypeDefinition(), schemas);

      if (typeDef instanceof XSDSimpleTypeDefinition) {
         XSDSimpleTypeDefinition simpleTypeDef = (XSDSimpleTypeDefinition) typeDef;
         QName typeName = FSXSDUtils.getQName(simpleTypeDef);

         attr.setElementName(new QName("", attrDecl.getName()));
         attr.setXsdType(typeName);

         applyEnumeration(attr, simpleTypeDef);
      }

      XSDConstraint constraint = use.getConstraint();

      // Optional only when a use is written and is not required; an attribute with no use given is
      // not marked optional.
      attr.setOptional((use.isSetUse() && !use.isRequired()));
      // Value 1 is the fixed constraint of XSDConstraint, so a fixed attribute becomes
      // non-editable while a default one stays editable.
      attr.setEditable(!(constraint != null && 1 == constraint.getValue()));

      // The default or fixed value is copied as text only when a constraint is set and its value
      // is non-null.
      if (use.isSetConstraint()) {
         Object val = use.getValue();

         if (val != null)
            attr.setValue(val.toString());
      }

      element.addAttribute(attr);
   }

   /**
    * Adds the group's elements directly to element, flattening nested groups; inChoice and
    * choiceGroupId come from enclosing groups, and the two sets hold the global element and named
    * type names on the current path.
    */
   private void addModelGroupChildren(FSXSDBaseElement element, XSDModelGroup group, List<XSDSchema> schemas, boolean inChoice, int choiceGroupId, Set<QName> parentElements, Set<QName> parentTypes) throws FSXSDException {
      // Compositor value 1 is treated as a choice; everything inside it, including nested groups,
      // is marked as part of a choice.
      boolean choice = 1 == group.getCompositor().getValue();
      int newChoiceId = choiceGroupId;
      boolean newInChoice;

      // The id is the incoming id plus one, so elements of a choice nested in another choice get a
      // higher id than the outer one's.
      if (choice) {
         newInChoice = true;
         newChoiceId++;
      } else {
         newInChoice = inChoice;
      }

      // Used only below, where a zero minOccurs makes a child optional solely inside a group with
      // compositor value 2.
      boolean all = 2 == group.getCompositor().getValue();

      Iterator gnodesIt = group.eContents().iterator();

      // The duplicate check covers this group only; each nested group starts its own list.
      List elementNames = new ArrayList();

      while (gnodesIt.hasNext()) {
         Object object = gnodesIt.next();

         if (!(object instanceof XSDParticle))
            continue;

         XSDParticle particle = (XSDParticle) object;

         int minOccurs = particle.getMinOccurs();
         int maxOccurs = particle.getMaxOccurs();

         XSDTerm term = particle.getTerm();

         if (term instanceof XSDModelGroup) {
            addModelGroupChildren(element, (XSDModelGroup) term, schemas, newInChoice, newChoiceId, parentElements, parentTypes);
         } else {
            if (term instanceof XSDElementDeclaration) {
               XSDElementDeclaration elementDecl = (XSDElementDeclaration) term;
               QName elementName = FSXSDUtils.getQName(elementDecl);

               // A second particle with the same qualified name is skipped and logged, not merged.
               if (elementNames.contains(elementName)) {
                  log.warning("FSXSD_DUPLICATE_ELEMENT_NAME", elementName);
                  continue;
               }

               elementNames.add(elementName);

               // A global element already on the path would recurse without end, so it is left out
               // of the tree.
               if (elementDecl.isGlobal()) {
                  if (parentElements.contains(elementName)) {
                     if (log.isFineEnabled())
                        log.fine("FSXSD_RECURSIVE_GLOBAL_ELEMENT_FOUND", elementName);

                     continue;
                  }

                  parentElements.add(elementName);
               }

               FSXSDBaseElement childElement = buildElement(elementDecl, schemas, newChoiceId, parentElements, parentTypes);

               // Removed after the child is built, so sibling branches may still contain the same
               // global element.
               if (elementDecl.isGlobal()) {
                  parentElements.remove(elementName);
               }

               childElement.setMinOccurs(minOccurs);
               childElement.setMaxOccurs(maxOccurs);

               // Choice members are always optional; otherwise minOccurs must be written
               // explicitly as 0 under compositor value 2.
               childElement.setOptional((newInChoice || (all && particle.isSetMinOccurs() && 0 == minOccurs)));
               // e.g. maxOccurs="5" marks the child multiple; without an explicit maxOccurs it is
               // not.
               childElement.setMultiple((particle.isSetMaxOccurs() && maxOccurs != 1));

               childElement.setChoice(newInChoice);

               if (newInChoice) {
                  childElement.setChoiceGroupId(String.valueOf(newChoiceId));
               }

               element.addChild(childElement);
            }
         }
      }
   }

   /**
    * Adds attributes and child elements of a complex type to element, starting with the inherited
    * content of an extension base.
    */
   private void addComplexTypeChildren(XSDComplexTypeDefinition rootTypeDef, FSXSDBaseElement element, List<XSDSchema> schemas, int choiceGroupId, Set<QName> parentElements, Set<QName> parentTypes) throws FSXSDException {
      XSDDerivationMethod derivationMethod = rootTypeDef.getDerivationMethod();

      // Base content is added first, so inherited children come before the derived type's own;
      // base types reached by restriction are not walked.
      if (DeepObjects.deepEquals(XSDDerivationMethod.EXTENSION_LITERAL, derivationMethod)) {
         XSDTypeDefinition baseTypeDef = FSXSDUtils.resolveTypeDefinition(rootTypeDef.getBaseType(), xsdSchemas);

         if (baseTypeDef instanceof XSDComplexTypeDefinition) {
            addComplexTypeChildren((XSDComplexTypeDefinition) baseTypeDef, element, schemas, choiceGroupId, parentElements, parentTypes);
         }
      }

      Iterator nodesIt = rootTypeDef.eContents().iterator();

      // Only names met directly in this type are tracked, so a name repeated between base and
      // derived type is not caught here.
      List distinctChildren = new ArrayList();

      while (nodesIt.hasNext()) {
         Object object = nodesIt.next();

         // Attribute uses and particles may appear in any order in eContents; both are handled in
         // that order.
         if (object instanceof XSDAttributeUse) {
            addAttribute(element, (XSDAttributeUse) object, schemas);
         } else if (object instanceof XSDParticle) {
            XSDParticle particle = (XSDParticle) object;

            int minOccurs = particle.getMinOccurs();
            int maxOccurs = particle.getMaxOccurs();

            XSDTerm term = particle.getTerm();

            if (term instanceof XSDModelGroup) {
               XSDModelGroup group = (XSDModelGroup) term;

               // Top-level groups start outside any choice and share the caller's choice id.
               addModelGroupChildren(element, group, schemas, false, choiceGroupId, parentElements, parentTypes);
            } else if (term instanceof XSDElementDeclaration) {
               XSDElementDeclaration elementDecl = (XSDElementDeclaration) term;
               QName elementName = FSXSDUtils.getQName(elementDecl);

               if (distinctChildren.contains(elementName)) {
                  log.warning("FSXSD_DUPLICATE_ELEMENT_NAME", elementName);
                  continue;
               }

               distinctChildren.add(elementName);

               if (elementDecl.isGlobal()) {
                  if (parentElements.contains(elementName)) {
                     log.fine("FSXSD_RECURSIVE_GLOBAL_ELEMENT_FOUND", elementName);

                     continue;
                  }

                  parentElements.add(elementName);
               }

               FSXSDBaseElement childElement = buildElement(elementDecl, schemas, choiceGroupId, parentElements, parentTypes);

               if (elementDecl.isGlobal()) {
                  parentElements.remove(elementName);
               }

               childElement.setMinOccurs(minOccurs);
               childElement.setMaxOccurs(maxOccurs);

               // Unlike model group children, a direct element child is optional only when
               // minOccurs is written as 0.
               childElement.setOptional(particle.isSetMinOccurs() && 0 == minOccurs);
               childElement.setMultiple((particle.isSetMaxOccurs() && maxOccurs != 1));

               element.addChild(childElement);
            }
         }
      }
   }

   /**
    * Resolves the declaration and its type, fills in names and types, then adds facets for simple
    * types or walks children for complex ones.
    */
   private FSXSDBaseElement buildElement(XSDElementDeclaration elementDecl, List<XSDSchema> schemas, int choiceGroupId, Set<QName> parentElements, Set<QName> parentTypes) throws FSXSDException {
      XSDElementDeclaration resolvedDecl = FSXSDUtils.resolveElementDeclaration(elementDecl, schemas);

      QName elementName = FSXSDUtils.getQName(resolvedDecl);

      XSDTypeDefinition typeDef = FSXSDUtils.resolveTypeDefinition(resolvedDecl.getTypeDefinition(), schemas);

      QName typeName = FSXSDUtils.getQName(typeDef);
      // Base type name is used only to choose which facet list to read below.
      QName baseTypeName = FSXSDUtils.getQName(FSXSDUtils.resolveTypeDefinition(typeDef.getBaseType(), schemas));
      // For complex types this returns the type unchanged, so the name is the complex type's own.
      QName closestBuiltinAncestorName = FSXSDUtils.getQName(resolveSimpleType(typeDef, schemas));

      FSXSDBaseElement element = new FSXSDBaseElement();

      element.setElementName(elementName);
      element.setXsdType(typeName);
      element.setClosestBuiltinAncestorName(closestBuiltinAncestorName);
      element.setElementDeclaration(resolvedDecl);
      element.setTypeDef(typeDef);

      if (typeDef instanceof XSDSimpleTypeDefinition) {
         XSDSimpleTypeDefinition simpleTypeDef = typeDef.getSimpleType();

         applyEnumeration(element, simpleTypeDef);

         if (simpleTypeDef != null) {
            List facets;
            // A builtin type gets no facets of its own; a type that directly restricts a builtin
            // uses only its locally written facets; deeper ones use getFacets.
            if (FSXSDUtils.isBuiltinType(typeName)) {
               facets = new ArrayList();
            } else {
               if (FSXSDUtils.isBuiltinType(baseTypeName)) {
                  facets = simpleTypeDef.getFacetContents();
               } else {
                  facets = simpleTypeDef.getFacets();
               }
            }

            setFacets(facets, element);
         }
      } else {
         // Any type that is not simple is treated as complex.
         XSDComplexTypeDefinition complexTypeDef = (XSDComplexTypeDefinition) typeDef;

         boolean duplicate = false;

         // Only named types are tracked; an anonymous complex type can never be seen again along a
         // path.
         if (!FSXSDUtils.isAnonymous(typeDef)) {
            if (parentTypes.contains(typeName)) {
               duplicate = true;

               if (log.isFineEnabled())
                  log.fine("FSXSD_RECURSIVE_GLOBAL_TYPE_FOUND", typeName);
            } else {
               parentTypes.add(typeName);
            }
         }

         // A recursive named type yields the element with no children or attributes, which ends
         // the recursion.
         if (!duplicate) {
            addComplexTypeChildren(complexTypeDef, element, schemas, choiceGroupId, parentElements, parentTypes);

            if (!FSXSDUtils.isAnonymous(typeDef)) {
               parentTypes.remove(typeName);
            }
         }
      }

      return element;
   }

   /**
    * Top-level entry point for one element: fresh path sets and choice id 0 each time, so
    * different top-level elements do not affect each other.
    */
   private FSXSDBaseElement buildElementByName(QName elementName, List<XSDSchema> schemas) throws FSXSDException {
      XSDElementDeclaration declaration = FSXSDUtils.findElementDeclaration(schemas, elementName);

      if (declaration == null) {
         Object[] objects = new Object[]{elementName.toString()};

         log.fine("FSXSD_ELEMENT_DECL_NOT_FOUND", objects);

         throw new FSXSDException(ResourceBundleWrapper.LOGGING.getString("FSXSD_ELEMENT_DECL_NOT_FOUND", objects));
      }

      // Two empty sets: the first tracks global element names, the second named complex type
      // names.
      return buildElement(declaration, schemas, 0, new HashSet(),
            new HashSet());
   }

   /**
    * Stores a map from facet name to value on element: every facet name from getClosestFacets with
    * an empty value, overwritten by the given facets' values.
    */
   public void setFacets(List<XSDFacet> facets, FSXSDBaseElement element) {
      Map facetMap = new LinkedHashMap();
      Iterator facetsIt = facets.iterator();

      while (facetsIt.hasNext()) {
         XSDFacet facet = (XSDFacet) facetsIt.next();
         String name = facet.getFacetName();
         String value = facet.getLexicalValue();

         // Fixed facets are also recorded by name so applyFacets can set them fixed again when
         // committing.
         if (facet instanceof XSDFixedFacet && ((XSDFixedFacet) facet).isFixed()) {
            addFixedFacet(element, name);
         }

         facetMap.put(name, value);
      }

      Map standardFacets = new LinkedHashMap();

      // e.g. closest names [minLength, maxLength] plus a given maxLength of 10 give {minLength="",
      // maxLength="10"}.
      Iterator standardFacetsIt = FSXSDUtils.getClosestFacets(element).iterator();

      while (standardFacetsIt.hasNext()) {
         String name = (String) standardFacetsIt.next();
         standardFacets.put(name, "");
      }

      // putAll keeps the order of the standard names; given facets not among them are appended at
      // the end.
      standardFacets.putAll(facetMap);

      element.setFacets(standardFacets);
   }

   /**
    * Returns false when value equals the stored one, after removing that entry; otherwise true,
    * even when validation rejected the value.
    */
   public boolean setFacetValue(FSXSDBaseElement element, String name, String value) {
      Map facets = element.getFacets();

      if (facets == null) {
         facets = new LinkedHashMap();
      }

      String oldValue = (String) facets.get(name);

      // value must be non-null; a null value throws a NullPointerException here.
      if (value.equals(oldValue)) {
         facets.remove(name);
         return false;
      }

      // On a ValidationException the map is stored back unchanged for this name.
      try {
         FSXSDUtils.validateFacet(element, name, value);

         facets.put(name, value);
      } catch (ValidationException e) {
         // it wouldn't validate so don't save it
      }

      element.setFacets(facets);

      return true;
   }

   /**
    * Expects getFixedFacetNames to return a set, not null.
    */
   private void addFixedFacet(FSXSDBaseElement element, String facetName) {
      Set facets = element.getFixedFacetNames();

      facets.add(facetName);

      element.setFixedFacetNames(facets);
   }

   /**
    * Writes newTypeDefinition into the schemas: non-surgical types are appended to the given
    * schema, surgical ones only touched where they already are.
    */
   private static void replaceTypeDefinition(XSDSchema schema, List<XSDSchema> xsdSchemas, XSDTypeDefinition newTypeDefinition, boolean surgical) {
      // In surgical mode the given schema is not used; the first parsed schema containing the type
      // has that slot set again, and the search stops there.
      if (surgical) {
         Iterator schemasIt = xsdSchemas.iterator();

         while (schemasIt.hasNext()) {
            XSDSchema processSchema = (XSDSchema) schemasIt.next();

            List contents = processSchema.getContents();

            int index = contents.indexOf(newTypeDefinition);

            if (index >= 0) {
               contents.set(index, newTypeDefinition);

               break;
            }
         }
      } else {
         // A newly created type has no place yet, so it goes at the end of the element
         // declaration's own schema.
         List contents = schema.getContents();

         contents.add(newTypeDefinition);
      }
   }

   /**
    * Attaches simpleType to the element's declaration; for a new type it first sets the derivation
    * base, then places it in the schemas.
    */
   private void applySimpleType(FSXSDBaseElement element, XSDSimpleTypeDefinition simpleType, boolean surgical) {
      if (!surgical) {
         XSDTypeDefinition oldTypeDef = element.getTypeDef();

         // The new type derives from the old type's base when isAnonymous is true, otherwise from the
         // old type itself.
         if (FSXSDUtils.isAnonymous(oldTypeDef)) {
            simpleType.setBaseTypeDefinition(oldTypeDef.getBaseType().getSimpleType());
         } else {
            simpleType.setBaseTypeDefinition(oldTypeDef.getSimpleType());
         }
      }

      XSDElementDeclaration elementDecl = element.getElementDeclaration();

      // The type is placed into the schema that holds the element declaration, not a fixed one.
      XSDSchema schema = (XSDSchema) elementDecl.getRootContainer();

      replaceTypeDefinition(schema, xsdSchemas, simpleType, surgical);

      // The declaration is first cleared and then pointed at the new or reused type.
      elementDecl.setTypeDefinition(null);
      elementDecl.setTypeDefinition(simpleType);
   }

   /**
    * Returns the first facet with that name, or null when none matches.
    */
   private XSDFacet findFacet(List<XSDFacet> cFacets, String name) {
      XSDFacet thisFacet = null;

      Iterator cFacetsIt = cFacets.iterator();

      while (cFacetsIt.hasNext()) {
         XSDFacet facet = (XSDFacet) cFacetsIt.next();

         if (facet.getFacetName().equals(name)) {
            thisFacet = facet;
            break;
         }
      }

      return thisFacet;
   }

   /**
    * Copies the element's facet values into simpleType's own facets: non-empty values create or
    * update a facet, empty values remove it.
    */
   private void applyFacets(XSDSimpleTypeDefinition simpleType, FSXSDBaseElement element) {
      List cFacets = simpleType.getFacetContents();

      if (cFacets != null) {
         Set fixedFacetNames = element.getFixedFacetNames();
         Map eFacets = element.getFacets();

         Set eFacetNames = eFacets.keySet();

         // retainAll on the key set view removes names absent from FACETS_BY_NAME from the
         // element's own facet map as well.
         eFacetNames.retainAll(FSXSDUtils.FACETS_BY_NAME.keySet());

         Iterator eFacetNamesIt = eFacetNames.iterator();

         while (eFacetNamesIt.hasNext()) {
            String facetName = (String) eFacetNamesIt.next();
            String facetValue = (String) eFacets.get(facetName);

            // e.g. {maxLength="10", pattern=""} sets a maxLength facet to 10 and removes any
            // pattern facet.
            if (!StringUtils.isEmpty(facetValue)) {
               XSDFacet rawFacet = findFacet(cFacets, facetName);

               // A facet not yet present is created by name before its value is set.
               if (rawFacet == null) {
                  rawFacet = FSXSDUtils.createFacet(facetName);
               }

               rawFacet.setLexicalValue(facetValue);

               // Names recorded as fixed are cast to XSDFixedFacet, so only fixed-capable facet
               // names should be in that set.
               if (fixedFacetNames.contains(facetName)) {
                  ((XSDFixedFacet) rawFacet).setFixed(true);
               }

               cFacets.add(rawFacet);
            } else {
               XSDFacet rawFacet = findFacet(cFacets, facetName);

               if (rawFacet != null) {
                  cFacets.remove(rawFacet);
               }
            }
         }
      }
   }

   /**
    * Recurses to the leaves; only modified leaf elements write a type, and a parent's own modified
    * flag is never checked.
    */
   public void commitElement(FSXSDBaseElement element) {
      if (element.hasChildren()) {
         Iterator childrenIt = element.getChildren().iterator();

         while (childrenIt.hasNext()) {
            commitElement((FSXSDBaseElement) childrenIt.next());
         }
      } else {
         if (element.isModified()) {
            boolean surgical = FSXSDUtils.hasCcMarker(element.getTypeName());

            XSDSimpleTypeDefinition newType;

            // Without the marker a new named simple type is made; with it the element's current
            // simple type is edited in place.
            if (!surgical) {
               newType = XSDFactory.eINSTANCE.createXSDSimpleTypeDefinition();
               newType.setName(computeTypeName(element));
            } else {
               newType = element.getTypeDef().getSimpleType();
            }

            // Facets go onto the type before it is attached, so the type written into the schema
            // already carries them.
            applyFacets(newType, element);

            applySimpleType(element, newType, surgical);
         }
      }
   }

   /**
    * Must run after editing: commits the tree first, then serializes every parsed schema, because
    * commit changes schema contents.
    */
   public void flushSchemas() throws IOException {
      commitElement(rootElement);

      // Index i of xsdSchemas must match index i of uniqueSchemas for the bytes to land on the
      // right Schema.
      for (int i = 0; i < xsdSchemas.size(); i++) {
         XSDSchema schema = (XSDSchema) xsdSchemas.get(i);

         // update() brings the DOM in line with the model edits before the document is read.
         schema.update();

         Document domDocument = schema.getDocument();
         ByteArrayOutputStream os = new ByteArrayOutputStream();

         os.write(XmlUtils.serializeDocument(domDocument));

         byte[] schemaBytes = os.toByteArray();

         // Every dependent Schema gets the same serialized bytes as the unique schema it was
         // grouped with.
         Set instances = (Set) schemaDependents.get(uniqueSchemas.get(i));
         Iterator instancesIt = instances.iterator();

         while (instancesIt.hasNext()) {
            Schema schemaInstance = (Schema) instancesIt.next();

            schemaInstance.setBytes(schemaBytes);
         }

         uniqueSchemas.get(i).setBytes(schemaBytes);
      }
   }

   /**
    * Builds the SOAP envelope element tree for a WSDL message.
    *
    * @param wsdlMessage The WSDL message whose header and body elements are added.
    * @param xsds        The schemas the elements are resolved against.
    * @throws com.ralreza.server.process.schema.FSXSDException
    *                                  If an element declaration cannot be
    *                                  found in the schemas.
    */
   public XsdElementTreeBuilder(WsdlMessage wsdlMessage, LinkedList<Schema> xsds) throws WSDLException, IOException, FSXSDException {
      // Splits and parses the schemas before the SOAP tree is built from them.
      this(xsds);

      // Replaces the root with a SOAP Envelope instead of the WsdlProject root used by the other
      // constructor.
      this.buildFromWsdl(wsdlMessage, xsdSchemas);
   }

   private FSXSDBaseElement createEnvelope(String soapNs) {
      FSXSDBaseElement envelope = new FSXSDBaseElement();

      envelope.setElementName(new QName(soapNs, "Envelope"));

      return envelope;
   }

   private FSXSDBaseElement createHeader(String soapNs) {
      FSXSDBaseElement header = new FSXSDBaseElement();

      header.setElementName(new QName(soapNs, "Header"));

      return header;
   }

   /**
    * With addFault set, the body holds Fault and, inside it, an unqualified detail element where
    * fault content is later placed.
    */
   private FSXSDBaseElement createBody(boolean addFault, String soapNs) {
      FSXSDBaseElement body = new FSXSDBaseElement();

      body.setElementName(new QName(soapNs, "Body"));

      if (addFault) {
         String detailName;
         // The detail element is named "detail" only for the namespace equal to Namespace.SOAP,
         // and "Detail" for any other.
         if (Namespace.SOAP.getUri().equals(soapNs))
            detailName = "detail";
         else
            detailName = "Detail";

         FSXSDBaseElement fault = new FSXSDBaseElement();
         fault.setElementName(new QName(soapNs, "Fault"));

         FSXSDBaseElement detail = new FSXSDBaseElement();
         detail.setElementName(new QName("", detailName));

         fault.addChild(detail);
         body.addChild(fault);
      }

      return body;
   }

   /**
    * Used by initialize; its name has no namespace while its type name uses WsdlProject as
    * namespace and local part.
    */
   private FSXSDBaseElement createWsdlProjectElement() {
      FSXSDBaseElement root = new FSXSDBaseElement();

      root.setElementName(new QName("", "WsdlProject"));
      root.setXsdType(new QName("WsdlProject", "WsdlProject"));

      return root;
   }

   /**
    * A null array adds nothing; children keep the array order, and a missing declaration throws at
    * that child.
    */
   private void addChildren(FSXSDBaseElement headerElement, QName[] children, List<XSDSchema> schemas) throws FSXSDException {
      if (children != null) {
         for (QName childName : children) {
            headerElement.addChild(buildElementByName(childName, schemas));
         }
      }
   }

   /**
    * Adds one declared element to the body, or inside the fault's innermost first child when
    * faultElement is set.
    */
   private void addNamedChild(FSXSDBaseElement bodyElement, boolean faultElement, QName childName, List<XSDSchema> schemas) throws FSXSDException {
      // A body name whose local part isEmpty accepts adds nothing to the body.
      if (!StringUtils.isEmpty(childName.getLocalPart())) {
         FSXSDBaseElement fsxsdBaseElement = buildElementByName(childName, schemas);

         // For a non-fault message the element goes straight under Body.
         FSXSDBaseElement parentElement = bodyElement;

         if (faultElement) {
            // descend to the innermost first child (the fault detail element)
            while (parentElement.hasChildren()) {
               parentElement = (FSXSDBaseElement) parentElement.getChildren().listIterator().next();
            }
         }

         parentElement.addChild(fsxsdBaseElement);
      }
   }

   /**
    * Builds Envelope with Header then Body; the header is added even when there are no header
    * elements.
    */
   private void buildFromWsdl(WsdlMessage wsdlMessage, List<XSDSchema> schemas) throws FSXSDException {
      QName body = wsdlMessage.getQName();
      QName[] headers = wsdlMessage.getHeaders();
      // The SOAP version string is used as the namespace of Envelope, Header, Body and Fault.
      String soapNs = wsdlMessage.getSoapVersion();

      rootElement = createEnvelope(soapNs);

      FSXSDBaseElement header = createHeader(soapNs);

      addChildren(header, headers, schemas);

      // The header is attached after its children are built, so a missing header declaration
      // throws before anything is attached to the root.
      rootElement.addChild(header);

      FSXSDBaseElement bodyElement = createBody(wsdlMessage.isFault(), soapNs);

      addNamedChild(bodyElement, wsdlMessage.isFault(), body, schemas);

      rootElement.addChild(bodyElement);
   }
}
