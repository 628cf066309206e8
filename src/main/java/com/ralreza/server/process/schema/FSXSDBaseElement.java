/*
 * A mutable tree node for schema elements and attributes: addChild and addAttribute link a node
 * under its parent, plain setters record what was read from the schema, and the facet setters also
 * keep their first state so isModified can tell edits apart. toSampleDoc walks the tree
 * recursively through appendSample, which writes tags with generated namespace prefixes and asks
 * sampleValue for each leaf's text, and every written value passes through escape.
 */
package com.ralreza.server.process.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDTypeDefinition;

/**
 * One element (or attribute) of the element tree that {@link XsdElementTreeBuilder} builds from
 * schemas: its name and type, its schema declaration, its occurrence, its child elements and
 * attributes, and the facets an administrator may tighten on it.
 */
public class FSXSDBaseElement
{
    /**
     * Starts as an empty QName, so getElementName is not null before a name is set.
     */
    private QName _elementName = new QName("", "");
    private QName _xsdType;
    private QName _closestBuiltinAncestorName;
    private XSDElementDeclaration _elementDeclaration;
    private XSDTypeDefinition _typeDef;
    private FSXSDBaseElement _parent;
    private final List<FSXSDBaseElement> _children = new ArrayList<>();
    private final List<FSXSDBaseElement> _attributes = new ArrayList<>();
    private Map<String, String> _facets;
    private Map<String, String> _originalFacets;
    private Set<String> _fixedFacetNames = new LinkedHashSet<>();
    private Set<String> _originalFixedFacetNames;
    private List<?> _enumerationFacets = new ArrayList<>();
    private boolean _enumeration;
    private int _minOccurs = 1;
    private int _maxOccurs = 1;
    private boolean _optional;
    private boolean _multiple;
    private boolean _choice;
    private String _choiceGroupId;
    private boolean _editable;
    private String _value;

    public QName getElementName()
    {
        return _elementName;
    }

    public void setElementName(QName elementName)
    {
        _elementName = elementName;
    }

    /**
     * @return the name of the element's type
     */
    public QName getTypeName()
    {
        return _xsdType;
    }

    public void setXsdType(QName xsdType)
    {
        _xsdType = xsdType;
    }

    /**
     * @return the name of the builtin type the element's simple type derives from, or null
     */
    public QName getClosestBuiltinAncestorName()
    {
        return _closestBuiltinAncestorName;
    }

    public void setClosestBuiltinAncestorName(QName closestBuiltinAncestorName)
    {
        _closestBuiltinAncestorName = closestBuiltinAncestorName;
    }

    public XSDElementDeclaration getElementDeclaration()
    {
        return _elementDeclaration;
    }

    public void setElementDeclaration(XSDElementDeclaration elementDeclaration)
    {
        _elementDeclaration = elementDeclaration;
    }

    public XSDTypeDefinition getTypeDef()
    {
        return _typeDef;
    }

    public void setTypeDef(XSDTypeDefinition typeDef)
    {
        _typeDef = typeDef;
    }

    /**
     * @return the element this one was added to, or null for the root
     */
    public FSXSDBaseElement getParent()
    {
        return _parent;
    }

    public void addChild(FSXSDBaseElement child)
    {
        // Setting the parent before adding keeps getParent consistent for children and attributes
        // alike, which share the same back link.
        child._parent = this;
        _children.add(child);
    }

    public boolean hasChildren()
    {
        return !_children.isEmpty();
    }

    public List<FSXSDBaseElement> getChildren()
    {
        return _children;
    }

    public void addAttribute(FSXSDBaseElement attribute)
    {
        attribute._parent = this;
        _attributes.add(attribute);
    }

    public List<FSXSDBaseElement> getAttributes()
    {
        return _attributes;
    }

    /**
     * @return the facet values by facet name; an empty value means the facet is not set
     */
    public Map<String, String> getFacets()
    {
        return _facets;
    }

    /**
     * The first facets given are the ones read from the schema; later ones are edits.
     */
    public void setFacets(Map<String, String> facets)
    {
        // The map is stored as given while the baseline is a copy, so edits made in place through
        // getFacets also count as changes; for example, first {maxLength=""} and then
        // {maxLength=10} makes isModified true.
        _facets = facets;
        if (_originalFacets == null && facets != null)
        {
            _originalFacets = new HashMap<>(facets);
        }
    }

    public Set<String> getFixedFacetNames()
    {
        return _fixedFacetNames;
    }

    public void setFixedFacetNames(Set<String> fixedFacetNames)
    {
        // The baseline is the set held before the first call, which is the empty initial set
        // unless it was changed in place, so a first call with {length} already reports a change.
        if (_originalFixedFacetNames == null)
        {
            _originalFixedFacetNames = new LinkedHashSet<>(_fixedFacetNames);
        }
        // Null becomes a new empty set, so getFixedFacetNames never returns null.
        _fixedFacetNames = fixedFacetNames == null ? new LinkedHashSet<>() : fixedFacetNames;
    }

    /**
     * @return true if the facets or fixed facet names differ from those read from the schema
     */
    public boolean isModified()
    {
        // Facets count as changed only once they have been set, and fixed names only after
        // setFixedFacetNames has taken its baseline.
        boolean facetsChanged = _facets != null && !_facets.equals(_originalFacets);
        boolean fixedChanged = _originalFixedFacetNames != null && !_originalFixedFacetNames.equals(_fixedFacetNames);
        return facetsChanged || fixedChanged;
    }

    public boolean isEnumeration()
    {
        return _enumeration;
    }

    public void setEnumeration(boolean enumeration)
    {
        _enumeration = enumeration;
    }

    public List<?> getEnumerationFacets()
    {
        return _enumerationFacets;
    }

    public void setEnumerationFacets(List<?> enumerationFacets)
    {
        // Null becomes an empty list, which sampleValue relies on when it checks isEmpty.
        _enumerationFacets = enumerationFacets == null ? new ArrayList<>() : enumerationFacets;
    }

    public int getMinOccurs()
    {
        return _minOccurs;
    }

    public void setMinOccurs(int minOccurs)
    {
        _minOccurs = minOccurs;
    }

    /**
     * @return the maximum occurrence; negative for unbounded
     */
    public int getMaxOccurs()
    {
        return _maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs)
    {
        _maxOccurs = maxOccurs;
    }

    public boolean isOptional()
    {
        return _optional;
    }

    public void setOptional(boolean optional)
    {
        _optional = optional;
    }

    public boolean isMultiple()
    {
        return _multiple;
    }

    public void setMultiple(boolean multiple)
    {
        _multiple = multiple;
    }

    public boolean isChoice()
    {
        return _choice;
    }

    public void setChoice(boolean choice)
    {
        _choice = choice;
    }

    public String getChoiceGroupId()
    {
        return _choiceGroupId;
    }

    public void setChoiceGroupId(String choiceGroupId)
    {
        _choiceGroupId = choiceGroupId;
    }

    public boolean isEditable()
    {
        return _editable;
    }

    public void setEditable(boolean editable)
    {
        _editable = editable;
    }

    /**
     * @return the default or fixed value of an attribute, or null
     */
    public String getValue()
    {
        return _value;
    }

    public void setValue(String value)
    {
        _value = value;
    }

    /**
     * Writes a sample XML document for the element tree: each element with its attributes (set to
     * their values, or empty) and children; a leaf holds its value, or the first enumeration value,
     * or the local name of its type. Namespaces are declared where an element's namespace differs
     * from its parent's.
     *
     * @param element the root of the tree
     * @return the sample document, empty for a null root
     */
    public static String toSampleDoc(FSXSDBaseElement element)
    {
        StringBuilder sb = new StringBuilder();
        if (element != null)
        {
            // The walk starts at the root with no prefixes declared and no indentation.
            appendSample(sb, element, "", new LinkedHashMap<>(), 0);
        }
        return sb.toString();
    }

    private static void appendSample(StringBuilder sb, FSXSDBaseElement element, String parentNamespace,
                                     Map<String, String> prefixes, int depth)
    {
        QName name = element.getElementName();
        String namespace = Objects.toString(name.getNamespaceURI(), "");
        String tag = name.getLocalPart();
        String declaration = "";
        // An empty namespace writes the name unprefixed and declares nothing.
        if (!namespace.isEmpty())
        {
            String prefix = prefixes.get(namespace);
            if (prefix == null)
            {
                // Prefixes are numbered by how many are visible in this scope: a root in urn:a
                // becomes ns0 with xmlns:ns0, a child in urn:a reuses ns0 with no declaration, and
                // a child in urn:b gets ns1 with its own declaration.
                prefix = "ns" + prefixes.size();
                prefixes.put(namespace, prefix);
                declaration = " xmlns:" + prefix + "=\"" + escape(namespace) + "\"";
            }
            tag = prefix + ":" + tag;
        }
        for (int i = 0; i < depth; i++)
        {
            sb.append("  ");
        }
        sb.append('<').append(tag).append(declaration);
        for (FSXSDBaseElement attribute : element.getAttributes())
        {
            // Attributes are written by local name only, with no prefix, and a null value is
            // written as an empty string.
            sb.append(' ').append(attribute.getElementName().getLocalPart()).append("=\"")
                .append(escape(Objects.toString(attribute.getValue(), ""))).append('"');
        }
        sb.append('>');
        // Attributes do not count as children, so an element with attributes but no children still
        // gets a text value.
        if (element.hasChildren())
        {
            sb.append('\n');
            for (FSXSDBaseElement child : element.getChildren())
            {
                // Each child gets its own copy of the prefix map, so a prefix declared in one
                // subtree is not taken as declared in a sibling subtree.
                appendSample(sb, child, namespace, new LinkedHashMap<>(prefixes), depth + 1);
            }
            // The closing tag is indented only after children; a leaf closes on the same line as
            // its text.
            for (int i = 0; i < depth; i++)
            {
                sb.append("  ");
            }
        }
        else
        {
            sb.append(escape(sampleValue(element)));
        }
        sb.append("</").append(tag).append(">\n");
    }

    private static String sampleValue(FSXSDBaseElement element)
    {
        // An explicit value wins, then the first enumeration value, then the type's local name, so
        // an int-typed leaf with neither shows "int".
        if (element.getValue() != null)
        {
            return element.getValue();
        }
        if (element.isEnumeration() && !element.getEnumerationFacets().isEmpty())
        {
            return String.valueOf(element.getEnumerationFacets().get(0));
        }
        QName type = element.getTypeName();
        return type == null ? "" : type.getLocalPart();
    }

    private static String escape(String text)
    {
        // The ampersand is replaced first, because replacing it later would also turn the & of
        // "&lt;" into "&amp;lt;"; "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
