/*
 * Removes unused top-level schema components from schemas embedded in WSDL definitions and from
 * separately stored schemas, starting from caller-supplied sets of referenced and unreferenced
 * element and type names. prune parses all schemas into the shared schemas list and computes
 * everything reachable from the unreferenced names. It then marks every other top-level component
 * referenced and removes from the unreferenced result whatever the referenced closure reaches.
 * Elements that tracked wildcards could match are revived. Each schema then loses its remaining
 * unreferenced elements, types and model groups and is written back. The visit methods walk the
 * component graph recursively and record names in a ReferenceSet.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.Schema;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.XmlUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeGroupContent;
import org.eclipse.xsd.XSDAttributeGroupDefinition;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeContent;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDNamespaceConstraintCategory;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDParticleContent;
import org.eclipse.xsd.XSDRedefine;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDVariety;
import org.eclipse.xsd.XSDWildcard;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WsdlSchemaPruner
{
   /**
    * Local name that a Types extension element's DOM must carry, together with the XSD namespace,
    * to be parsed as a schema.
    */
   private static final String SCHEMA_TAG = "schema";
   /**
    * Modes for ReferenceSet. collectReferenced uses top-level attributes and attribute groups as
    * seeds only in INCLUDE_MODE.
    */
   private static final int INCLUDE_MODE = 1;
   private static final int EXCLUDE_MODE = 2;

   /**
    * Parsed schemas filled by initSchemas, with the stored fs schemas first in list order and then
    * the WSDL-embedded ones. Every resolve and collect step searches this list.
    */
   private List<XSDSchema> schemas;

   /**
    * Schema extension elements whose DOM is replaced after pruning. There is one for each WSDL
    * schema that parsed successfully.
    */
   private javax.wsdl.extensions.schema.Schema[] schemaElements;

   // init schemas

   @SuppressWarnings("unchecked")
   private void collectSchemas(Definition wsdl, List<XSDSchema> schemas,
         List<javax.wsdl.extensions.schema.Schema> elements)
   {
      // A WSDL without a types section contributes nothing.
      Types types = wsdl.getTypes();
      if (types != null)
      {
         for (ExtensibilityElement element : (List<ExtensibilityElement>) types
               .getExtensibilityElements())
         {
            if (element instanceof javax.wsdl.extensions.schema.Schema)
            {
               javax.wsdl.extensions.schema.Schema unknownElement = (javax.wsdl.extensions.schema.Schema) element;
               Element schemaElement = unknownElement.getElement();
               if (Namespace.SCHEMA.getUri().equals(
                     schemaElement.getNamespaceURI())
                     && SCHEMA_TAG.equals(schemaElement.getLocalName()))
               {
                  try
                  {
                     // The parsed schema and its extension element are added one after the other.
                     // A schema that fails to parse lands in neither list and is left as it is.
                     schemas.add(FSXSDUtils.parseSchemaElement(SchemaElementHelper
                           .normalize(schemaElement)));
                     elements.add(unknownElement);
                  }
                  catch (Exception e)
                  {
                  }
               }
            }
         }
      }
   }

   /**
    * Rebuilds both fields on every call, so nothing from an earlier prune carries over.
    */
   private void initSchemas(Definition[] wsdls, List<Schema> fsSchemas)
   {
      // gather schema elements and parse schemas
      List<javax.wsdl.extensions.schema.Schema> elements = new ArrayList<javax.wsdl.extensions.schema.Schema>();
      schemas = new ArrayList<XSDSchema>();
      // prune later pairs index i of fsSchemas with schemas.get(i), which relies on these entries
      // being added before any WSDL schema.
      for (XSDSchema schema : FSXSDUtils.parseSchemas(fsSchemas))
      {
         schemas.add(schema);
      }
      for (Definition wsdl : wsdls)
      {
         collectSchemas(wsdl, schemas, elements);
      }
      schemaElements = elements
            .toArray(new javax.wsdl.extensions.schema.Schema[elements.size()]);
   }

   // visit schema components

   private void visitAttributeGroup(XSDAttributeGroupDefinition group, ReferenceSet references) throws Exception
   {
      XSDAttributeGroupDefinition attributeGroup = group;
      // A reference is swapped for the group it points to, so the definition's name is recorded
      // and cycles end at the containsName check.
      if (attributeGroup.isAttributeGroupDefinitionReference())
         attributeGroup = attributeGroup
               .getResolvedAttributeGroupDefinition();

      if (references.containsName(attributeGroup))
         return;

      references.addName(attributeGroup);
      visitAttributeGroupContents(attributeGroup.getContents(), references);
   }

   private void visitAttribute(XSDAttributeDeclaration att, ReferenceSet references) throws Exception
   {
      // Resolving against all parsed schemas maps an attribute reference to its declaration.
      XSDAttributeDeclaration attribute = FSXSDUtils.resolveAttributeDeclaration(att, schemas);

      if (references.containsName(attribute))
         return;
      // Only global attributes are recorded by name. A local attribute only has its type followed.
      if (attribute.isGlobal())
         references.addName(attribute);
      visitType((XSDTypeDefinition) attribute.getTypeDefinition(), references);
   }

   private void visitAttributeGroupContents(
         List<XSDAttributeGroupContent> contents, ReferenceSet references) throws Exception
   {
      for (XSDAttributeGroupContent content : contents)
      {
         if (content instanceof XSDAttributeUse)
            visitAttribute(((XSDAttributeUse) content)
                  .getAttributeDeclaration(), references);
         else if (content instanceof XSDAttributeGroupDefinition)
            visitAttributeGroup((XSDAttributeGroupDefinition) content,
                  references);
      }
   }

   private void visitModelGroupDefinition(XSDModelGroupDefinition modelGroup, ReferenceSet references)
         throws Exception
   {
      XSDModelGroupDefinition elemGroup = modelGroup;
      // Follows the same steps as attribute groups: dereference, stop if already seen, record the
      // name, then walk the group's particles.
      if (elemGroup.isModelGroupDefinitionReference())
         elemGroup = elemGroup.getResolvedModelGroupDefinition();

      if (references.containsName(elemGroup))
         return;

      references.addName(elemGroup);
      visitModelGroup(elemGroup.getModelGroup(), references);
   }

   private void visitModelGroup(XSDModelGroup group, ReferenceSet references) throws Exception
   {
      ListIterator<XSDParticle> particles = group.getContents().listIterator();
      while (particles.hasNext())
         visitParticle(particles.next(), references);
   }

   private void visitWildcard(XSDWildcard wildcard, ReferenceSet references) throws Exception
   {
      // only wildcards restricted to an explicit set of namespaces are tracked
      XSDNamespaceConstraintCategory category = wildcard
            .getNamespaceConstraintCategory();
      // As a result, ##any and ##other wildcards never revive unreferenced elements in
      // expandWildcards.
      if (!DeepObjects.deepEquals(
            XSDNamespaceConstraintCategory.ANY_LITERAL, category)
            && !DeepObjects.deepEquals(
                  XSDNamespaceConstraintCategory.NOT_LITERAL, category))
         references.addWildcard(wildcard);
   }

   private void visitParticle(XSDParticle particle, ReferenceSet references) throws Exception
   {
      // Dispatches particle content by kind. Each branch ends up recording names or wildcards in
      // references.
      XSDParticleContent content = particle.getContent();
      if (content instanceof XSDModelGroup)
         visitModelGroup((XSDModelGroup) content, references);
      else if (content instanceof XSDModelGroupDefinition)
         visitModelGroupDefinition((XSDModelGroupDefinition) content,
               references);
      else if (content instanceof XSDElementDeclaration)
         visitElement((XSDElementDeclaration) content, references);
      else if (content instanceof XSDWildcard)
         visitWildcard((XSDWildcard) content, references);
   }

   private void visitComplexType(XSDComplexTypeDefinition complexType, ReferenceSet references) throws Exception
   {
      // Stops at anyType, the root of the complex-type base chain.
      if (FSXSDUtils.isAnyType(FSXSDUtils.getQName(complexType)))
         return;

      // Anonymous types have no name to record, but their content is still walked. Recording the
      // name before recursing lets visitType's containsName check end cycles through the base type
      // or the content.
      if (!FSXSDUtils.isAnonymous(complexType))
         references.addName(complexType);

      visitType((XSDTypeDefinition) complexType.getBaseTypeDefinition(),
            references);
      // Only particle content is walked here. Non-particle content is reached only through the
      // base type visit above.
      XSDComplexTypeContent content = complexType.getContent();
      if (content instanceof XSDParticle)
         visitParticle((XSDParticle) content, references);
      visitAttributeGroupContents(complexType.getAttributeContents(),
            references);
   }

   private void visitSimpleType(XSDSimpleTypeDefinition simpleType, ReferenceSet references) throws Exception
   {
      // Built-in types end the walk and are never recorded.
      if (FSXSDUtils.isBuiltinType(FSXSDUtils.getQName(simpleType)))
         return;

      if (!FSXSDUtils.isAnonymous(simpleType))
         references.addName(simpleType);

      XSDSimpleTypeDefinition baseType = null;
      XSDVariety variety = simpleType.getVariety();
      // Each member of a union is followed. An atomic type follows its base type, and a list
      // follows its item type.
      if (DeepObjects.deepEquals(XSDVariety.UNION_LITERAL, variety))
      {
         List<XSDSimpleTypeDefinition> memberTypes = simpleType
               .getMemberTypeDefinitions();
         for (XSDSimpleTypeDefinition memberType : memberTypes)
            visitType(memberType, references);
      }
      else
      {
         if (DeepObjects.deepEquals(XSDVariety.ATOMIC_LITERAL, variety))
            baseType = simpleType.getBaseTypeDefinition();
         else if (DeepObjects.deepEquals(XSDVariety.LIST_LITERAL, variety))
            baseType = simpleType.getItemTypeDefinition();
         visitType(baseType, references);
      }
   }

   private void visitType(XSDTypeDefinition typ, ReferenceSet references) throws Exception
   {
      // Resolves a reference to the actual definition across all schemas. The containsName check
      // below is what stops recursion on recursive types.
      XSDTypeDefinition type = FSXSDUtils.resolveTypeDefinition(typ, schemas);

      if (references.containsName(type))
         return;

      if (type instanceof XSDSimpleTypeDefinition)
         visitSimpleType((XSDSimpleTypeDefinition) type, references);
      else
         visitComplexType((XSDComplexTypeDefinition) type, references);
   }

   private void visitElement(XSDElementDeclaration el, ReferenceSet references) throws Exception
   {
      XSDElementDeclaration element = FSXSDUtils.resolveElementDeclaration(el,
            schemas);

      if (references.containsName(element))
         return;

      // A substitution-group head is never recorded by name, so it is never marked referenced and
      // pruneSchema never removes it. Its type is still walked.
      boolean substitutionGroup = isSubstitutionGroupHead(element);
      if (element.isGlobal() && !substitutionGroup)
         references.addName(element);
      visitType((XSDTypeDefinition) element.getTypeDefinition(), references);
   }

   /**
    * A head has no affiliation of its own and more than one entry in its substitution group.
    */
   private boolean isSubstitutionGroupHead(XSDElementDeclaration element)
   {
      boolean substitutionGroup = false;
      if (element.getSubstitutionGroupAffiliation() == null
            && element.getSubstitutionGroup().size() > 1)
         substitutionGroup = true;
      return substitutionGroup;
   }

   // Removes the elements, types and model groups of <schema> that were not referenced

   private void pruneSchema(ReferenceSet unreferencedSchema, XSDSchema schema)
   {
      // Copies the contents first, so removing from the live list does not disturb this loop.
      // Attribute declarations and attribute groups are never removed.
      XSDSchemaContent[] contents = schema.getContents().toArray(new XSDSchemaContent[0]);
      for (XSDSchemaContent obj : contents)
      {
         if (obj instanceof XSDElementDeclaration)
         {
            if (unreferencedSchema.containsName(obj)
                  && !isSubstitutionGroupHead((XSDElementDeclaration) obj))
               schema.getContents().remove(obj);
         }
         else if (obj instanceof XSDTypeDefinition)
         {
            if (unreferencedSchema.containsName(obj))
               schema.getContents().remove(obj);
         }
         else if (obj instanceof XSDModelGroupDefinition)
         {
            if (unreferencedSchema.containsName(obj))
               schema.getContents().remove(obj);
         }
      }
      // Refreshes the component model after the removals, before prune reads its document.
      schema.update();
   }

   // Wildcard processing

   private void expandWildcards(ReferenceSet referencedSchema,
         ReferenceSet unreferencedSchema, Set<XSDWildcard> wildcards) throws Exception
   {
      // Collects the unreferenced element names that any tracked wildcard allows, then treats them
      // as new roots.
      ReferenceSet wildcardScheme = new ReferenceSet(INCLUDE_MODE, null, null);
      Set<QName> elements = unreferencedSchema.getElementNames();
      if (elements != null && wildcards != null)
      {
         for (QName element : elements)
         {
            String ns = element.getNamespaceURI();
            for (XSDWildcard wildcard : wildcards)
            {
               // QName reports a missing namespace as an empty string, and that case is handed to
               // allows as null.
               if ("".equals(ns))
                  ns = null;
               if (wildcard.allows(ns))
                  wildcardScheme.addElementName(element);
            }
         }
      }

      // The closure of the matched elements moves from unreferenced to referenced. Example:
      // referenced content holds a wildcard for namespace urn:a, and unreferenced element urn:a X
      // exists. X and everything it reaches become referenced, and any new tracked wildcards in
      // that closure start another round.
      ReferenceSet wildcardReferenced = collectReferenced(wildcardScheme);
      referencedSchema.addAll(wildcardReferenced);
      unreferencedSchema.removeAll(wildcardReferenced);
      wildcards = wildcardReferenced.getWildcards();
      if (!wildcards.isEmpty())
         expandWildcards(referencedSchema, unreferencedSchema, wildcards);
   }

   // Marks every top-level component not known to be unreferenced as referenced

   private void addUnreferenced(ReferenceSet referencedSchema,
         ReferenceSet unreferencedSchema) throws Exception
   {
      // Walks the top-level contents of every parsed schema. Contents that are not named
      // components pass through addName without effect.
      for (XSDSchema schema : schemas)
      {
         for (Iterator<XSDSchemaContent> iter = schema.getContents()
               .iterator(); iter.hasNext();)
         {
            XSDSchemaContent content = iter.next();
            if (!unreferencedSchema.containsName(content))
               referencedSchema.addName(content);
         }
      }
   }

   // Find everything referenced by the input schema
   private ReferenceSet collectReferenced(ReferenceSet win) throws Exception
   {
      // Starts empty. Each top-level seed whose name is in win is visited into it, so the result
      // holds the seed names, except substitution-group heads, plus everything they reach.
      ReferenceSet out = new ReferenceSet(INCLUDE_MODE, null, null);
      for (XSDSchema schema : schemas)
      {
         for (Iterator<XSDSchemaContent> iter = schema.getContents()
               .iterator(); iter.hasNext();)
         {
            XSDSchemaContent content = iter.next();
            if (win.containsName(content))
            {
               if (content instanceof XSDElementDeclaration)
                  visitElement((XSDElementDeclaration) content, out);
               else if (content instanceof XSDTypeDefinition)
                  visitType((XSDTypeDefinition) content, out);
               else if (content instanceof XSDModelGroupDefinition)
                  visitModelGroupDefinition((XSDModelGroupDefinition) content,
                        out);
               // Only INCLUDE_MODE uses top-level attributes and attribute groups as seeds. The
               // EXCLUDE_MODE set built in prune carries only element and type names anyway.
               if (win.getMode() == INCLUDE_MODE)
               {
                  if (content instanceof XSDAttributeDeclaration)
                     visitAttribute((XSDAttributeDeclaration) content, out);
                  else if (content instanceof XSDAttributeGroupDefinition)
                     visitAttributeGroup((XSDAttributeGroupDefinition) content,
                           out);
               }
            }
         }
      }
      return out;
   }

   void prune(Definition[] wsdls, List<Schema> fsSchemas,
         Set<QName> referencedElements, Set<QName> referencedTypes,
         Set<QName> unreferencedElements, Set<QName> unreferencedTypes) throws Exception
   {
      // If nothing is marked unreferenced there is nothing to remove, so no schema is parsed at
      // all.
      if (unreferencedElements.isEmpty() && unreferencedTypes.isEmpty())
         return;

      initSchemas(wsdls, fsSchemas);

      for (XSDSchema schema : schemas)
      {
         for (Iterator<XSDSchemaContent> iter = schema.getContents()
               .iterator(); iter.hasNext();)
         {
            Object comp = iter.next();
            // A redefine in any schema leaves every schema and WSDL unchanged.
            if (comp instanceof XSDRedefine)
               return; // don't optimize
         }
      }

      // A name the caller lists as both referenced and unreferenced counts as referenced. This
      // step changes the caller's own sets.
      unreferencedElements.removeAll(referencedElements);
      unreferencedTypes.removeAll(referencedTypes);

      // The caller's referenced sets are used without copying, so names added later also land in
      // them.
      ReferenceSet referencedSchema = new ReferenceSet(INCLUDE_MODE,
            referencedElements, referencedTypes);
      // This holds everything reachable from the unreferenced names, which can include components
      // that referenced content also needs.
      ReferenceSet unreferencedSchema = collectReferenced(new ReferenceSet(
            EXCLUDE_MODE, unreferencedElements, unreferencedTypes));

      // add every component not found unreferenced to <referenced>
      addUnreferenced(referencedSchema, unreferencedSchema);
      // compute complete reference tree for <referenced>
      ReferenceSet closed = collectReferenced(referencedSchema);
      // Anything the referenced closure reaches survives, so only components reachable solely from
      // unreferenced roots stay marked for removal. Example: unreferenced element U and referenced
      // element R both use type T. T is in both closures, so it is taken back out here and only U
      // remains.
      unreferencedSchema.removeAll(closed);

      // handle wildcards...
      Set<XSDWildcard> wildcards = closed.getWildcards();
      // Wildcards found in the referenced closure may revive elements that are still marked
      // unreferenced.
      if (!wildcards.isEmpty())
         expandWildcards(closed, unreferencedSchema, wildcards);

      // process wsdl schemas
      for (javax.wsdl.extensions.schema.Schema element : schemaElements)
      {
         // Each WSDL schema is parsed again from its current DOM and pruned. The resulting
         // document element then replaces the one held by the WSDL extension element.
         XSDSchema schema = FSXSDUtils.parseSchemaElement(element.getElement());
         pruneSchema(unreferencedSchema, schema);
         Document doc = schema.getDocument();
         if (doc != null)
            element.setElement(doc.getDocumentElement());
      }

      // update fs schemas
      for (int i = 0; i < fsSchemas.size(); i++)
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // Relies on the fs schemas filling the first fsSchemas.size() positions of schemas, since
         // initSchemas adds them first.
         XSDSchema schema = schemas.get(i);
         pruneSchema(unreferencedSchema, schema);
         Document doc = schema.getDocument();
         if (doc != null)
         {
            // The pruned document is serialized and replaces the stored schema bytes. A schema
            // without a document keeps its old bytes.
            XmlUtils.writeDocument(doc, new BufferedOutputStream(out));
            fsSchemas.get(i).setBytes(out.toByteArray());
         }
      }
   }

   /**
    * Holds separate name sets for each component kind plus the tracked wildcards, so an element
    * and a type with the same QName stay distinct.
    */
   private final class ReferenceSet
   {
      /**
       * Not final, because it may be the caller's own set passed in through the constructor.
       */
      private Set<QName> elementNames;
      private Set<QName> typeNames;
      private final Set<QName> groupNames;
      private final Set<QName> attributeNames;
      private final Set<QName> attributeGroupNames;
      private final Set<XSDWildcard> wildcards;
      /**
       * Either INCLUDE_MODE or EXCLUDE_MODE. It is read only by collectReferenced.
       */
      private final int mode;

      /**
       * A null element or type set is replaced with a fresh empty set. A non-null set is kept
       * without copying.
       */
      private ReferenceSet(int m, Set<QName> e, Set<QName> t)
      {
         if (e != null)
            elementNames = e;
         else
            elementNames = new HashSet<QName>();
         if (t != null)
            typeNames = t;
         else
            typeNames = new HashSet<QName>();
         groupNames = new HashSet<QName>();
         attributeNames = new HashSet<QName>();
         attributeGroupNames = new HashSet<QName>();
         wildcards = new HashSet<XSDWildcard>();
         mode = m;
      }

      /**
       * Matches only named components that have a non-null QName and belong to a kind with its own
       * set. Anything else yields false.
       */
      private boolean containsName(XSDSchemaContent c)
      {
         if (c instanceof XSDNamedComponent)
         {
            QName comp = FSXSDUtils.getQName((XSDNamedComponent) c);
            if (comp != null)
            {
               if (c instanceof XSDElementDeclaration)
                  return elementNames.contains(comp);
               else if (c instanceof XSDTypeDefinition)
                  return typeNames.contains(comp);
               else if (c instanceof XSDModelGroupDefinition)
                  return groupNames.contains(comp);
               else if (c instanceof XSDAttributeDeclaration)
                  return attributeNames.contains(comp);
               else if (c instanceof XSDAttributeGroupDefinition)
                  return attributeGroupNames.contains(comp);
            }
         }
         return false;
      }

      /**
       * Files the component's QName in the set for its kind. Components of any other kind are
       * ignored.
       */
      private void addName(XSDSchemaContent c)
      {
         if (c instanceof XSDNamedComponent)
         {
            XSDNamedComponent comp = (XSDNamedComponent) c;
            QName componentName = FSXSDUtils.getQName(comp);
            if (c instanceof XSDElementDeclaration)
               elementNames.add(componentName);
            else if (c instanceof XSDTypeDefinition)
               typeNames.add(componentName);
            else if (c instanceof XSDModelGroupDefinition)
               groupNames.add(componentName);
            else if (c instanceof XSDAttributeDeclaration)
               attributeNames.add(componentName);
            else if (c instanceof XSDAttributeGroupDefinition)
               attributeGroupNames.add(componentName);
         }
      }

      private void addWildcard(XSDWildcard wildcard)
      {
         wildcards.add(wildcard);
      }

      private void addElementName(QName name)
      {
         elementNames.add(name);
      }

      /**
       * Subtracts every per-kind set, wildcards included.
       */
      private void removeAll(ReferenceSet scheme)
      {
         elementNames.removeAll(scheme.getElementNames());
         typeNames.removeAll(scheme.getTypeNames());
         groupNames.removeAll(scheme.getGroupNames());
         attributeNames.removeAll(scheme.getAttributeNames());
         attributeGroupNames.removeAll(scheme.getAttributeGroupNames());
         wildcards.removeAll(scheme.getWildcards());
      }

      /**
       * Unlike removeAll, this leaves the wildcards unchanged.
       */
      private void addAll(ReferenceSet scheme)
      {
         elementNames.addAll(scheme.getElementNames());
         typeNames.addAll(scheme.getTypeNames());
         groupNames.addAll(scheme.getGroupNames());
         attributeNames.addAll(scheme.getAttributeNames());
         attributeGroupNames.addAll(scheme.getAttributeGroupNames());
      }

      private int getMode()
      {
         return mode;
      }

      private Set<QName> getElementNames()
      {
         return elementNames;
      }

      private Set<QName> getTypeNames()
      {
         return typeNames;
      }

      private Set<QName> getGroupNames()
      {
         return groupNames;
      }

      private Set<QName> getAttributeNames()
      {
         return attributeNames;
      }

      private Set<QName> getAttributeGroupNames()
      {
         return attributeGroupNames;
      }

      private Set<XSDWildcard> getWildcards()
      {
         return wildcards;
      }

      /**
       * Lists each set under its own heading, one entry per line.
       */
      public String toString()
      {
         StringBuilder b = new StringBuilder();
         b.append("\nELEMENTS:\n");
         for (QName name : getElementNames())
         {
            b.append(name.toString());
            b.append("\n");
         }
         b.append("\nTYPES:\n");
         for (QName name : getTypeNames())
         {
            b.append(name.toString());
            b.append("\n");
         }
         b.append("\nELEMENT GROUPS:\n");
         for (QName name : getGroupNames())
         {
            b.append(name.toString());
            b.append("\n");
         }
         b.append("\nWILDCARDS:\n");
         for (XSDWildcard wildcard : getWildcards())
         {
            b.append(wildcard.toString());
            b.append("\n");
         }
         b.append("\nATTRIBUTES:\n");
         for (QName name : getAttributeNames())
         {
            b.append(name.toString());
            b.append("\n");
         }
         b.append("\nATTRIBUTE GROUPS:\n");
         for (QName name : getAttributeGroupNames())
         {
            b.append(name.toString());
            b.append("\n");
         }
         b.append("\n");

         return b.toString();
      }
   }
}
