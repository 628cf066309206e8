/*
 * Builds Bouncy Castle values for common certificate extensions and turns a certificate's
 * extensions back into readable strings. The extensions covered are basic constraints, key usage,
 * extended key usage, key identifiers, general names, CRL distribution points, cert type and IA5
 * strings. To read, findExtension looks an extension up by OID and a per-type formatter renders
 * it. extensionToString picks the formatter from the OID and uses rawExtensionToString for unknown
 * OIDs or when a formatter fails. The raw path unwraps the DER OCTET STRING and shows IA5 text
 * when present, otherwise hex. The only static state is the shared JcaX509ExtensionUtils and the
 * system logger.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.crl.CrlDistributionPointsInfo;
import com.ralreza.util.StringUtils;
import com.ralreza.util.HexCodec;
import com.ralreza.util.HexUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.IPAddress;

/**
 * Static factory methods for many of the PKIX certificate extensions, especially for the network
 * identities most commonly found in SSL certificates.
 */
public final class AuthorityKeyIds {

	private AuthorityKeyIds()
	{
		// Prevent construction.
	}
	
	// basicConstraints

	public static final BasicConstraints basicConstraints(final boolean isCA)
	{
		// A CA gets path length 0, so it may sign end-entity certificates but no CA below it. A
		// non-CA gets -1, which createBasicConstraints requires and which leaves the path length
		// out.
		final int pathLenConstraint = isCA ? 0 : -1;
		return createBasicConstraints(isCA, pathLenConstraint);
	}

	/**
	 * Always marks the subject as a CA; for example 2 allows two intermediate CAs below it, while
	 * a negative value is rejected with IllegalArgumentException.
	 */
	public static final BasicConstraints basicConstraintsWithPathLen(final int pathLenConstraint)
	{
		return createBasicConstraints(true, pathLenConstraint);
	}

	private static final BasicConstraints createBasicConstraints(final boolean isCA, final int pathLenConstraint)
	{
		// The cA flag and path length must agree: a CA needs zero or more and a non-CA needs a
		// negative value, so a path length never reaches an end-entity certificate.
		if (isCA) {
			if (pathLenConstraint < 0)
				throw new IllegalArgumentException("pathLenConstraint must be >= 0 if cA is true");
		} else if (pathLenConstraint >= 0) {
			throw new IllegalArgumentException("pathLenConstraint must be < 0 if cA is false");
		}

		final BasicConstraints basicConstraints;
		if (isCA) {
			basicConstraints = new BasicConstraints(pathLenConstraint);
		} else {
			// The boolean constructor encodes cA false with no path length field.
			basicConstraints = new BasicConstraints(false);
		}
		return basicConstraints;
	}

	private static final BasicConstraints getBasicConstraints(final Extension basicConstraintsExtension)
	{
		return BasicConstraints.getInstance(basicConstraintsExtension.getParsedValue());
	}

	private static String basicConstraintsToString(final Extension basicConstraintsExtension)
	{
		final BasicConstraints basicConstraints = getBasicConstraints(basicConstraintsExtension);
		final String toString;
		// The CA message takes the flag and path length as parameters; a non-CA gets a fixed
		// message because it carries no path length.
		if (basicConstraints.isCA()) {
			final Object[] params = {basicConstraints.isCA(), basicConstraints.getPathLenConstraint()};
			toString = ResourceBundleWrapper.LOGGING.getString("X509EXTENSION_VALUE_BASIC_CONSTRAINTS_CA", params);
		} else {
			toString = ResourceBundleWrapper.LOGGING.getString("X509EXTENSION_VALUE_BASIC_CONSTRAINTS_NOT_CA");
		}
		return toString;
	}

	// keyUsage

	public static final KeyUsage keyUsage(final EnumSet<KeyUsageEnum> keyUsageSet)
	{
		// Each enum's bit mask is OR-ed in, so repeated bits merge and an empty set yields a
		// KeyUsage of 0.
		int usageCode = 0;

		for (final KeyUsageEnum keyUsage : keyUsageSet) {
			final int keyUsageMask = keyUsage.getBitMask();
			usageCode = usageCode | keyUsageMask;
		}

		return new KeyUsage(usageCode);
	}

	private static final KeyUsage getKeyUsage(final Extension keyUsageExtension)
	{
		return KeyUsage.getInstance(keyUsageExtension.getParsedValue());
	}

	private static final String keyUsageToString(final Extension keyUsageExtension)
	{
		return StringUtils.join((Object[]) KeyUsageEnum.getKeyUsageStrings(getKeyUsage(keyUsageExtension)));
	}

	// extendedKeyUsage

	public static final ExtendedKeyUsage extendedKeyUsage(final Set<KeyPurposeId> keyPurposeIdSet)
	{
		// Purposes are encoded in the set's iteration order; an empty set yields an empty array.
		final KeyPurposeId[] keyIds = keyPurposeIdSet.toArray(new KeyPurposeId[keyPurposeIdSet.size()]);
		return new ExtendedKeyUsage(keyIds);
	}

	private static final ExtendedKeyUsage getExtendedKeyUsage(final Extension extendedKeyUsageExtension)
	{
		return ExtendedKeyUsage.getInstance(extendedKeyUsageExtension.getParsedValue());
	}

	private static final String extendedKeyUsageToString(final Extension extendedKeyUsageExtension)
	{
		return StringUtils.join(getExtendedKeyUsageOids(extendedKeyUsageExtension));
	}

	private static final List<String> getExtendedKeyUsageOids(final Extension extendedKeyUsageExtension)
	{
		final ExtendedKeyUsage extendedKeyUsage = getExtendedKeyUsage(extendedKeyUsageExtension);
		final List<String> oids = new ArrayList<String>();
		// Each purpose OID is rendered with its formatted name, in the order stored in the
		// extension.
		for (final KeyPurposeId keyPurpose : extendedKeyUsage.getUsages()) {
			oids.add(Oid.getOidWithFormattedName(keyPurpose.getId()));
		}
		return oids;
	}
	
	/**
	 * Returns true only when the certificate has an extended key usage extension that lists
	 * neither the given OID nor the any-usage purpose. A certificate without the extension counts
	 * as unrestricted and yields false.
	 */
	public static final boolean isExtendedKeyUsageRestricted(final X509Certificate certificate, final Oid oid)
	        throws CertificateParsingException
	{
		final List<String> extendedKeyUsageOids = certificate.getExtendedKeyUsage();
		if (extendedKeyUsageOids != null) {
			return !extendedKeyUsageOids.contains(oid.getOidString()) && !extendedKeyUsageOids.contains(Oid.KEY_PURPOSE_ANYUSAGE.getOidString());
		} else {
			return false;
		}
	}

	// Extension utilities

	private static final JcaX509ExtensionUtils extensionUtils;

	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	static {
		// The utilities are built once when the class loads and shared by
		// createSubjectKeyIdentifier.
		JcaX509ExtensionUtils jcaX509ExtensionUtils = null;
		try {
			jcaX509ExtensionUtils = new JcaX509ExtensionUtils();
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace(); // Uh, should probably handle this better ...
		}
		extensionUtils = jcaX509ExtensionUtils;
	}

	// subjectKeyIdentifier

	public static final SubjectKeyIdentifier createSubjectKeyIdentifier(final PublicKey publicKey)
	{
		return extensionUtils.createSubjectKeyIdentifier(publicKey);
	}

	private static final SubjectKeyIdentifier getSubjectKeyIdentifier(final Extension subjectKeyIdentifierExtension)
	{
		return SubjectKeyIdentifier.getInstance(subjectKeyIdentifierExtension.getParsedValue());
	}

	public static final String getSubjectKeyIdentifierString(final X509Certificate certificate)
	{
		// Returns null when the certificate has no subject key identifier, or when findExtension
		// could not encode the certificate.
		final Extension subjectKeyIdentifierExtension = getExtension(certificate, Oid.SUBJECT_KEY_IDENTIFIER);
		if (subjectKeyIdentifierExtension == null) {
			return null;
		}
		return subjectKeyIdentifierToString(subjectKeyIdentifierExtension);
	}

	private static final String subjectKeyIdentifierToString(final Extension subjectKeyIdentifierExtension)
	{
		return HexUtils.toSpacedHex(getSubjectKeyIdentifier(subjectKeyIdentifierExtension).getKeyIdentifier());
	}

	// authorityKeyIdentifier

	public static final AuthorityKeyIdentifier createAuthorityKeyIdentifier(final X509Certificate certificate)
	        throws CertificateEncodingException, NoSuchAlgorithmException
	{
		// Builds fresh utilities on each call instead of the shared ones, so
		// NoSuchAlgorithmException and CertificateEncodingException reach the caller.
		return new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(certificate);
	}

	private static final AuthorityKeyIdentifier getAuthorityKeyIdentifier(final Extension authorityKeyIdentifierExtension)
	{
		return AuthorityKeyIdentifier.getInstance(authorityKeyIdentifierExtension.getParsedValue());
	}

	public static final String getAuthorityKeyIdentifierString(final X509Certificate certificate)
	{
		try {
			final Extension authorityKeyIdentifierExtension = getExtension(certificate, Oid.AUTHORITY_KEY_IDENTIFIER);
			if (authorityKeyIdentifierExtension == null) {
				return null;
			}
			return authorityKeyIdentifierToString(authorityKeyIdentifierExtension);
		} catch (Exception e) {
			// Any failure while parsing or formatting is logged at finer level. The raw bytes from
			// X509Certificate.getExtensionValue, a DER OCTET STRING wrapping the value, then go
			// through decodeAsn1String, so a malformed extension still yields text.
			logger.finer(e.getMessage(), e);
			final byte[] extensionBytes = certificate.getExtensionValue(Oid.AUTHORITY_KEY_IDENTIFIER.getOidString());
			if (extensionBytes == null) {
				return null;
			}
			return decodeAsn1String(extensionBytes);
		}
	}

	private static final String authorityKeyIdentifierToString(final Extension authorityKeyIdentifierExtension)
	{
		final AuthorityKeyIdentifier authorityKeyIdentifier = getAuthorityKeyIdentifier(authorityKeyIdentifierExtension);
		return authorityKeyIdentifierInfo(authorityKeyIdentifier);
	}

	private static final String authorityKeyIdentifierInfo(final AuthorityKeyIdentifier authorityKeyIdentifier)
	{
		final byte[] keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();
		// Each of the three optional parts becomes an empty string when absent, so the message
		// always receives three parameters.
		final String keyIdentifierHex = (keyIdentifier == null) ? "" : HexUtils.toSpacedHex(keyIdentifier);
		final GeneralNames authorityCertIssuer = authorityKeyIdentifier.getAuthorityCertIssuer();
		final StringBuilder sb = new StringBuilder();
		if (authorityCertIssuer != null) {
			for (final GeneralName generalName : authorityCertIssuer.getNames()) {
				sb.append(generalName.toString());
				// Names are separated by a newline plus four spaces; the trim below removes the
				// separator left after the last name.
				sb.append("\n    ");
			}
		}
		final String generalNames = sb.toString().trim();
		final BigInteger authorityCertSerialNumber = authorityKeyIdentifier.getAuthorityCertSerialNumber();
		final String serialNumber = (authorityCertSerialNumber == null) ? "" : HexUtils.toSignedHex(authorityCertSerialNumber);
		// Parameters go in the order key identifier, issuer names, serial number.
		return ResourceBundleWrapper.LOGGING.getString("PU_AKI_INFO", new String[] {keyIdentifierHex, generalNames, serialNumber});
	}

	// General names support (alternative subject names and alternative issuer names)

	public static final GeneralNames generalNames(final String ... names)
	{
		final GeneralName[] generalNames = new GeneralName[names.length];
    	// Output keeps the input order, one GeneralName per string, each typed by generalNameType;
    	// no arguments yields an empty GeneralNames.
    	for (int i=0; i<names.length; i++) {
    		final int nameType = generalNameType(names[i]);
    		generalNames[i] = new GeneralName(nameType, names[i]);
    	}
		return new GeneralNames(generalNames);
	}
	
	private static final int generalNameType(final String name)
	{
		final int generalType;
    	if (AddressValidator.isValidEmailAddress(name)) {
    		generalType = GeneralName.rfc822Name;
    	} else if (IPAddress.isValid(name)) {
    		generalType = GeneralName.iPAddress;
    	} else if (AddressValidator.isHostOrAddress(name) || AddressValidator.isWildcardHost(name)) {
    		generalType = GeneralName.dNSName;
    	} else {
    		generalType = GeneralName.otherName;
    	}
    	return generalType;
	}	

	private static final GeneralNames getGeneralNames(final Extension generalNamesExtension)
	{
		return GeneralNames.getInstance(generalNamesExtension.getParsedValue());
	}

	private static final String generalNamesToString(final Extension generalNamesExtension)
	{
		// Carriage returns are stripped so multi-line output uses only newlines.
		return getGeneralNames(generalNamesExtension).toString().replace("\r", "");
	}

	// cRLDistributionPoints - This gives us the location of our revocation information

	public static final CRLDistPoint crlDistributionPoint(final URI uri)
	{
		// Gives the same result as crlDistributionPointOf; both delegate to
		// buildCrlDistributionPoint.
		return buildCrlDistributionPoint(uri);
	}

	public static final String getCrlDistributionPointsString(final X509Certificate certificate)
	{
		try {
			final Extension cRLDistributionPointsExtension = getExtension(certificate, Oid.CRL_DISTRIBUTION_POINTS);
			if (cRLDistributionPointsExtension == null) {
				return null;
			}
			return crlDistributionPointsToString(cRLDistributionPointsExtension);
		} catch (IOException e) {
			// Only IOException triggers the raw fallback here; other exceptions propagate, unlike
			// getAuthorityKeyIdentifierString, which catches every Exception.
			logger.finer(e.getMessage(), e);
			final byte[] extensionBytes = certificate.getExtensionValue(Oid.CRL_DISTRIBUTION_POINTS.getOidString());
			if (extensionBytes == null) {
				return null;
			}
			return decodeAsn1String(extensionBytes);
		}
	}

	private static final String crlDistributionPointsToString(final Extension crlDistributionPointsExtension)
	        throws IOException
	{
		// getExtensionOctets yields the DER of the extension's OCTET STRING wrapper, the same form
		// X509Certificate.getExtensionValue returns, so the parser sees one input shape.
		return CrlDistributionPointsInfo.parse(getExtensionOctets(crlDistributionPointsExtension)).toString();
	}

	// freshestCrl - This tells us how to get a delta revocation list.

	public static final CRLDistPoint crlDistributionPointOf(final URI uri)
	{
		return buildCrlDistributionPoint(uri);
	}

	private static final String freshestCrlToString(final Extension freshestCrlExtension)
	{
		final List<String> lines = new ArrayList<String>();
		final CRLDistPoint cRLDistributionPoints = getCrlDistributionPoints(freshestCrlExtension);
		for (final DistributionPoint distributionPoint : cRLDistributionPoints.getDistributionPoints()) {
			// Each distribution point becomes one entry, with carriage returns stripped, before
			// joining.
			lines.add(distributionPoint.toString().replace("\r", ""));
		}
		return StringUtils.join(lines);
	}

	// netscapeCertType

	public static final NetscapeCertType netscapeCertType(final int usage)
	{
		// The usage bits are passed through unchanged.
		return new NetscapeCertType(usage);
	}

	private static String netscapeCertTypeToString(final Extension netscapeCertTypeExtension)
	        throws IOException
	{
		return StringUtils.join((Object[]) getNetscapeCertTypeNames(netscapeCertTypeExtension));
	}

	public static final String[] getNetscapeCertTypes(final X509Certificate certificate)
	{
		try {
			final Extension netscapeCertTypeExtension = getExtension(certificate, Oid.NETSCAPE_CERT_TYPE);
			if (netscapeCertTypeExtension == null) {
				// Returns an empty array, not null, when the extension is absent; on a parse
				// failure the result is a one-element array holding the raw decoding.
				return new String[0];
			}
			return getNetscapeCertTypeNames(netscapeCertTypeExtension);
		} catch (IOException e) {
			logger.finer(e.getMessage(), e);
			final byte[] extensionBytes = certificate.getExtensionValue(Oid.NETSCAPE_CERT_TYPE.getOidString());
			if (extensionBytes == null) {
				return new String[0];
			}
			return new String[]{decodeAsn1String(extensionBytes)};
		}
	}

	private static final String[] getNetscapeCertTypeNames(final Extension netscapeCertTypeExtension)
	        throws IOException
	{
		// This OCTET STRING encoding matches the getExtensionValue bytes that hasNetscapeCertType
		// passes, so NetscapeCertTypeInfo.parse gets the same shape from both callers.
		return NetscapeCertTypeInfo.parse(getExtensionOctets(netscapeCertTypeExtension)).getNames();
	}

	// True when the certificate has a Netscape cert type extension that lacks the given type or
	// cannot be read; false when the extension is absent.
	static final boolean hasNetscapeCertType(final X509Certificate certificate, final int usage)
	{
		final byte[] extensionBytes = certificate.getExtensionValue(Oid.NETSCAPE_CERT_TYPE.getOidString());
		if (extensionBytes == null) {
			return false;
		}
		try {
			return !NetscapeCertTypeInfo.parse(extensionBytes).includes(usage);
		} catch (IOException e) {
			logger.finer(e.getMessage(), e);
			return true;
		}
	}

	// netscapeCertComment - This one isn't a standard extension, but we handle it anyway.

	public static final DERIA5String ia5String(final String s)
	{
		// The true flag makes Bouncy Castle check the characters and reject a string outside the
		// IA5 set with IllegalArgumentException.
		return new DERIA5String(s, true);
	}

	private static String netscapeCommentToString(final Extension netscapeCommentExtension)
	{
		// When the comment is encoded as an IA5String, decodeAsn1String returns its text; any
		// other encoding comes back as hex.
		return rawExtensionToString(netscapeCommentExtension);
	}

	// The rest are private helper methods

	private static final CRLDistPoint buildCrlDistributionPoint(final URI uri)
	{
		// The URI becomes the full name of a single distribution point, with reasons and cRLIssuer
		// omitted.
		final GeneralName generalName = new GeneralName(GeneralName.uniformResourceIdentifier, uri.toString());
		final GeneralNames generalNames = new GeneralNames(generalName);
		final DistributionPointName distributionPointName = new DistributionPointName(generalNames);
		final DistributionPoint distributionPoint = new DistributionPoint(distributionPointName, null, null);
		return new CRLDistPoint(new DistributionPoint[] {distributionPoint});
	}

	private static final CRLDistPoint getCrlDistributionPoints(final Extension fresestCrlExtension)
	{
		return CRLDistPoint.getInstance(fresestCrlExtension.getParsedValue());
	}

	// Extension decoding/parsing

	static final String getExtensionValueString(final X509Certificate certificate, final String oid)
	{
		// Returns null when the extension is absent or the certificate cannot be encoded. The OID
		// format is checked only after a lookup finds an extension.
		final Extension extension = findExtension(certificate, oid);
		if (extension == null) {
			return null;
		}
		return extensionToString(oid, extension);
	}

	public static String extensionToString(final String oid, final Extension extension)
	{
		// The format check sits outside the try, so a malformed OID throws
		// IllegalArgumentException instead of falling back to raw output.
		if (!Oid.isOid(oid)) {
			throw new IllegalArgumentException("Illegal OID format: " + oid);
		}
		try {
			// Each recognized OID goes to its own formatter; subject alternative names reuse the
			// general-names formatter.
			if (DeepObjects.deepEquals(Oid.AUTHORITY_KEY_IDENTIFIER.getOidString(), oid)) {
				return authorityKeyIdentifierToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.BASIC_CONSTRAINTS.getOidString(), oid)) {
				return basicConstraintsToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.CRL_DISTRIBUTION_POINTS.getOidString(), oid)) {
				return crlDistributionPointsToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.EXTENDED_KEY_USAGE.getOidString(), oid)) {
				return extendedKeyUsageToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.FRESHEST_CRL.getOidString(), oid)) {
				return freshestCrlToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.KEY_USAGE.getOidString(), oid)) {
				return keyUsageToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.NETSCAPE_CERT_COMMENT.getOidString(), oid)) {
				return netscapeCommentToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.NETSCAPE_CERT_TYPE.getOidString(), oid)) {
				return netscapeCertTypeToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.SUBJECT_ALTERNATIVE_NAME.getOidString(), oid)) {
				return generalNamesToString(extension);
			}
			if (DeepObjects.deepEquals(Oid.SUBJECT_KEY_IDENTIFIER.getOidString(), oid)) {
				return subjectKeyIdentifierToString(extension);
			}
			// An unrecognized OID gets the raw IA5-or-hex rendering.
			return rawExtensionToString(extension);
		} catch (Exception e) {
			// Any formatter failure, such as a parse error or a value of the wrong type for the
			// OID, is logged at finer level and falls back to the raw rendering.
			logger.finer(e.getMessage(), e);
			return rawExtensionToString(extension);
		}
	}

	private static String rawExtensionToString(final Extension extension)
	{
		return decodeAsn1String(getExtensionOctets(extension));
	}
	
	private static byte[] getExtensionOctets(final Extension extension)
	{
		byte[] bytes = null;
        try {
			// Encodes the OCTET STRING itself, tag and length included, not just its contents,
			// matching what X509Certificate.getExtensionValue returns.
			bytes = extension.getExtnValue().getEncoded("DER");
		} catch (IOException e) {
			e.printStackTrace();
		}
        return bytes;
	}

	private static final String decodeAsn1String(final byte[] bytes)
	{
		// A null input throws NullPointerException at once.
		if (bytes == null) {
			throw new NullPointerException();
		}
		String asn1String = null;
		try {
			// The first object read is normally the OCTET STRING wrapper, whose contents are
			// parsed again to reach the inner value; a wrapper holding an IA5String yields that
			// string's text.
			ASN1Primitive primitive = new ASN1InputStream(new ByteArrayInputStream(bytes)).readObject();
			if (primitive instanceof ASN1OctetString) {
				primitive = new ASN1InputStream(new ByteArrayInputStream(((ASN1OctetString) primitive).getOctets())).readObject();
			}
			// Only an IA5String produces text; any other inner type, or a parse error, leaves
			// asn1String null.
			if (primitive instanceof DERIA5String) {
				asn1String = ((DERIA5String) primitive).getString();
			}
		} catch (Exception e) {
			logger.finer(e.getMessage(), e);
		}
		if (asn1String == null) {
			// The fallback hexes the full input, wrapper included, not just the inner value.
			asn1String = "ASN1 (hex): " + HexCodec.toHex(bytes);
		}
		return asn1String;
	}

	// More private helper methods

	static final Extension getExtension(final X509Certificate certificate, final Oid oid)
	{
		return findExtension(certificate, oid.getOidString());
	}

	private static final Extension findExtension(final X509Certificate certificate, final String oid)
	{
		Extension extension = null;
		try {
			// The certificate is wrapped in a new holder on each call. An encoding failure is
			// logged and returns null, the same result as an absent extension.
			final JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(certificate);
			extension = certificateHolder.getExtension(new ASN1ObjectIdentifier(oid));
		} catch (CertificateEncodingException e) {
			logger.finer(e.getMessage(), e);
		}
		return extension;
	}
}
