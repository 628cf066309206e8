package com.ralreza.server.process.schema;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.wsdl.WsdlFile;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.process.wsdl.SchemaElementHelper;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFacet;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class FSXSDUtils
{
	private static final String XSD_BOOLEAN = "boolean";
	private static final String XSD_DECIMAL = "decimal";
	private static final String XSD_ANY_SIMPLE_TYPE = "anySimpleType";
	private static final String XSD_ANY_TYPE = "anyType";
	
	private static final FacetValidator NO_OP_VALIDATOR = new FacetValidator() 
	{
		@Override
		public void validate(QName dataType, String value) throws ValidationException
		{
			//No-op by default
		}
	};
	
	private static final FacetValidator LENGTH_VALIDATOR = new FacetValidator() 
	{
		@Override
		public void validate(QName dataType, String value) throws ValidationException
		{
			if (!isNonNegativeLong(value))
			{
				throwValidationError("wsdlSchemaTightening.invalidLengthValue", value);
			}
		}
	};
	
	public static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
	
	public static final String WSDL_INFO_TAG = "wsdlInfo";
	public static final String SCHEMA_TAG = "schema";
	public static final String SCHEMA_MOD_TAG = "schemamod";
	public static final String SCHEMA_FILENAME_ATTR = "filename";
	public static final String SCHEMA_NAMESPACE_ATTR = "namespace";
	public static final String SCHEMA_ID_ATTR = "id";
	public static final String IMPORTED_ATTR = "imported";
	public static final String WSDL_TAG = "wsdl";
	public static final String WSDL_FILENAME_ATTR = "filename";
	public static final String WSDL_ID_ATTR = "id";
	public static final String WSDL_NAMESPACE_ATTR = "namespace";
	
	public static final String CC_MARKER = "__CC__";
	
	private static final Set<String> BUILTIN_STRING_TYPES = new LinkedHashSet<String>();
	private static final Set<String> INTEGER_TYPES;
	private static final Set<String> NUMERIC_TYPES;
	private static final Set<String> TEMPORAL_TYPES;
	private static final Set<String> LIST_AND_FLOAT_TYPES;
	private static final Set<String> EMPTY_TYPES;
	static final Map<String, Facet> FACETS_BY_NAME;
	private static final Set<String> STRING_FACETS;
	private static final Set<String> NUMERIC_FACETS;
	private static final Set<String> DECIMAL_FACETS;
	private static final Set<String> BOOLEAN_FACETS;
	private static final Set<String> TIME_FACETS;
	private static final Set<String> ARRAY_FACETS;
	private static final Set<String> FLOAT_FACETS;

	private static final Set<String> ALL_BUILTIN_TYPES;
	
	private static final Map<String, FacetType> FACET_TYPE_BY_DATA_TYPE;

	
	/**
	 * Order matters in this block. The sets must be filled before FacetType is first initialized
	 * at the reverse-map loop below, because each FacetType constant stores the set it is given.
	 * NO_OP_VALIDATOR and LENGTH_VALIDATOR must stay declared above this block, because the Facet
	 * constants capture them when Facet.values() first runs here.
	 */
	static
	{
		BUILTIN_STRING_TYPES.add("string");
		BUILTIN_STRING_TYPES.add("normalizedString");
		BUILTIN_STRING_TYPES.add("base64Binary");
		BUILTIN_STRING_TYPES.add("hexBinary");
		BUILTIN_STRING_TYPES.add("normalizedString");
		BUILTIN_STRING_TYPES.add("Name");
		BUILTIN_STRING_TYPES.add("NCName");
		BUILTIN_STRING_TYPES.add("QName");
		BUILTIN_STRING_TYPES.add("anyURI");
		BUILTIN_STRING_TYPES.add("language");
		BUILTIN_STRING_TYPES.add("ID");
		BUILTIN_STRING_TYPES.add("IDREF");
		BUILTIN_STRING_TYPES.add("ENTITY");
		BUILTIN_STRING_TYPES.add("NOTATION");
		BUILTIN_STRING_TYPES.add("NMTOKEN");
		BUILTIN_STRING_TYPES.add("token");
		
		INTEGER_TYPES = new LinkedHashSet<String>();
		INTEGER_TYPES.add("int");
		INTEGER_TYPES.add("unsignedInt");
		INTEGER_TYPES.add("unsignedLong");
		INTEGER_TYPES.add("short");
		INTEGER_TYPES.add("unsignedShort");
		INTEGER_TYPES.add("integer");
		INTEGER_TYPES.add("positiveInteger");
		INTEGER_TYPES.add("negativeInteger");
		INTEGER_TYPES.add("nonNegativeInteger");
		INTEGER_TYPES.add("nonPositiveInteger");
		INTEGER_TYPES.add("byte");
		INTEGER_TYPES.add("unsignedByte");
		INTEGER_TYPES.add("long");
		
		NUMERIC_TYPES = new LinkedHashSet<String>();
		NUMERIC_TYPES.addAll(INTEGER_TYPES);
		NUMERIC_TYPES.add(XSD_DECIMAL);
		
		TEMPORAL_TYPES = new LinkedHashSet<String>();
		TEMPORAL_TYPES.add("time");
		TEMPORAL_TYPES.add("float");
		TEMPORAL_TYPES.add("double");
		TEMPORAL_TYPES.add("dateTime");
		TEMPORAL_TYPES.add("duration");
		TEMPORAL_TYPES.add("date");
		TEMPORAL_TYPES.add("gMonth");
		TEMPORAL_TYPES.add("gYear");
		TEMPORAL_TYPES.add("gYearMonth");
		TEMPORAL_TYPES.add("gDay");
		TEMPORAL_TYPES.add("gMonthDay");
		
		LIST_AND_FLOAT_TYPES = new LinkedHashSet<String>();
		LIST_AND_FLOAT_TYPES.add("IDREFS");
		LIST_AND_FLOAT_TYPES.add("ENTITIES");
		LIST_AND_FLOAT_TYPES.add("NMTOKENS");
		
		EMPTY_TYPES = new LinkedHashSet<String>();
		EMPTY_TYPES.add("float");
		EMPTY_TYPES.add("double");
		
		// set up mapping between String name and Facet
		FACETS_BY_NAME = new LinkedHashMap<String, Facet>();
		// Keys are the XSD facet element names, for example "maxLength".
		for (Facet f : Facet.values())
		{
			FACETS_BY_NAME.put(f.getElementName(), f);
		}
		
		STRING_FACETS = new LinkedHashSet<String>();
		STRING_FACETS.add(Facet.PATTERN.getElementName());
		STRING_FACETS.add(Facet.MIN_LENGTH.getElementName());
		STRING_FACETS.add(Facet.MAX_LENGTH.getElementName());
		STRING_FACETS.add(Facet.LENGTH.getElementName());
		
		NUMERIC_FACETS = new LinkedHashSet<String>();
		NUMERIC_FACETS.add(Facet.PATTERN.getElementName());
		NUMERIC_FACETS.add(Facet.MIN_INCLUSIVE.getElementName());
		NUMERIC_FACETS.add(Facet.MIN_EXCLUSIVE.getElementName());
		NUMERIC_FACETS.add(Facet.MAX_INCLUSIVE.getElementName());
		NUMERIC_FACETS.add(Facet.MAX_EXCLUSIVE.getElementName());
		NUMERIC_FACETS.add(Facet.TOTAL_DIGITS.getElementName());
		
		DECIMAL_FACETS = new LinkedHashSet<String>();
		DECIMAL_FACETS.add(Facet.PATTERN.getElementName());
		DECIMAL_FACETS.add(Facet.MIN_INCLUSIVE.getElementName());
		DECIMAL_FACETS.add(Facet.MIN_EXCLUSIVE.getElementName());
		DECIMAL_FACETS.add(Facet.MAX_INCLUSIVE.getElementName());
		DECIMAL_FACETS.add(Facet.MAX_EXCLUSIVE.getElementName());
		DECIMAL_FACETS.add(Facet.TOTAL_DIGITS.getElementName());
		DECIMAL_FACETS.add(Facet.FRACTION_DIGITS.getElementName());
		
		BOOLEAN_FACETS = new LinkedHashSet<String>();
		BOOLEAN_FACETS.add(Facet.PATTERN.getElementName());
		
		TIME_FACETS = new LinkedHashSet<String>();
		TIME_FACETS.add(Facet.PATTERN.getElementName());
		TIME_FACETS.add(Facet.MIN_INCLUSIVE.getElementName());
		TIME_FACETS.add(Facet.MIN_EXCLUSIVE.getElementName());
		TIME_FACETS.add(Facet.MAX_INCLUSIVE.getElementName());
		TIME_FACETS.add(Facet.MAX_EXCLUSIVE.getElementName());
		
		ARRAY_FACETS = new LinkedHashSet<String>();
		ARRAY_FACETS.add(Facet.PATTERN.getElementName());
		ARRAY_FACETS.add(Facet.MIN_LENGTH.getElementName());
		ARRAY_FACETS.add(Facet.MAX_LENGTH.getElementName());
		ARRAY_FACETS.add(Facet.LENGTH.getElementName());
		
		FLOAT_FACETS = new LinkedHashSet<String>();
		FLOAT_FACETS.add(Facet.PATTERN.getElementName());
		
		ALL_BUILTIN_TYPES = new LinkedHashSet<String>();
		ALL_BUILTIN_TYPES.addAll(BUILTIN_STRING_TYPES);
		ALL_BUILTIN_TYPES.addAll(NUMERIC_TYPES);
		ALL_BUILTIN_TYPES.add(XSD_BOOLEAN);
		ALL_BUILTIN_TYPES.addAll(TEMPORAL_TYPES);
		ALL_BUILTIN_TYPES.addAll(LIST_AND_FLOAT_TYPES);
		ALL_BUILTIN_TYPES.add(XSD_ANY_TYPE);
		ALL_BUILTIN_TYPES.add(XSD_ANY_SIMPLE_TYPE);
		
		//Build reverse map of Facet Type's data types
		FACET_TYPE_BY_DATA_TYPE = new LinkedHashMap<String, FacetType>();
		// Enum values are visited in declaration order. A data type listed by more than one
		// FacetType therefore maps to the last declared one, since each put replaces the earlier
		// entry.
		for (FacetType facetType : FacetType.values())
		{
			for (String dataType : facetType.getDataTypes())
				FACET_TYPE_BY_DATA_TYPE.put(dataType, facetType);
		}
	}
	
	public static enum Facet
	{
		MIN_LENGTH("minLength", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDMinLengthFacet();
			}
		}, LENGTH_VALIDATOR),
		MAX_LENGTH("maxLength", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDMaxLengthFacet();
			}
		}, LENGTH_VALIDATOR),
		LENGTH("length", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDLengthFacet();
			}
		}, LENGTH_VALIDATOR),
		PATTERN("pattern", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDPatternFacet();
			}
		}, NO_OP_VALIDATOR),
		MIN_INCLUSIVE("minInclusive", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDMinInclusiveFacet();
			}
		}, NO_OP_VALIDATOR),
		MIN_EXCLUSIVE("minExclusive", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDMinExclusiveFacet();
			}
		}, NO_OP_VALIDATOR),
		MAX_INCLUSIVE("maxInclusive", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDMaxInclusiveFacet();
			}
		}, NO_OP_VALIDATOR),
		MAX_EXCLUSIVE("maxExclusive", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDMaxExclusiveFacet();
			}
		}, NO_OP_VALIDATOR),
		TOTAL_DIGITS("totalDigits", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDTotalDigitsFacet();
			}
		}, LENGTH_VALIDATOR),
		FRACTION_DIGITS("fractionDigits", new FacetFactory()
		{
			@Override
			public final XSDFacet create()
			{
	           return XSDFactory.eINSTANCE.createXSDFractionDigitsFacet();
			}
		}, LENGTH_VALIDATOR);
		
		private final String _elementName;
		private final FacetFactory _facetMaker;
		private final FacetValidator _facetValidator;

		
		Facet(String elementName, FacetFactory facetMaker, FacetValidator facetValidator)
		{
			_elementName = elementName;
			_facetMaker = facetMaker;
			_facetValidator = facetValidator;
		}
		
		public String getElementName()
		{
			return _elementName;
		}
		
		public XSDFacet makeFacet()
		{
			return _facetMaker.create();
		}
		
		public void validate(QName dataType, String value) throws ValidationException
		{
			_facetValidator.validate(dataType, value);
		}

	}
	
	/**
	 * Enum of valid data types and their associated valid facets.
	 */
	public static enum FacetType
	{
		STRING(STRING_FACETS, BUILTIN_STRING_TYPES, NO_OP_VALIDATOR),
		/**
		 * Values are checked only when the data type is an integer type in the schema namespace;
		 * for other types any value passes.
		 */
		INT(NUMERIC_FACETS, INTEGER_TYPES, new FacetValidator()
		{
			@Override
			public void validate(QName dataType, String value) throws ValidationException
			{
				if (isIntegerType(dataType) && !isLong(value))
					throwValidationError("wsdlSchemaTightening.invalidIntegerValue", value);
			}
		}),
		DECIMAL(DECIMAL_FACETS, XSD_DECIMAL, NO_OP_VALIDATOR),
		/**
		 * Values are checked only for xsd:boolean; other data types pass unchecked.
		 */
		BOOLEAN(BOOLEAN_FACETS, XSD_BOOLEAN, new FacetValidator()
		{
			@Override
			public void validate(QName dataType, String value) throws ValidationException
			{
				if (isBooleanType(dataType) && !isBoolean(value))
					throwValidationError("wsdlSchemaTightening.invalidBooleanValue", value);
			}
		}),
		TIME(TIME_FACETS, TEMPORAL_TYPES, new FacetValidator()
		{
			@Override
			public void validate(QName dataType, String value) throws ValidationException
			{
				if (isTemporalType(dataType) && !isTemporal(value))
					throwValidationError("wsdlSchemaTightening.invalidTimeValue", value);
			}
		}),
		ARRAY(ARRAY_FACETS, LIST_AND_FLOAT_TYPES, NO_OP_VALIDATOR),
		FLOAT(FLOAT_FACETS, EMPTY_TYPES, new FacetValidator()
		{
			@Override
			public void validate(QName dataType, String value) throws ValidationException
			{
				if (isFloatType(dataType) && !isDouble(value))
					throwValidationError("wsdlSchemaTightening.invalidFloatValue", value);
			}
		});
		
		private Set<String> _facets;
		private Set<String> _dataTypes;
		private FacetValidator _facetValidator;
		

		/**
		 * A single data type is wrapped in a one-element set, so getDataTypes always returns a
		 * set.
		 */
		FacetType(Set<String> facets, String dataType, FacetValidator facetValidator)
		{
			_facets = facets;
			_dataTypes = new LinkedHashSet<String>(1);
			_dataTypes.add(dataType);
			_facetValidator = facetValidator;
		}
	
		FacetType(Set<String> facets, Set<String> dataTypes, FacetValidator facetValidator)
		{
			_facets = facets;
			_dataTypes = dataTypes;
			_facetValidator = facetValidator;
		}
		
		public Set<String> getFacets()
		{
			return _facets;
		}
		
		public Set<String> getDataTypes()
		{
			return _dataTypes;
		}
		
		public void validate(QName dataType, String value) throws ValidationException
		{
			_facetValidator.validate(dataType, value);
		}
	}
	
	private FSXSDUtils()
	{

	}
	
	private static boolean isSchemaName(QName name, String localPart)
	{
		// Both the namespace and the local part must match. A name in another namespace or in no
		// namespace never matches, even when the local part does.
		String ns = name.getNamespaceURI();
		String lp = name.getLocalPart();
		return Namespace.SCHEMA.getUri().equals(ns) && localPart.equals(lp);
	}

	private static boolean isSchemaNameIn(QName name, Set<String> types)
	{
		String ns = name.getNamespaceURI();
		String lp = name.getLocalPart();
		return Namespace.SCHEMA.getUri().equals(ns) && types.contains(lp);
	}

	private static FacetType findFacetType(QName dataType)
	{
		// Only the local part is used here; the namespace is not checked.
		String localPart = dataType.getLocalPart();
		return FACET_TYPE_BY_DATA_TYPE.get(localPart);
	}
	
	/**
	 * NOTE: not all integer xsd:types have facets (long, int, etc).
	 */
	public static final boolean isIntegerType(QName builtinName)
	{
		return isSchemaNameIn(builtinName, INTEGER_TYPES);
	}
	
	/**
	 * NOTE: not all floating and/or fixed point xsd:types have facets.
	 */
	public static final boolean isFloatType(QName builtinName)
	{
		return isSchemaNameIn(builtinName, EMPTY_TYPES);
	}
	
	public static final boolean isBooleanType(QName builtinName)
	{
		return isSchemaName(builtinName, XSD_BOOLEAN);
	}
	
	public static final boolean isTemporalType(QName builtinName)
	{
		return isSchemaNameIn(builtinName, TEMPORAL_TYPES);
	}
	
	public static final boolean isAnyType(QName builtinName)
	{
		return isSchemaName(builtinName, XSD_ANY_TYPE);
	}
	
	public static final boolean hasCcMarker(QName name)
	{
		// The marker may appear anywhere in the local part, not just as a prefix.
		return name.getLocalPart().contains(CC_MARKER);
	}
	
	/**
	 * Returns true if the type definition has an empty name.
	 */
	public static final boolean isAnonymous(XSDTypeDefinition type)
	{
		return StringUtils.isEmpty((CharSequence) type.getName());
	}
	
	public static final boolean isBuiltinType(QName builtinName)
	{
		return isSchemaNameIn(builtinName, ALL_BUILTIN_TYPES);
	}
	
	/**
	 * Returns a set of the facets for the given schema base type, or an
	 * empty set if no facets are supported
	 */
	public static final Set<String> getApplicableFacets(QName builtinType)
	{		
		// For a known type this returns the shared static set, so callers must not modify it. An
		// unknown type gets a new empty set instead.
		FacetType facetType = findFacetType(builtinType);
		if (facetType == null)
			return new HashSet<String>();
		return facetType.getFacets();
	}
	
	/**
	 * Creates a XSDFacet instance for the given simple name, or null if the
	 * name is not a known facet
	 */
	static final XSDFacet createFacet(String simpleName)
	{
		// Each call builds a new facet instance through its factory. An unknown name gives null.
		Facet facet = FACETS_BY_NAME.get(simpleName);

		XSDFacet xsdFacet = null;
		if (facet != null)
		{
			xsdFacet = facet.makeFacet();
		}

		return xsdFacet;
	}

	/**
	 * A recognized facet name is checked by that facet's own validator. An unrecognized name falls
	 * back to the validator of the element's data type. If neither matches, the value is accepted
	 * without checks.
	 */
	public static void validateFacet(FSXSDBaseElement element, String simpleName, String value) throws ValidationException
	{
		QName dataType = element.getClosestBuiltinAncestorName();
		Facet facet = FACETS_BY_NAME.get(simpleName);
		if (facet == null)
		{
			FacetType facetType = findFacetType(dataType);
			if (facetType != null)
				facetType.validate(dataType, value);
		}
		else
		{
			facet.validate(dataType, value);
		}
	}
	
	/**
	 * Is the value a long?
	 */
	public static boolean isLong(String value)
	{
		// Any parse failure, including null or overflow, gives false. For example,
		// "9223372036854775808" is one past Long.MAX_VALUE and returns false. A leading "+" is
		// accepted, but surrounding spaces are not.
		try
		{
			Long.parseLong(value);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Is the value a double?
	 */
	public static boolean isDouble(String value)
	{
		// Accepts whatever Double.parseDouble takes, including "NaN", "Infinity" and surrounding
		// whitespace. Null gives false.
		try
		{
			Double.parseDouble(value);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Is the value a date, time or duration in its XML Schema lexical form?
	 */
	public static boolean isTemporal(String value)
	{
		// For example "2024-01-31", "12:30:00", "2024-01-31T12:30:00Z", "2024" and "P1D" pass.
		// Null gives false.
		try
		{
			DatatypeFactory factory = DatatypeFactory.newInstance();
			if (value.startsWith("P") || value.startsWith("-P"))
				factory.newDuration(value);
			else
				factory.newXMLGregorianCalendar(value);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Is the value a boolean?
	 */
	public static boolean isBoolean(String value)
	{
		// The check ignores case, so "TRUE" passes, while "1" and "0" do not. Null gives false.
		return "true".equalsIgnoreCase(value) 
				|| "false".equalsIgnoreCase(value);
	}
	
	public static boolean isNonNegativeLong(String value)
	{
		try
		{
			// "0" passes and "-1" fails. Values beyond the long range, as well as null, give
			// false.
			long atLeastZero = Long.parseLong(value);
			return atLeastZero >= 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Creates a list of XSDSchema's from a list of <code>Schema</code>'s
	 *    
	 * @param schemas the list of schemas
	 * @return the list of XSDSchema instances
	 */
	public static List<XSDSchema>  parseSchemas(final List<Schema> schemas)
	{
		List<XSDSchema> xsdSchemas = new ArrayList<XSDSchema>( );
		
		for (Schema schema : schemas)
		{
			XSDSchema xsdSchema = parseSchema(schema.getBytes());
			xsdSchemas.add(xsdSchema);			
		}
		
		return xsdSchemas;
	}
	
	/**
	 * Parse the given byte buffer into an <code>XSDSchema</code> object
	 * 
	 * @param schemaBuffer the buffer to parse
	 * @return the newly parsed <code>XSDSchema</code> instance
	 */
	public static XSDSchema parseSchema(final byte [] schemaBuffer)
	{
		XSDParser parser = new XSDParser();
		
		parser.parse(new ByteArrayInputStream(schemaBuffer));
		XSDSchema xsdSchema = parser.getSchema();
		
		if (null != xsdSchema)
		{
			// Every parsed schema gets the same fixed location URI. The result is null when the
			// parser produced no schema.
			xsdSchema.setSchemaLocation("ralreza://schema.xsd");
		}
		
		return xsdSchema;
	}
	
	/**
	 * Parse a DOM <code>Element</code> into an <code>XSDSchema</code> object
	 * 
	 * @param schemaElem the DOM <code>Element</code>
	 * @return the newly parsed <code>XSDSchema</code> instance
	 * @throws IOException if the element could not be serialized
	 */
	public static XSDSchema parseSchemaElement(final Element schemaElem) throws IOException
	{
		byte [] bytes = SchemaElementHelper.serializeElement(schemaElem);
		
		return parseSchema(bytes);
	}
	
	/**
	 * Serialize the given XSDSchema back to a byte buffer
	 * 
	 * @param schema the XSDSchema object to serialize
	 * @return the resulting byte buffer
	 * @throws IOException if the schema could not be serialized
	 */
	public static byte [] serializeSchema(final XSDSchema schema) throws IOException
	{
		Document document = schema.getDocument();

		return XmlUtils.serializeDocument(document);
	}
	
	public static List<Schema> filterByNamespace(final Collection<Schema> schemas, final String namespace)
	{
		// The set drops repeats of an equal Schema while keeping first-seen order. A null
		// namespace keeps every schema.
		Set<Schema> filtered = new LinkedHashSet<Schema>();
		
		for (Schema schema : schemas)
		{
			if (null == namespace || namespace.equals(schema.getNamespace()))
			{
				filtered.add(schema);
			}
		}
		
		return new ArrayList<Schema>(filtered);
	}
	
	/**
	 * Filters a list of XSDSchema's by matching the target namespace of each schema to the
	 * given message namespace.
	 * 
	 * @param xsdSchemas the list of XSDSchema's
	 * @param name the QName of the message
	 * 
	 * @return the set of XSDSchema's for the message's namespace
	 */
	private static Set<XSDSchema> schemasForName(final List<XSDSchema> xsdSchemas, final QName name)
	{
		Set<XSDSchema> xsds = new LinkedHashSet<XSDSchema>();
		for (XSDSchema schema : xsdSchemas)
		{
			String ns = schema.getTargetNamespace();
			// If schemas should be included, but not belong to a particular namespace
			// or if they're for the specified namespace, than add them to set.
			if (name.getNamespaceURI().equals(ns) || ns == null)
			{
				xsds.add(schema);
			}
		}			
		
		return xsds;		
	}
	
	/**
	 * Finds the <code>XSDAttributeDeclaration</code> associated with the given qualified
	 * name from a list of XSDSchema's, or null if not found.
	 */
	public static XSDAttributeDeclaration findAttributeDeclaration(final List<XSDSchema> xsdSchemas, final QName desiredName)
	{
		// find all the schemas matching the type's schema and try to find the decl there
		Set<XSDSchema> xsds = schemasForName(xsdSchemas, desiredName);
		// Schemas are searched in list order, and the first declaration whose QName matches wins.
		for (XSDSchema xsdSchema : xsds)
		{
			for (XSDAttributeDeclaration attrDecl : xsdSchema.getAttributeDeclarations())
			{
				QName attrDeclName = getQName(attrDecl);

				if (attrDeclName.equals(desiredName))
				{
					return attrDecl;
				}
			}
		}

		return null;
	}
	
	public static XSDElementDeclaration resolveElementDeclaration(XSDElementDeclaration desiredElement,List<XSDSchema> schemas) throws FSXSDException
	{
		XSDElementDeclaration element = desiredElement;
		
		// The reference is followed first so that the name and container checked below belong to
		// the target declaration rather than to the ref.
		if (element.isElementDeclarationReference())
		{
			element = element.getResolvedElementDeclaration();
		}
	    
		QName elementName = getQName(element);
		
		// The message arguments are built here because element is replaced by the lookup below,
		// and the error should report the name that was searched for.
		Object[] args = {elementName.toString()};
		
		// A null container means the declaration is not attached to any parsed schema, so it is
		// looked up again by name.
		if (element.getContainer() == null)
		{
			// Element not defined within this WSDL.  We must find it in one of the imported
			// Schemas if it can be found.  
			
			element = findElementDeclaration(schemas, elementName);
			
			if (element == null)
			{
				throw new FSXSDException(ResourceBundleWrapper.LOGGING.getString("FSXSD_ELEMENT_DECL_NOT_FOUND",args));
			}
		}	
		
		return element;
	}
	
	public static XSDAttributeDeclaration resolveAttributeDeclaration(XSDAttributeDeclaration desiredAttribute,List<XSDSchema> schemas) throws FSXSDException
	{
		XSDAttributeDeclaration element = desiredAttribute;
		
		if (element.isAttributeDeclarationReference())
		{
			element = element.getResolvedAttributeDeclaration();
		}
	    
		QName attrName = getQName(element);
		
		Object[] args = {attrName.toString()};
		
		// Same rule as for elements: follow a ref first, and re-find a detached declaration by
		// name.
		if (element.getContainer() == null)
		{
			// Attribute not defined within this WSDL.  We must find it in one of the imported
			// Schemas if it can be found.  
			
			element = findAttributeDeclaration(schemas,attrName);
			
			if (element == null)
			{
				throw new FSXSDException(ResourceBundleWrapper.LOGGING.getString("FSXSD_ATTRIBUTE_DECL_NOT_FOUND",args));
			}
		}	
		
		return element;
	}
	
	/**
	 * Finds the <code>XSDElementDeclaration</code> associated with the given qualified
	 * name from a list of XSDSchema's, or null if not found.
	 */
	public static XSDElementDeclaration findElementDeclaration(final List<XSDSchema> xsdSchemas, final QName desiredName)
	{
		// find all the schemas matching the type's schema and try to find the decl there
		Set<XSDSchema> xsds = schemasForName(xsdSchemas, desiredName);
		for (XSDSchema xsdSchema : xsds)
		{
			for (XSDElementDeclaration elemDecl : xsdSchema.getElementDeclarations())
			{
				QName elemDeclName = getQName(elemDecl);

				if (elemDeclName.equals(desiredName))
				{
					// A matching top-level reference is replaced by the declaration it points to.
					if (elemDecl.isElementDeclarationReference())
						return elemDecl.getResolvedElementDeclaration();
					return elemDecl;
				}
			}
		}

		return null;
	}
	
	/**
	 * Resolves an XSDTypeDefinition. If it is not resolved (container set to null),
	 * than it is found from the list of XSDSchemas.
	 * @return XSDTypeDefinition
	 * @throws FSXSDException if the type definition cannot be found
	 */
	public static XSDTypeDefinition resolveTypeDefinition(XSDTypeDefinition desiredTypeDef,List<XSDSchema> xsdSchemas) throws FSXSDException
	{
		XSDTypeDefinition typeDef = desiredTypeDef;
		
		// if it's a top-level element, we're done
		QName typeRefName = getQName(typeDef);
	
		Object[] args = {typeRefName.toString()};
		
		// A type that already belongs to a schema is returned as given, without any lookup.
		if (typeDef.getContainer() != null)
			return typeDef;
		
		typeDef = findTypeDefinition(xsdSchemas,typeRefName);
		
		if (typeDef != null)
			return typeDef;
	
		throw new FSXSDException(ResourceBundleWrapper.LOGGING.getString("FSXSD_TYPE_DEF_NOT_FOUND", args));
	}
	
	/**
	 * Finds a <code>XSDTypeDefinition</code> references by a name in a list of XSDSchemas,
	 * or null if not found.
	 */
	public static XSDTypeDefinition findTypeDefinition(final List<XSDSchema> xsdSchemas, final QName desiredName)
	{
		Set<XSDSchema> xsds = schemasForName(xsdSchemas, desiredName);
		
		for (XSDSchema xsdSchema : xsds)
		{
			// The first matching type in list order wins.
			for (XSDTypeDefinition typeDef : xsdSchema.getTypeDefinitions())
			{
				QName typeDefName = getQName(typeDef);

				if (typeDefName.equals(desiredName))
				{
					return typeDef;
				}
			}
		}

		return null;
	}
	
	/**
	 * Gets a properly qualified name for the given <code>XSDNamedComponent</code>
	 * 
	 * @param comp the component
	 * @return the newly constructed QName
	 */
	public static QName getQName(final XSDNamedComponent comp)
	{
		// A component with no namespace yields a QName whose namespace is "", because QName turns
		// a null namespace into the empty string. It then equals a desired name built with "" or
		// null.
		String namespace = comp.getTargetNamespace();
		String localPart = comp.getName();
		
		// Anonymous components have no name, so the alias name stands in for the local part.
		if (StringUtils.isEmpty((CharSequence) localPart))
		{
			localPart = comp.getAliasName();
		}
		
		return new QName(namespace, localPart);
	}

	public static String getFullPath(FSXSDBaseElement element)
	{
		StringBuilder buf = new StringBuilder();

		// Walks from the element up to the root, inserting in front each time, so the path reads
		// root to leaf. For example, root {urn:a}Order with child item in no namespace gives
		// "/urn:a:Order/item".
		for (FSXSDBaseElement builder = element; builder != null; builder = builder.getParent())
		{
			QName q = builder.getElementName();
			String ns = q.getNamespaceURI();
			
			// A blank namespace is treated like no namespace, so no prefix is written for it.
			if (ns != null && "".equals(ns.trim()))
			{
				ns = null;
			}
			
			String lp = q.getLocalPart();
			
			// Anonymous elements are named by the alias of their type definition.
			if (lp.length() == 0)
			{
				lp = builder.getTypeDef().getAliasName();
			}
			
			buf.insert(0, "/" + ((ns == null) ? "" : (ns + ":")) + lp);
		}
		
		return buf.toString();
	}
	
	public static String getLocalPath(FSXSDBaseElement element)
	{
		StringBuilder buf = new StringBuilder();

		// the root element's own name is left out of the path
		for (FSXSDBaseElement builder = element; builder != null; )
		{
			QName q = builder.getElementName();

			String lp = q.getLocalPart();
			
			if (lp.length() == 0)
			{
				lp = builder.getTypeDef().getAliasName();
				
			}
			// A name is added only once a parent exists, so the root's own name is left out. For
			// example, Order/item/sku gives "/item/sku", and a root alone gives "".
			builder = builder.getParent();
			if (builder != null)
				buf.insert(0, "/" + lp);
		}
		
		return buf.toString();
	}


	public static Set<String> getClosestFacets(FSXSDBaseElement builder)
	{
		QName closestBuiltinName = builder.getClosestBuiltinAncestorName();
		if (closestBuiltinName == null)
			return new HashSet<String>();
		return getApplicableFacets(closestBuiltinName);		
	}

	
	/**
	 * Collects all the duplicate schemas. The first schema in the list
	 * provided is unique; it is removed from the list and added to the
	 * uniques. Schemas with the same content are removed from the list, and
	 * those that are not identically configured are added to the set of
	 * duplicates for the corresponding unique schema.
	 * 
	 * @param schemas
	 * @param uniques
	 * @param duplicates
	 */
	public static void collectDuplicateSchemas(LinkedList<Schema> schemas, List<Schema> uniques, Map<Schema, Set<Schema>> duplicates)
	{
		// remove first Schema and add to uniques
		Schema unique = schemas.getFirst();
		byte[] uniqueData = unique.getBytes();
		uniques.add(unique);
		schemas.remove(unique);
	
		// iterate over remaining Schemas and look for duplicates
		Set<Schema> dups = new HashSet<Schema>();
		for (ListIterator<Schema> iterator = schemas.listIterator(); iterator.hasNext(); )
		{
			Schema next = iterator.next();
			
			// not unique?
			if (Arrays.equals(uniqueData, next.getBytes())) 
			{
				// are nodes identically configured too? 
				if (!DeepObjects.deepEquals(next, unique)){				   
					dups.add(next);
				}
					
				iterator.remove();
			}
		}
	
		// An entry is put for every unique schema, even when the set is empty.
		duplicates.put(unique, dups);
	}

	/**
	 * Serializes the wsdlInfo XML document. The document takes the form:
	 * 
	 * <pre>
	 * &lt;wsdlInfo&gt;
	 *     &lt;wsdl\>
	 *     &lt;schema\>
	 *     &lt;schemamod\>
	 * &lt;/wsdlInfo&gt;
	 * </pre>
	 * 
	 * The inner elements each hold a wsdl or schema as serialized XML.
	 * 
	 * @param wsdls the WSDLs to write as wsdl elements
	 * @param preAppSchemas the schemas to write as schema elements
	 * @param appSchemas the schemas to write as schemamod elements
	 * @return the byte buffer containing the XML representation
	 * @throws IOException if the WsdlInfo fails to serialize
	 */
	public static byte [] serializeWsdlInfo(final List<WsdlFile> wsdls, final List<Schema> preAppSchemas, 
		   final List<Schema> appSchemas) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		
		// Elements are written in a fixed order: wsdl, then schema, then schemamod. The result is
		// encoded as UTF-8.
		sb.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE);
		XmlUtils.appendOpenTag(sb, WSDL_INFO_TAG);
			    
		// We must write out the WSDLs
		appendWsdls(wsdls, sb);
		
		// We must write out the pre-approved schemas.
		appendSchemas(SCHEMA_TAG, preAppSchemas, sb);
	    
		// We must write out the schemas.
		appendSchemas(SCHEMA_MOD_TAG, appSchemas, sb);
		    
		XmlUtils.appendEndTag(sb, WSDL_INFO_TAG);

		return StringUtils.getUtf8Bytes(sb.toString());
	}
	
	/**
	 * Serializes a list of Schema instances to a byte stream as a series of XML elements
	 * as used by the wsdlInfo XML document.
	 * 
	 * @param elemName the name of each element representing a schema
	 * @param schemas the list of schemas to serialize
	 * @param sb the buffer to append to 
	 */
	public static void appendSchemas(final String elemName, final Collection<Schema> schemas, final StringBuilder sb)
	{
		for (Schema schema : schemas)
		{
			// Write out the schema to include in the WSDL
		    String filename = schema.getName();
			String ns = schema.getNamespace();
			String id = schema.getId();
			byte [] data = schema.getBytes();
			boolean imported = schema.isImported();
					
			XmlUtils.appendTagStart(sb, elemName, false);
			
			// Null fields are left out as attributes rather than written as empty values.
			if (filename != null)
			{
				XmlUtils.appendAttribute(sb, SCHEMA_FILENAME_ATTR, filename);
			}
			
			if (ns != null)
			{
				XmlUtils.appendAttribute(sb, SCHEMA_NAMESPACE_ATTR, ns);
			}
			
			if (id != null)
			{
				XmlUtils.appendAttribute(sb, SCHEMA_ID_ATTR, id);
			}
			
			// The imported attribute appears only when it is true; an absent attribute means
			// false.
			if (imported)
			{
				XmlUtils.appendAttribute(sb, IMPORTED_ATTR, Boolean.toString(true));
			}
			
			sb.append(">");
			
			if (data != null)
			{
				// The content is Base64Codec with lines broken every 76 characters. Null data leaves
				// the element empty.
				sb.append(Base64Codec.encodeChunked(data, 76));
			}
			
			XmlUtils.appendEndTag(sb, elemName);
		}
	}
	
	/**
	 * Serializes a list of Wsdl instances to a byte stream as a series of XML elements
	 * as used by the wsdlInfo XML document.
	 * 
	 * @param wsdls collection of wsdls to serialize
	 * @param sb the buffer to append to 
	 */
	public static void appendWsdls(final Collection<WsdlFile> wsdls, final StringBuilder sb)
	{
		for (WsdlFile wsdl : wsdls)
		{
			// Write out the WSDL
		    String name = wsdl.getFileName();
			String id = wsdl.getId();
			String ns = wsdl.getTargetNamespace();
			byte [] data = wsdl.getBytes();
	
			XmlUtils.appendTagStart(sb, WSDL_TAG, false);
			
			// Same rule as for schemas: null fields are not written.
			if (name != null)
			{
				XmlUtils.appendAttribute(sb, WSDL_FILENAME_ATTR, name);
			}
			
			if (id != null)
			{
				XmlUtils.appendAttribute(sb, WSDL_ID_ATTR, id);
			}
			
			if (ns != null)
			{
				XmlUtils.appendAttribute(sb, WSDL_NAMESPACE_ATTR, ns);
			}
			
			sb.append(">");
		
			if (data != null)
			{
				// Base64Codec with lines broken every 76 characters. Null data gives an empty element.
				sb.append(Base64Codec.encodeChunked(data, 76));
			}
			
			XmlUtils.appendEndTag(sb, WSDL_TAG);
		}
	}
	
	/**
	 * Collects all of the facets for the xsds of the given message node.
	 * 
	 * @param facets
	 * @param message
	 * @param prefix
	 */
	public static void collectFacetValues(Map<String, String> facets, FSMessageNode message, String prefix)
	{
		try
		{
			byte[] wsdlInfoBuf = NodeTypes.getPlainBuffer(message);
			// A message without its own buffer falls back to the buffer of the project that owns
			// it.
			if (wsdlInfoBuf == null)
				wsdlInfoBuf = NodeTypes.getPlainBuffer((FSWsdlProjectNode)NamespaceManager.getInstance().getProjectOf(message));
			
			WsdlInfo[] wsdlInfos = WsdlInfo.parse(wsdlInfoBuf);
			
			//Return if no overridden wsdl was imported
			if ( wsdlInfos.length == 1 && !wsdlInfos[0].isSchemaOverridden())
			{
				return;
			}
			
			// gather all the schemas together
			LinkedList<Schema> schemas = new LinkedList<Schema>();
			for (WsdlInfo wsdlInfo : wsdlInfos)
			{
				schemas.addAll(wsdlInfo.getSchemaCopies().values());
			}
			
			FSXSDBaseElement root =
					new XsdElementTreeBuilder(message.getQName(), message.getHeaders(), schemas).getRootElement();
			
			ArrayList<FSXSDBaseElement> leaves = new ArrayList<FSXSDBaseElement>();
	
			if (root != null)
			{
				// Counts leaves only, starting at 1. Interior nodes do not consume a number.
				int index = 1;
				
				// The "Facets" key is a header with an empty value and is written only when a root
				// element exists.
				facets.put("Facets", "");
				// The walk is breadth-first: children are appended to the same list being walked,
				// so only leaves get labels. For example, with prefix "Req" the first leaf yields
				// "1. Req" -> its local path and "1. Req maxLength" -> the facet value.
				leaves.add(root);
				// indexed loop, since children are appended while walking the list
				for (int i = 0; i < leaves.size(); i++)
				{
					FSXSDBaseElement element = leaves.get(i);
					if (element.hasChildren())
					{
						leaves.addAll(element.getChildren());
					}
					else
					{
						String currentLabel = (index++) + ". " + prefix;
						facets.putAll(FSXSDUtils.describeElement(element, currentLabel));
					}
				}
			}
		}
		catch (Exception e)
		{
			//Just return.  This is simply an enhancement to the property bag but
			//it is not critical if some exception happens in getting this info.  If
			//it does happen, it will probably manifest later on.
		}
		
	}
	
	/**
	 * Gets a map describing this element
	 * 
	 * @param element the element
	 * @param currentLabel the current label to use
	 * @return the map of name-value information
	 */
	public static Map<String, String> describeElement(FSXSDBaseElement element, String currentLabel)
	{
		Map<String, String> facetValues = new LinkedHashMap<String, String>();

		// The map keeps insertion order, so the path entry always comes before the facet entries
		// that use the same label.
		facetValues.put(currentLabel, getLocalPath(element));
		
		Map<String, String> builderFacets = element.getFacets();
		
		if (builderFacets != null)
		{
			for (String facetKey : builderFacets.keySet())
			{
				String facetValue = builderFacets.get(facetKey);
				
				facetValues.put(currentLabel + " " +  facetKey, facetValue);
			}
		}
		
		return facetValues;
	}
	
	private static void throwValidationError(String codeKey, String arg) throws ValidationException
	{
		// This method never returns normally; it always throws, with the offending value as the
		// message argument.
		throw new ValidationException(WebUtils.lookupMessage(codeKey, new String[]{arg}));
	}
}
