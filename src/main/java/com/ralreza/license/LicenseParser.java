/*
 * Reads license XML into a License object in one pass. The XML is checked against a license schema
 * and a minimal XML-signature schema, both built in code. parseLicense registers both schemas with
 * a SchemaParserConfiguration and runs a Xerces SAXParser that rejects DOCTYPE declarations. It
 * feeds events to LicenseSaxHandler, which fills the License as elements close. Any exception from
 * configuration, parsing, validation or the handler is wrapped in a LicenseException, so callers
 * deal with only that one type.
 */
package com.ralreza.license;

import com.ralreza.server.process.SchemaParserConfiguration;
import com.ralreza.server.process.task.Schema;
import com.ralreza.util.BaseXmlHandler;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DateUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.InputStream;
import java.text.ParseException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An instance of this class represents a parser for license files.
 */
public final class LicenseParser implements LicenseReader {

    /**
     * This namespace links the signature schema to the ds:Signature reference in the license
     * schema. The same string is used in the schema map key and the schema location.
     */
    private static final String DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * A minimal XML-signature schema. Signature must hold SignedInfo followed by SignatureValue.
     * SignedInfo accepts any child elements, validated laxly. SignatureValue must be base64 text.
     * The bytes come from the platform default charset, and the text is plain ASCII.
     */
    private static final byte[] DSIG_SCHEMA = new StringBuilder()
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<schema targetNamespace=\"").append(DSIG_NAMESPACE).append("\"\n")
            .append("version=\"0.1\" elementFormDefault=\"qualified\"\n")
            .append("xmlns=\"http://www.w3.org/2001/XMLSchema\"\n")
            .append("xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\n")
            .append("xmlns:ds=\"").append(DSIG_NAMESPACE).append("\">\n")

            .append("  <element name=\"Signature\" type=\"ds:SignatureType\"/>\n")
            .append("  <complexType name=\"SignatureType\">\n")
            .append("    <sequence>\n")
            .append("      <element ref=\"ds:SignedInfo\"/>\n")
            .append("      <element ref=\"ds:SignatureValue\"/>\n")
            .append("    </sequence>\n")
            .append("    <attribute name=\"Id\" type=\"ID\" use=\"optional\"/>\n")
            .append("  </complexType>\n")

            .append("  <element name=\"SignedInfo\" type=\"ds:SignedInfoType\"/>\n")
            .append("  <complexType name=\"SignedInfoType\" mixed=\"false\">\n")
            .append("    <sequence>\n")
            .append("      <any namespace=\"##any\" processContents=\"lax\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n")
            .append("    </sequence>\n")
            .append("    <attribute name=\"Id\" type=\"ID\" use=\"optional\"/>\n")
            .append("  </complexType>\n")

            .append("  <element name=\"SignatureValue\" \n")
            .append("           type=\"ds:SignatureValueType\"/>\n")
            .append("  <complexType name=\"SignatureValueType\" mixed=\"false\">\n")
            .append("    <simpleContent>\n")
            .append("      <extension base=\"base64Binary\">\n")
            .append("        <attribute name=\"Id\" type=\"ID\" use=\"optional\" />\n")
            .append("      </extension>\n")
            .append("    </simpleContent>\n")
            .append("   </complexType>\n")
            .append("</schema>").toString().getBytes();

    /**
     * The enumerations are built from IdType, LicenseType, Product and OperatingSystem. Renaming
     * one of their schema names or enum names changes which license values pass validation.
     */
    private static final byte[] LICENSE_SCHEMA = new StringBuilder()
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\n ")
            .append("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\n")
            .append("            elementFormDefault=\"qualified\">\n")
            .append("<xs:import namespace=\"http://www.w3.org/2000/09/xmldsig#\"/>\n")
            .append("  <xs:element name=\"license\">\n")
            .append("    <xs:complexType>\n")
            .append("      <xs:sequence>\n")
            .append("        <xs:element name=\"id\" type=\"xs:string\"/>\n")
            .append("        <xs:element name=\"type\">\n")
            .append("          <xs:simpleType>\n")
            .append("            <xs:restriction base=\"xs:string\">\n")
            .append("              <xs:enumeration value=\"").append(IdType.MAC.getSchemaName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(IdType.IP.getSchemaName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(IdType.UUID.getSchemaName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(IdType.HOST_NAME.getSchemaName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(IdType.HD.getSchemaName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(IdType.SERIAL_NUMBER.getSchemaName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(IdType.ANY.getSchemaName()).append("\"/>\n")
            .append("            </xs:restriction>\n")
            .append("          </xs:simpleType>\n")
            .append("        </xs:element>\n")
            .append("        <xs:element name=\"").append("license-type").append("\" type=\"xs:string\" minOccurs=\"0\">\n")
            .append("          <xs:simpleType>\n")
            .append("            <xs:restriction base=\"xs:string\">\n")
            .append("              <xs:enumeration value=\"").append(LicenseType.PRODUCTION.name().toLowerCase()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(LicenseType.DEVEL.name().toLowerCase()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(LicenseType.UAT.name().toLowerCase()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(LicenseType.DR.name().toLowerCase()).append("\"/>\n")
            .append("              <xs:enumeration value=\"\"/>\n")
            .append("            </xs:restriction>\n")
            .append("          </xs:simpleType>\n")
            .append("        </xs:element>\n")
            .append("        <xs:element name=\"").append("expiration-date").append("\" type=\"xs:date\"/>\n")
            .append("        <xs:element name=\"").append("issuer").append("\" type=\"xs:string\"/>\n")
            .append("        <xs:element name=\"").append("licensee").append("\" type=\"xs:string\"/>\n")
            .append("        <xs:element name=\"").append("version").append("\" type=\"xs:string\"/>\n")
            .append("        <xs:element name=\"").append("product").append("\">\n")
            .append("          <xs:simpleType>\n")
            .append("            <xs:restriction base=\"xs:string\">\n")
            .append("              <xs:enumeration value=\"").append(Product.XWALL.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(Product.SENTRY.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(Product.PRESIDIO.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(Product.FIA.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(Product.SENTRYSTS.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(Product.SCC.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(Product.CLOUD.getName()).append("\"/>\n")
            .append("            </xs:restriction>\n")
            .append("          </xs:simpleType>\n")
            .append("        </xs:element>\n")
            .append("        <xs:element name=\"").append("platform").append("\">\n")
            .append("          <xs:simpleType>\n")
            .append("            <xs:restriction base=\"xs:string\">\n")
            .append("              <xs:enumeration value=\"").append(OperatingSystem.WINDOWS.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(OperatingSystem.LINUX.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(OperatingSystem.AIX.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(OperatingSystem.SUN.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append(OperatingSystem.HPUX.getName()).append("\"/>\n")
            .append("              <xs:enumeration value=\"").append("appliance").append("\"/>\n")
            .append("              <xs:enumeration value=\"").append("any").append("\"/>\n")
            .append("            </xs:restriction>\n")
            .append("          </xs:simpleType>\n")
            .append("        </xs:element>\n")
            .append("        <xs:element minOccurs=\"0\" name=\"").append("cpus").append("\" type=\"xs:integer\"/>\n")
            .append("        <xs:element minOccurs=\"0\" name=\"").append("cores").append("\" type=\"xs:integer\"/>\n")
            .append("        <xs:element minOccurs=\"0\" name=\"").append("memory").append("\" type=\"xs:integer\"/>\n")
            .append("        <xs:element name=\"").append("serial-number").append("\" type=\"xs:string\"/>\n")
            .append("        <xs:element name=\"").append("features").append("\">\n")
            .append("          <xs:complexType>\n")
            .append("            <xs:sequence>\n")
            .append("              <xs:element name=\"").append("feature").append("\" maxOccurs=\"unbounded\">\n")
            .append("                <xs:complexType>\n")
            .append("                  <xs:attribute name=\"").append("name").append("\" type=\"xs:string\" use=\"required\"/>\n")
            .append("                  <xs:attribute name=\"").append("value").append("\" type=\"xs:string\" use=\"required\"/>\n")
            .append("                </xs:complexType>\n")
            .append("              </xs:element>\n")
            .append("            </xs:sequence>\n")
            .append("          </xs:complexType>\n")
            .append("        </xs:element>\n")
            .append("        <xs:element minOccurs=\"0\" ref=\"ds:Signature\"/>\n")
            .append("      </xs:sequence>\n")
            .append("      <xs:attribute name=\"").append("version").append("\" type=\"xs:decimal\" default=\"1.0\"/>\n")
            .append("  <xs:attribute name=\"Id\" type=\"xs:string\"/>\n")
            .append("    </xs:complexType>\n")
            .append("  </xs:element>\n")
            .append("</xs:schema>\n").toString().getBytes();

    /**
     * Constructs a new instance of this class
     */
    public LicenseParser() {
        // nothing to do
    }

    /**
     * Parses the specified input stream as a license.
     *
     * @param is input stream with license XML to parse
     *
     * @return a license
     *
     * @throws LicenseException If an error occurs parsing or validating the license
     */
    @Override
    public final License parseLicense(final InputStream is) throws LicenseException {
        // The result stays null only until the handler hands back its License. Every failure path
        // throws instead of returning null.
        License license = null;
        try {
            // The license schema has no target namespace. Its xs:import of the signature namespace
            // gives no schemaLocation, so the signature schema is supplied in the same map under
            // its namespace key.
            Map<String, Schema> schemaMap = new LinkedHashMap<String, Schema>(1);
            Schema licenseSchema = new Schema("", LICENSE_SCHEMA, "license", "");
            schemaMap.put("null license", licenseSchema);

            Schema dsigSchema = new Schema(DSIG_NAMESPACE, DSIG_SCHEMA, "dsig.xsd", DSIG_NAMESPACE + " null");
            schemaMap.put(DSIG_NAMESPACE + " null", dsigSchema);

            // This configuration carries both schemas and the "license" name to the SAX parser.
            // The parser therefore validates while it parses, instead of in a separate pass.
            SchemaParserConfiguration configuration = new SchemaParserConfiguration(schemaMap, false, "license", false);
            SAXParser parser = new SAXParser(configuration);
            // license files need no DTD; rejecting it blocks external entities
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            // The source has no public id, system id or base URI, and no encoding is forced. The
            // parser reads the raw stream and takes the encoding from the XML declaration or from
            // detection.
            XMLInputSource source = new XMLInputSource(null, null, null, is, null);

            // A fresh handler is made for each call, so parseLicense holds no state between calls.
            // The handler's License is complete only after parse returns.
            LicenseSaxHandler licenseSaxHandler = new LicenseSaxHandler();
            parser.setContentHandler(licenseSaxHandler);
            parser.parse(source);
            license = licenseSaxHandler.getLicense();
        } catch( Exception e) {
            // The cause is kept, so the underlying message or stack still shows which check
            // failed.
            throw new LicenseException(e.getMessage(), e);
        }
        return license;
    }

    /**
     * Collects SAX events into one License. Attributes are read when the license and feature
     * elements open. Element text is stored when each element closes. The feature map is attached
     * to the License only when the features element ends.
     */
    private static final class LicenseSaxHandler extends BaseXmlHandler {
        private final License license;
        private final EnumMap<Feature, String> features;
        /**
         * Text piles up from characters() across all events and is cleared at the end of every
         * element. The text seen when an element closes is therefore whatever followed the
         * previous closing tag.
         */
        private final StringBuilder text = new StringBuilder();
        /**
         * Allows exactly one license element per document. A second one fails even though both
         * would parse.
         */
        private boolean seenLicenseElement;

        LicenseSaxHandler() {
            license = new License();
            features = new EnumMap<>(Feature.class);
        }

        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
            if (DeepObjects.deepEquals("license", localName)) {
                if (seenLicenseElement) {
                    throw new SAXException(ResourceBundleWrapper.LOGGING.getString("LICENSE_DUPLICATE_LICENSE_ELEMENT"));
                }
                seenLicenseElement = true;
                final String versionStr = attributes.getValue("version");
                // This is a string comparison, not a numeric one. "1.0" and "0.9" pass, while
                // "1.1" and "2.0" are rejected. "10.0" is rejected too, because '.' sorts before
                // '0'.
                if ("1.0".compareTo(versionStr) < 0) {
                    throw new SAXException(ResourceBundleWrapper.LOGGING.getString("LICENSE_VERSION_NOT_SUPPORTED",
                            new String[]{versionStr, "1.0"}));
                }

                // An empty or absent Id leaves the License signature id unset. The Id must have at
                // least three characters, or substring throws and parseLicense reports a
                // LicenseException.
                final String signatureId = attributes.getValue("Id");
                if (!StringUtils.isEmpty((CharSequence) signatureId)) {
                    // the signature id follows a three-character prefix
                    license.setSignatureId(signatureId.substring(3));
                }
            } else if (DeepObjects.deepEquals("feature", localName)) {
                // Feature names that getByName does not know are skipped silently. A repeated
                // feature name keeps the value of its last occurrence.
                final Feature feature = Feature.getByName(attributes.getValue("name"));
                if (feature != null) {
                    features.put(feature, attributes.getValue("value"));
                }
            }
        }

        @Override
        public final void characters(final char[] chars, final int start, final int length) {
            // SAX may deliver one element's text in several chunks, so the text is appended rather
            // than replaced.
            text.append(chars, start, length);
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            // Trimming drops the whitespace between tags and around values. A value such as " 4 "
            // becomes "4" before it is parsed.
            final String valueStr = text.toString().trim();
            // The features element holds only child elements, so its own text is ignored. The map
            // built up in startElement is handed over instead.
            if (DeepObjects.deepEquals("features", localName)) {
                license.setFeatures(features);
            } else if (DeepObjects.deepEquals("id", localName)) {
                license.setId(valueStr);
            } else if (DeepObjects.deepEquals("type", localName)) {
                // A type the handler cannot match becomes IdType.NONE rather than failing.
                license.setIdType(findIdType(valueStr));
            } else if (DeepObjects.deepEquals("expiration-date", localName)) {
                try {
                    // If the date cannot be parsed, the expiration date stays unset and parsing
                    // continues. The schema has already required an xs:date by this point.
                    license.setExpirationDate(DateUtils.parseDate(valueStr));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (DeepObjects.deepEquals("issuer", localName)) {
                license.setIssuer(valueStr);
            } else if (DeepObjects.deepEquals("licensee", localName)) {
                license.setLicensee(valueStr);
            } else if (DeepObjects.deepEquals("version", localName)) {
                license.setVersion(valueStr);
            } else if (DeepObjects.deepEquals("product", localName)) {
                // An unknown product name passes whatever Product.getByName returns straight to
                // the License.
                final Product product = Product.getByName(valueStr);
                license.setProduct(product);
            } else if (DeepObjects.deepEquals("platform", localName)) {
                license.setPlatform(valueStr);
            } else if (DeepObjects.deepEquals("cpus", localName)) {
                // Non-numeric or empty text throws NumberFormatException. parseLicense turns that
                // into a LicenseException, and the same holds for cores and memory.
                license.setCpus(Integer.parseInt(valueStr));
            } else if (DeepObjects.deepEquals("serial-number", localName)) {
                license.setSerialNumber(valueStr);
            } else if (DeepObjects.deepEquals("cores", localName)) {
                license.setCores(Integer.parseInt(valueStr));
            } else if (DeepObjects.deepEquals("memory", localName)) {
                // The memory element holds a count of gigabytes. BinaryDataUnit.GIGABYTES.toBytes
                // converts it before it is stored as the maximum memory.
                license.setMaxMemory(BinaryDataUnit.GIGABYTES.toBytes(Integer.parseInt(valueStr)));
            } else if (DeepObjects.deepEquals("license-type", localName)) {
                try {
                    // The value is upper-cased to match the enum, so "uat" becomes UAT. An empty
                    // license-type, which the schema allows, throws IllegalArgumentException here
                    // and leaves the type unset.
                    license.setLicenseType(LicenseType.valueOf(valueStr.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    //  nothing to do
                }
            }
            // Clearing here keeps one element's text from leaking into the next element that
            // closes.
            text.delete(0, text.length());
        }

        /**
         * Returns the first IdType whose schema name equals the text exactly, matching case. With
         * no match, or with null text, it returns NONE.
         */
        public static final IdType findIdType(final String idTypeStr) {
            IdType idType = IdType.NONE;
            for (final IdType it : IdType.values()) {
                if (it.getSchemaName().equals(idTypeStr)) {
                    idType =it;
                    break;
                }
            }
            return idType;
        }

        /**
         * The same License instance is filled in place during parsing, so it is complete only
         * after the parse has finished.
         */
        public final License getLicense() {
            return license;
        }
    }
}
