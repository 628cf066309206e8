package com.ralreza.server.security.crl;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.KeyUsageEnum;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.HexCodec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRL;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;

/**
 * A <code>PKIXCertPathChecker</code> implementation for checking the revocation status of certificates.
 */
public final class CrlRevocationChecker
	extends PKIXCertPathChecker
{
	/**
	 * Logger.
	 */
	private final static TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	/**
	 * The search date (the current date if none was given).
	 */
	private final Date date;

	/**
	 * The certificate whose revocation status is being checked.
	 */
	private final X509Certificate startCertificate;

	/**
	 * The certificate authority group.
	 */
	private final CAGroup caGroup;

	/**
	 * The aliases of crl policies that have been assigned to this CA group.
	 */
	private final String[] crlPolicyAliases;

	/**
	 * The certificate used as the issuer of the next certificate to check.
	 * It starts as the start certificate and then takes each certificate that has been checked.
	 */
	private X509Certificate previousCertificate;

	/**
	 * Builds a checker for one path walked from the trust anchor side. startCertificate acts as
	 * the issuer of the first certificate passed to check. A null date means the current time. A
	 * null group is rejected, so no instance ever exists without a CA group.
	 */
	public CrlRevocationChecker(X509Certificate startCertificate, CAGroup group, Date date)
		throws CertPathValidatorException
	{
		this.startCertificate = startCertificate;
		caGroup = group;
		// Set date.
		if (date == null)
		{
			this.date = new Date();
		} else
		{
			this.date = date;
		}
		if (group == null)
		{
			throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_NO_CRLS_NO_SIGNER_GROUP"));
		}
		// Order crlpolicies
		crlPolicyAliases = orderCrlPolicies(group);
		// set up certificate
		init(false);
	}

	/**
	 * Order the crl policies of a group, such that the first crl policy of type "cdp" comes first.
	 *
	 * @param caGroup The CA group.
	 *
	 * @return The ordered list.
	 */
	private static String[] orderCrlPolicies(CAGroup caGroup)
	{
		// Moves the first alias whose policy type is "cdp" to the front and keeps the others in
		// their relative order. For example, [a, b, c, d] with c as the cdp policy becomes [c, a,
		// b, d]. Aliases with no known policy are passed over in the search but stay in the array.
		// A null or empty array, or one whose cdp policy is already first, is returned unchanged.
		CRLManager crlManager = CRLManager.getInstance();
		String[] crlPolicyAliases = caGroup.getCRLPolicyReferenceNames();
		// If there are crlpolicies specified
		if (crlPolicyAliases != null && crlPolicyAliases.length > 0)
		{
			int cdpOrdinal = 0;
			boolean policyFound = false;
			for (int i = 0; i < crlPolicyAliases.length && !policyFound; i++)
			{
				CRLPolicy crlPolicy = crlManager.findCRLPolicy(crlPolicyAliases[i]);
				if (crlPolicy != null && "cdp".equals(crlPolicy.getCRLPolicyType()))
				{
					cdpOrdinal = i;
					policyFound = true;
				}
			}
			if (policyFound && cdpOrdinal != 0)
			{
				// reorder array.
				String[] temp = new String[crlPolicyAliases.length];
				temp[0] = crlPolicyAliases[cdpOrdinal];
				// Example for the general branch: with [a, b, c, d] and cdpOrdinal 2, a and b go
				// to positions 1 and 2 and d stays at 3. With cdp last, [a, b, c] becomes [c, a,
				// b].
				if (cdpOrdinal == temp.length - 1)
				{
					// cdp was last, all other elements move one to the right
					temp[0] = crlPolicyAliases[cdpOrdinal];
					System.arraycopy(crlPolicyAliases, 0, temp, 1, temp.length - 1);
				} else
				{
					// shift the elements left of the cdp one to the right
					System.arraycopy(crlPolicyAliases, 0, temp, 1, cdpOrdinal);
					// and keep the elements right of it in place.
					System.arraycopy(crlPolicyAliases, cdpOrdinal + 1, temp, cdpOrdinal + 1,
						temp.length - 1 - cdpOrdinal);
				}
				crlPolicyAliases = temp;
			}
		}
		return crlPolicyAliases;
	}

	@Override
	public void init(boolean forward)
		throws CertPathValidatorException
	{
		// Only reverse checking is offered. Each certificate is checked with the one before it as
		// its issuer, which needs the path in anchor-to-target order.
		if (forward)
		{ // forward checking not supported.
			throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_FORWARD_CHECKING_NOT_SUPPORTED"));
		}
		// Resetting here lets one checker be reused for another validation run. The constructor
		// calls init(false) for the same reason, so check never starts without an issuer.
		previousCertificate = startCertificate;
	}

	@Override
	public boolean isForwardCheckingSupported()
	{ return false; }

	/**
	 * Returning null tells the validator that this checker resolves no critical certificate
	 * extensions.
	 */
	@Override
	public Set<String> getSupportedExtensions()
	{ return null; }

	/**
	 * Checks the revocation status of the given certificate against the CRLs of the configured crl policies,
	 * using the previously checked certificate as its issuer.
	 *
	 * @param currentCert                  The certificate being evaluated by the PathValidator
	 * @param unresolvedCriticalExtensions The unresolved critical extensions (not used).
	 * @throws java.security.cert.CertPathValidatorException If the certificate is not an X.509 certificate or
	 * fails the revocation check.
	 */
	@Override
	public void check(Certificate currentCert, Collection<String> unresolvedCriticalExtensions)
		throws CertPathValidatorException
	{
		if (currentCert instanceof X509Certificate)
		{ // current type is X509
			X509Certificate currentX509Cert = (X509Certificate)currentCert;
			// Now perform basic CRL revocation checks
			// Check current against the previous cert as its issuer
			checkRevocation(currentX509Cert, previousCertificate);
			// Updated only after a passing check. A revoked or unverifiable certificate throws, so
			// previousCertificate never advances past a failure.
			previousCertificate = currentX509Cert;
		}
		// current cert type NOT X509
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Certificate is not X.509 certificate: " + currentCert.toString());
			}
			// Any non-X.509 certificate rejects the whole path.
			throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_CERT_NOT_X509"));
		}
	}

	/**
	 * Indicates if this <code>CrlRevocationChecker</code> is configured with crl policies.
	 *
	 * @return <code>true</code> if there are crl policies, <code>false</code>
	 * otherwise.
	 */
	public boolean hasCrlPolicies()
	{
		return crlPolicyAliases != null && crlPolicyAliases.length > 0;
	}

	/**
	 * Given an X509 certificate to be checked and an issuing (CA) certificate, this retrieves available
	 * <code>CrlPolicy</code> objects and attempts to find and examine the appropriate CRL's for
	 * information about whether the X509 certificate has been revoked...
	 *
	 * @param userCert The certificate being examined
	 * @param caCert   Issuing certificate for the subject in question.
	 * @throws java.security.cert.CertPathValidatorException When there's trouble finding the CRL, connecting to the
	 * revocation store, or if the cert has been revoked...
	 */
	private void checkRevocation(X509Certificate userCert, X509Certificate caCert)
		throws CertPathValidatorException
	{
		// With no CRL policies, the certificate is accepted after a log message and revocation is
		// not checked at all.
		if (hasCrlPolicies())
		{
			String crIssuerDn = issuerName(userCert);
			if (logger.isInfoEnabled())
			{
				logger.info("CRLREV_CHECKING_CERT_WITH_SUBJECTDN", subjectName(userCert));
			}
			// make sure the caCert can sign crl's
			if (!canSignCrl(caCert))
			{
				// The issuer must carry the cRLSign key usage. For the first certificate of a run
				// this issuer is startCertificate.
				throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_CERT_CANNOT_SIGN_CRL",
					new Object[] {crIssuerDn}));
			}
			Exception except = null;
			// A LinkedHashSet drops a CRL returned by more than one policy while keeping policy
			// order, so CRLs from the cdp policy, which orderCrlPolicies puts first, are examined
			// first.
			Set<CRL> approvedCrls = new LinkedHashSet<CRL>();
			try
			{
				// The issuer's key hash and CDP URI are computed once and handed to every policy.
				String publicKeyInfoHash = HexCodec.encode(CertificateUtils.getPublicKeyInfoHash(caCert));
				String cdpUri = caGroup.getCdpUri(caCert);
				// get matching crl from each crlPolicy
				for (String crlPolicyAlias : crlPolicyAliases)
				{
					// Every policy is consulted, and CRLs from all of them are checked, not only
					// those of the first policy that returns any.
					approvedCrls.addAll(fetchCrls(crlPolicyAlias, userCert, caCert, publicKeyInfoHash, cdpUri, date));
				}
				if (logger.isFineEnabled())
				{
					logger.fine("approvedCRLs: " + approvedCrls);
				}
			} catch (com.ralreza.server.security.SecurityException e)
			{
				except = e;
			} catch (SecurityProcessingException e)
			{
				except = e;
			}
			// A store or processing failure from any policy rejects the certificate instead of
			// letting it pass as not revoked.
			if (except != null)
			{
				if (logger.isWarningEnabled())
				{
					logger.warning("CRLREV_COULD_NOT_ESTABLISH_CONNECTION_TO_CRL_STORE", except);
				}
				throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_COULD_NOT_RETRIEVE_CRL_WITH_ISSUER_DN",
					new Object[] {crIssuerDn}), except);
			}
			// Finding no usable CRL under any policy also rejects the certificate, so at least one
			// CRL must always be found.
			if (approvedCrls.isEmpty())
			{
				throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString(
					"CRLREV_COULD_NOT_FIND_VALID_CRL_WITH_ISSUER_DN", new Object[] {crIssuerDn}));
			}
			// must examine each CRL to see if this guy is there
			Iterator<CRL> crlIter = approvedCrls.iterator();
			// Entries are looked up by serial number alone. The issuer is not compared again here.
			BigInteger serialNo = userCert.getSerialNumber();
			X509CRL thisCrl; // for each CRL...
			X509CRLEntry userEntry; // Check each entry for a serial number match...
			boolean onHold = false;
			while (crlIter.hasNext())
			{
				// The cast assumes every policy returns X509CRL instances. Any other CRL type
				// fails with a ClassCastException.
				thisCrl = (X509CRL)crlIter.next();
				userEntry = thisCrl.getRevokedCertificate(serialNo);
				if (userEntry != null)
				{
					//At this point, we've found a match in this CRL, the question now is whether to allow
					//the certificate as valid or not.
					//Reason 6 (certificate hold) and reason 8 (remove from CRL) do not revoke the
					//certificate; every other reason does.
					int reason = getReasonCode(userEntry);
					// onHold is overwritten by each CRL that lists the serial, so after the loop
					// it reflects the last such CRL in iteration order. For example, a hold entry
					// followed by a remove-from-CRL entry leaves it false. An absent or unreadable
					// reason code yields 0 and revokes the certificate.
					onHold = (reason == 6);
					if (onHold || (reason == 8))
					{
						// Apart from the reason code, any critical entry extension makes a hold or
						// removal entry unusable and rejects the certificate.
						Set<String> critSet = userEntry.getCriticalExtensionOIDs();
						if (critSet != null && !critSet.isEmpty())
						{
							// the reason code extension has been handled above
							critSet.remove(Oid.REASON_CODE.getOidString());
							if (!critSet.isEmpty())
							{
								// these cannot be resolved.
								throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString(
									"CRLREV_UNRESOLVED_CRITICAL_EXTS_IN_CRL_ENTRY", new Object[] {crIssuerDn}));
							}
						}
						// Keep looking, because a later CRL may still list the serial with a
						// revoking reason.
						continue;
					}
					throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_CERT_REVOKED",
						new Object[] {CertificateUtils.getCertificateDn(userCert), getReasonString(reason)}));
				}
			}
			// if we are here, we have made it thru all the CRLs without a problem.
			if (onHold)
			{
				// certificate is on hold -- it's not a crl error. But we'll reject it until it is removed from hold or revoked.
				throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_CERT_IS_ON_HOLD",
					new Object[] {CertificateUtils.getCertificateDn(userCert)}));
			}
		} else
		{
			logger.info("CRLREV_NO_CRL_POLICIES_SPECIFIED");
		}
	}

	/**
	 * Retrieves a <code>List</code> of CRLs based on the given input parameters.
	 *
	 * @param crlPolicyReferenceId The CRL policy reference ID.
	 * @param currentCert          The certificate for which we want to check revocation status
	 * @param issuer               The certificate from the CA which issued the certificate being checked
	 * @param publicKeyInfoHash    The encoded hash of the issuer certificate's public key information
	 * @param cdpUri               The CDP URI for this CA, or <code>null</code> if none is known.
	 * @param date                 The search date.
	 * @return The list of CRLs that potentially relate to the certificate being checked for revocation
	 * @throws com.ralreza.server.security.SecurityProcessingException
	 *          Thrown if there were errors fetching the crls.
	 * @throws NullPointerException If the certificate or the public key information hash is null.
	 */
	private static List<CRL> fetchCrls(String crlPolicyReferenceId, X509Certificate currentCert,
	                                   X509Certificate issuer, String publicKeyInfoHash, String cdpUri, Date date)
		throws SecurityProcessingException
	{
		// This explicit check makes a missing certificate or key hash fail before any policy is
		// consulted.
		if (currentCert == null || publicKeyInfoHash == null)
		{
			throw new NullPointerException();
		}
		List<CRL> approvedCrls = new ArrayList<CRL>();
		CRLManager crlManager = CRLManager.getInstance();
		CRLPolicy crlPolicy = crlManager.findCRLPolicy(crlPolicyReferenceId);
		if (logger.isInfoEnabled())
		{
			logger.info("CRLREV_GET_CRLS", new Object[] {issuerName(currentCert), crlPolicyReferenceId});
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("crlPolicyAlias == " + crlPolicyReferenceId);
		}
		// An alias with no known policy contributes nothing rather than failing. The caller
		// rejects only if every policy came up empty.
		if (crlPolicy != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("crlPolicy.getCRLS...");
			}
			approvedCrls.addAll(crlPolicy.getCRLs(currentCert, issuer, publicKeyInfoHash, cdpUri, date,
				ProcessState.DEFAULT));
		}
		return approvedCrls;
	}

	/**
	 * Check whether a certificate can sign a CRL.
	 *
	 * @param certificate The certificate to check.
	 * @return <code>true</code> if the certificate can sign a CRL, <code>false</code> otherwise.
	 */
	public static boolean canSignCrl(X509Certificate certificate)
	{ return KeyUsageEnum.checkKeyUsage(certificate, KeyUsageEnum.CRL_SIGN); }

	/**
	 * Verifies that the CRL was issued and signed by the CA, that its critical extensions can be resolved
	 * and, in FIPS mode, that the CRL and its signer meet the FIPS requirements.
	 *
	 * @param theCrl    The actual CRL to be checked.
	 * @param userCert  The user certificate.
	 * @param caCert    The issuing CA's certificate.
	 * @param logStatus The log status (severity) to use to log validation failures.
	 * @return <code>true</code> if the CRL has been verified, <code>false</code> if, for any reason,
	 * the CRL fails validation tests.
	 */
	static boolean validateCrl(X509CRL theCrl, X509Certificate userCert, X509Certificate caCert, Level logStatus)
	{
		// first check to make sure the certificate passed in the correct CRL
		boolean validated = true;
		// X500Principal equality compares canonical forms, so differences in case or spacing
		// within the names do not cause a mismatch.
		if (!theCrl.getIssuerX500Principal().equals(caCert.getSubjectX500Principal()))
		{ // crl was NOT from this ca
			validated = false;
			if (logger.isLoggable(logStatus))
			{
				logger.log(logStatus, "CRL_INVALID_ISSUER", new Object[] {crlIssuerName(theCrl), issuerName(userCert)});
			}
		} else
		{ // crl issuer matches -- verify its signature with the CA's public key
			// The signature is verified only when the issuer matches. Any exception from verify,
			// including a key algorithm mismatch, marks the CRL invalid.
			try
			{
				theCrl.verify(caCert.getPublicKey());
			} catch (Exception e)
			{
				validated = false;
				if (logger.isLoggable(logStatus))
				{
					logger.log(logStatus, "CRL_INVALID_SIGNATURE", new Object[] {crlIssuerName(theCrl)}, e);
				}
			}
		}
		// Each later check runs only while validated is still true, so only the first failure is
		// logged. Failures are logged at logStatus and reported through the return value, never
		// thrown.
		if (validated)
		{
			try
			{
				checkCrlCriticalExtensions(theCrl, userCert, caCert);
			} catch (CertPathValidatorException cpve)
			{
				validated = false;
				if (logger.isLoggable(logStatus))
				{
					logger.log(logStatus, "CRL_INVALID_EXTENSION", new Object[] {crlIssuerName(theCrl)}, cpve);
				}
			} // no need to keep trying
		}
		// is FIPS turned on... if so, there are strict requirements we need to check.
		if (validated && FipsManager.getInstance().isFipsMode())
		{
			// In FIPS mode the CRL itself is checked first, then the CA certificate that signed
			// it.
			try
			{
				PKIKeyStoreUtils.validateCrl(theCrl);
			} catch (CertificateException ce)
			{
				validated = false;
				if (logger.isLoggable(logStatus))
				{
					logger.log(logStatus, "CRLREV_CRL_FIPS_REJECTED", new Object[] {crlIssuerName(theCrl)}, ce);
				}
			}
			if (validated)
			{
				try
				{
					PKIKeyStoreUtils.validateCertificate(caCert);
				} catch (CertificateException ce)
				{
					validated = false;
					if (logger.isLoggable(logStatus))
					{
						logger.log(logStatus, "CRLREV_CRL_SIGNER_FIPS_REJECTED", new Object[] {issuerName(userCert)}, ce);
					}
				}
			}
		}
		return validated;
	}

	/**
	 * Checks a crl's critical extensions for resolvability.  Throws an exception if it finds
	 * any extensions that it cannot resolve.
	 *
	 * @param theCrl   the crl to be checked.
	 * @param userCert The user certificate.
	 * @param caCert   The ca certificate.
	 * @throws java.security.cert.CertPathValidatorException If the crl has any critical extensions that cannot be
	 * processed.
	 */
	static void checkCrlCriticalExtensions(X509CRL theCrl, X509Certificate userCert, X509Certificate caCert)
		throws CertPathValidatorException
	{
		Set<String> critSet = theCrl.getCriticalExtensionOIDs();
		if (critSet != null && !critSet.isEmpty())
		{
			// Copied so that resolved OIDs can be removed without touching the set the CRL
			// returned.
			Set<String> unresolvedCritSet = new HashSet<String>(critSet);
			processCriticalExtensions(unresolvedCritSet, theCrl, userCert, caCert);
			// Whatever the handlers did not remove is either unknown or failed to resolve, and it
			// rejects the CRL.
			if (!unresolvedCritSet.isEmpty())
			{
				Object[] args = {StringUtils.join(unresolvedCritSet.toArray(new String[unresolvedCritSet.size()])),
					crlIssuerName(theCrl)};
				throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_UNRESOLVED_CRITICAL_EXTS_IN_CRL",
					args));
			}
		}
	}

	private static String subjectName(X509Certificate caCert)
	{ return CertificateUtils.principalToString(caCert.getSubjectX500Principal()); }

	private static String issuerName(X509Certificate caCert)
	{ return CertificateUtils.principalToString(caCert.getIssuerX500Principal()); }

	private static String crlIssuerName(X509CRL theCrl)
	{ return CertificateUtils.principalToString(theCrl.getIssuerX500Principal()); }

	/**
	 * For each one of the defined reason codes in the CRL, there is a string contained in the
	 * properties file associated with it so that any application can make use of the localized
	 * information.
	 *
	 * @param reasonCode The reason to find the proper string for
	 * @return A string describing the reson code
	 */
	protected static String getReasonString(int reasonCode)
	{
		// Reason code 7 is unassigned, so it maps to the unrecognized text along with any value
		// above 8.
		String result = null;
		if (reasonCode == 0)
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_UNSPECIFIED");
		} else if (reasonCode == 1)
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_KEY_COMPROMISE");
		} else if (reasonCode == 2)
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_CA_COMPROMISE");
		} else if (reasonCode == 3)
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_AFFILIATION_CHANGED");
		} else if (reasonCode == 4)
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_SUPERSEDED");
		} else if (reasonCode == 5)
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_CESSATION_OF_OPERATION");
		} else if (reasonCode == 6)
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_CERTIFICATE_HOLD");
		} else if (reasonCode == 8)
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_REMOVE_FROM_CRL");
		} else
		{
			result = ResourceBundleWrapper.LOGGING.getString("CRLREV_CRLREASON_UNRECOGNIZED");
		}
		return result;
	}

	/**
	 * Processes known critical extensions. The extensions we know how to handle are:
	 * - Authority Key Identifier<br>
	 * - Issuing Distribution Point
	 *
	 * @param unresolvedCritSet The copy of the CRL's unresolved critical extensions.  Resolved extensions are
	 *                          removed from it; any that remain cause the CRL to be rejected.
	 * @param crlToCheck        The CRL containing the extensions to process.
	 * @param userCert          The user certificate.
	 * @param caCert            The ca certificate.
	 * @throws java.security.cert.CertPathValidatorException if there are any problems.
	 */
	private static void processCriticalExtensions(Set<String> unresolvedCritSet, X509CRL crlToCheck,
	                                              X509Certificate userCert, X509Certificate caCert)
		throws CertPathValidatorException
	{
		// Only these two extensions are handled, and any other critical OID stays in the set and
		// causes rejection. Both handlers run when both extensions are present, and each removes
		// only its own OID.
		if (unresolvedCritSet.contains(Oid.AUTHORITY_KEY_IDENTIFIER.getOidString()))
		{
			checkAuthorityKeyIdentifier(unresolvedCritSet, crlToCheck, caCert);
		}
		if (unresolvedCritSet.contains(Oid.ISSUING_DISTRIBUTION_POINT.getOidString()))
		{
			checkIssuingDistributionPoint(unresolvedCritSet, crlToCheck, userCert);
		}
	}

	/**
	 * <code>IssuingDistributionPoint</code>, or IDP, defines the distribution point of a CRL and the scope of
	 * certificates the CRL applies to (users, CAs, attribute certificates, specific reason codes).<br>
	 * The CRL must apply to the kind of the user certificate, and if the IDP names a distribution point it
	 * must match one of the distribution points in the user certificate's CDP extension.
	 *
	 * @param unresolvedCritSet The unresolved critical exteseions list to be verified
	 * @param crlToCheck        The CRL being evaluated (to remove this extension from the set when resolved, thus removing
	 *                          the chance of it rejecting the CRL).
	 * @param userCert          The userCert is needed to access it's cdpUri.  That will be compared against the CRL's distribution
	 *                          point information for a match.
	 * @throws java.security.cert.CertPathValidatorException If there are any problems validating the extension...
	 */
	private static void checkIssuingDistributionPoint(Set<String> unresolvedCritSet, X509CRL crlToCheck,
	                                                  X509Certificate userCert)
		throws CertPathValidatorException
	{
		// The extension value is a DER OCTET STRING that wraps the encoded
		// IssuingDistributionPoint, hence the two nested reads.
		byte[] idpBytes = crlToCheck.getExtensionValue(Oid.ISSUING_DISTRIBUTION_POINT.getOidString());
		if (idpBytes != null)
		{ // parse it....
			ASN1Primitive idpPrimitive;
			try (ASN1InputStream extensionStream = new ASN1InputStream(Objects.requireNonNull(idpBytes)))
			{
				ASN1OctetString octs = (ASN1OctetString)extensionStream.readObject();
				try (ASN1InputStream octetString = new ASN1InputStream(octs.getOctets()))
				{
					idpPrimitive = octetString.readObject();
				}
			} catch (Exception ioe)
			{
				if (logger.isDebugEnabled())
				{
					logger.fine("CRLREV_ERROR_READING_ISSUER_DISTRIBUTION_POINT", ioe);
				}
				throw new CertPathValidatorException(
					ResourceBundleWrapper.LOGGING.getString("CRLREV_ERROR_READING_ISSUER_DISTRIBUTION_POINT"), ioe);
			}
			if (idpPrimitive != null)
			{
				IssuingDistributionPoint idp = IssuingDistributionPoint.getInstance(idpPrimitive);
				// Scope checks come first. A CRL meant for the wrong kind of certificate is
				// rejected by exception, not merely left unresolved.
				boolean isCaCert = PKIKeyStoreUtils.isCa(userCert);
				// check what types are supposed to be included...
				if (Objects.requireNonNull(idp).onlyContainsUserCerts() && isCaCert)
				{
					throwResourceError("CRLREV_CRL_FOR_USER_CERTS_ONLY");
				}
				if (idp.onlyContainsCACerts() && !isCaCert)
				{
					throwResourceError("CRLREV_CRL_FOR_CA_CERTS_ONLY");
				}
				// Attribute-only CRLs never apply here, because this checker is only given X.509
				// public-key certificates.
				if (idp.onlyContainsAttributeCerts())
				{
					throwResourceError("CRLREV_CRL_FOR_ATTRIBUTE_CERTS_ONLY");
				}
				// a CRL limited to some reasons leaves the extension unresolved
				if (idp.getOnlySomeReasons() != null)
				{
					// Returning without removing the OID leaves the extension unresolved, so a CRL
					// limited to some reasons is always rejected by checkCrlCriticalExtensions.
					return;
				}
				if (idp.getDistributionPoint() != null)
				{
					// now best to verify the distribution info against the one provided on the user cert
					byte[] cdpExts = userCert.getExtensionValue(Extension.cRLDistributionPoints.getId());
					// A user certificate without a CDP extension, or with one that cannot be
					// parsed, cannot match a named distribution point.
					ASN1Primitive cdpPrim = null;
					if (cdpExts == null)
					{
						throwResourceError("CRLREV_CRL_DISTRIBUTION_POINT_MISMATCH");
					}
					try (ASN1InputStream octetstream = new ASN1InputStream(Objects.requireNonNull(cdpExts)))
					{
						ASN1OctetString octstr = (ASN1OctetString)octetstream.readObject();
						try (ASN1InputStream octets = new ASN1InputStream(octstr.getOctets()))
						{
							cdpPrim = octets.readObject();
						}
					} catch (Exception ioe)
					{
						throwResourceError("CRLREV_CRL_DISTRIBUTION_POINT_MISMATCH");
					}
					if (cdpPrim == null)
					{
						throwResourceError("CRLREV_CRL_DISTRIBUTION_POINT_MISMATCH");
					}
					CRLDistPoint crlDistribPoint = CRLDistPoint.getInstance(cdpPrim);
					// At this point, we have the crl distribution point object, and the IDP object as well.
					DistributionPointName idpPoint = idp.getDistributionPoint();
					int nameType = idpPoint.getType();
					boolean found = false;
					DistributionPoint[] cdpPoints = crlDistribPoint == null ? null : crlDistribPoint
						.getDistributionPoints();
					if (cdpPoints != null)
					{
						// Relative names match by ASN.1 equality against CDP points of the same
						// type. Full names match when any IDP general name appears among the full
						// names of any CDP point. Points of the other type never match.
						if (nameType == DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER)
						{
							ASN1Encodable crlIssuerPoint = idpPoint.getName();
							// iterate over cdp points
							for (DistributionPoint cdpPoint : cdpPoints)
							{
								DistributionPointName cdpPointName = cdpPoint.getDistributionPoint();
								if (cdpPointName != null && cdpPointName.getType() == nameType)
								{
									if (crlIssuerPoint.equals(cdpPointName.getName()))
									{
										// found a match
										found = true;
										break;
									}
								}
							}
						} else if (nameType == DistributionPointName.FULL_NAME)
						{
							// get names
							GeneralNames gNames = GeneralNames.getInstance(idpPoint.getName());
							GeneralName[] genNames = gNames.getNames();
							for (GeneralName gName : genNames)
							{ // iterate over general names
								if (matchesDistributionPoint(gName, cdpPoints, nameType))
								{
									found = true;
									break;
								}
							}
						}
					}
					if (!found)
					{
						throwResourceError("CRLREV_CRL_DISTRIBUTION_POINT_MISMATCH");
					}
				}
				// if we get here we've either succesfully matched the dp, or there was no dp present.
				unresolvedCritSet.remove(Oid.ISSUING_DISTRIBUTION_POINT.getOidString());
			} else
			{
				// An IDP value that reads as empty is rejected.
				throwResourceError("CRLREV_ERROR_READING_ISSUER_DISTRIBUTION_POINT");
			}
		} else
		{
			// Reached only if the CRL lists the OID as critical but yields no value for it.
			throwResourceError("CRLREV_ERROR_READING_ISSUER_DISTRIBUTION_POINT");
		}
	}

	private static boolean matchesDistributionPoint(GeneralName gName, DistributionPoint[] cdpPoints,
	                                                double nameType)
	{
		for (DistributionPoint cdpPoint : cdpPoints)
		{
			DistributionPointName cdpPointName = cdpPoint.getDistributionPoint();
			if (cdpPointName != null && cdpPointName.getType() == nameType)
			{
				GeneralNames cdpGenNames = GeneralNames.getInstance(cdpPointName.getName());
				GeneralName[] cdpGeneralNames = cdpGenNames.getNames();
				if (Arrays.asList(cdpGeneralNames).contains(gName))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks up the resource text for the key and always throws. Callers rely on it never
	 * returning.
	 */
	private static void throwResourceError(String message)
		throws CertPathValidatorException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(message);
		}
		throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString(message));
	}

	/**
	 * <code>AuthorityKeyIdentifier</code>, or AKI, identifies the key, issuer names and serial number of the
	 * certificate that signed the CRL.  The issuer names and serial number, if present, must match the
	 * issuer's certificate.
	 *
	 * @param unresolvedCritSet The unresolved critical exteseions list to
	 *                          be verified
	 * @param crlToCheck        The CRL being evaluated (to remove this extension from the set
	 *                          when resolved, thus removing the chance of it rejecting the CRL).
	 * @param issuerCert        The issuer's certificate, for comparing against the authority
	 *                          key id extension for appropriate serial number and name data.
	 * @throws java.security.cert.CertPathValidatorException If there are any problems validating the extension...
	 */
	private static void checkAuthorityKeyIdentifier(Set<String> unresolvedCritSet, X509CRL crlToCheck,
	                                                X509Certificate issuerCert)
		throws CertPathValidatorException
	{
		// parseAuthorityKeyId throws when the value is missing or malformed, which rejects the
		// CRL.
		ASN1Sequence asn1InnerSeq = parseAuthorityKeyId(crlToCheck);
		// make sure there's a keyID included...
		Enumeration<?> asn1SeqEnum = asn1InnerSeq.getObjects();
		ASN1OctetString keyIdentifier = null;
		GeneralNames names = null;
		ASN1Integer serialNumber = null;
		while (asn1SeqEnum.hasMoreElements())
		{
			Object o = asn1SeqEnum.nextElement();
			if (!(o instanceof DLTaggedObject))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Authority Key ID ASN1 sequence contains non DLTaggedObject element");
				}
				continue;
			}
			DLTaggedObject taggedObject = (DLTaggedObject)o;
			// The AuthorityKeyIdentifier fields are implicitly tagged [0], [1] and [2], hence
			// getInstance with explicit set to false. Unknown tags are logged and ignored.
			switch (taggedObject.getTagNo())
			{
				case 0: // KeyIdentifier
					keyIdentifier = ASN1OctetString.getInstance(taggedObject, false);
					break;
				case 1: // Issuer Names
					names = GeneralNames.getInstance(taggedObject, false);
					break;
				case 2: // Serial Number
					serialNumber = ASN1Integer.getInstance(taggedObject, false);
					break;
				default:
					logger.debug("illegal tag");
			}
		}
		// The presence of a key identifier alone resolves the extension.
		if (keyIdentifier != null)
		{ // we have a key identifier, can resolve
			unresolvedCritSet.remove(Oid.AUTHORITY_KEY_IDENTIFIER.getOidString());
		}
		// Issuer names are checked even when the key identifier has already resolved the
		// extension. A name set that does not contain the issuer's subject rejects the CRL.
		if (names != null)
		{
			// verify with the user certificate
			DERSequence asn1Seq = (DERSequence)names.toASN1Primitive();
			// collect the issuer names as principals
			Set<X500Principal> authDNPrincipalSet = new HashSet<>();
			Enumeration<?> objects = asn1Seq.getObjects();
			while (objects.hasMoreElements())
			{
				GeneralName gn = (GeneralName)objects.nextElement();
				// Each name is rebuilt as an X500Principal through its RFC 4519 string form so it
				// can be compared with the issuer's JCA subject principal.
				X500Name issuerName = X500Name.getInstance(RFC4519Style.INSTANCE, gn.getName());
				// create corresponding JCA-style name to complete validation
				X500Principal authDNPrincipal = new X500Principal(issuerName.toString());
				if (logger.isDebugEnabled())
				{
					logger.debug("Adding X500Principal: " + CertificateUtils.principalToString(authDNPrincipal));
				}
				authDNPrincipalSet.add(authDNPrincipal);
			}
			if (!authDNPrincipalSet.contains(issuerCert.getSubjectX500Principal()))
			{
				// dn mismatch -- we will throw exception
				Object[] args = {subjectName(issuerCert), authDNPrincipalSet};
				throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_DN_MISMATCH", args));
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("Certificate's X500Principal (" + subjectName(issuerCert) +
					") matched one of the Authority Key Identifier's principals (" + authDNPrincipalSet + ")");
			}
			// Without a key identifier, names alone do not resolve the extension. The issuer
			// serial number must also be present and equal.
			if (serialNumber != null)
			{
				// we have to verify issuer serial number with the certificate too
				BigInteger aki_serialNumber = serialNumber.getValue();
				BigInteger issuerSerialNumber = issuerCert.getSerialNumber();
				if (!issuerSerialNumber.equals(aki_serialNumber))
				{
					// doesn't match the one from our certificate
					Object[] args = {aki_serialNumber, issuerSerialNumber};
					throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_SERIAL_NUMBER_MISMATCH", args));
				}
				// everything checks out
				logger.debug("Serial number for issuer from CRL matched serial number from cert (" +
					aki_serialNumber + ")");
				unresolvedCritSet.remove(Oid.AUTHORITY_KEY_IDENTIFIER.getOidString());
			}
		}// end if... issuer names specified
	}

	/**
	 * Retrieve the information contained in the <code>AuthorityKeyIdentifier</code> from a crl.
	 *
	 * @param crlToCheck The crl to check.
	 * @return The <code>ASN1Sequence</code> containing the authority key information.
	 * @throws java.security.cert.CertPathValidatorException Thrown if there are any problems parsing the
	 * <code>AuthorityKeyIdentifier</code>.
	 */
	private static ASN1Sequence parseAuthorityKeyId(X509CRL crlToCheck)
		throws CertPathValidatorException
	{
		ASN1Primitive asn1Object;
		ASN1Sequence asn1InnerSeq;
		// extract the extension values
		byte[] authKeyExtension = crlToCheck.getExtensionValue(Oid.AUTHORITY_KEY_IDENTIFIER.getOidString());
		// The value is an OCTET STRING wrapping the AKI SEQUENCE. Every failure, whether the value
		// is missing, unreadable or of the wrong type, gives the same message.
		if (authKeyExtension == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Authority Key ID extension value is null");
			}
			throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_COULD_NOT_RETRIEVE_AUTH_KEY_ID_INFO"));
		}
		// Wrap them in octet streams...
		try (ByteArrayInputStream bais = new ByteArrayInputStream(authKeyExtension); ASN1InputStream asn1Stream = new ASN1InputStream(
			bais))
		{
			asn1Object = asn1Stream.readObject();
		} catch (IOException ioe)
		{
			// We cannot read this and will throw an exception.
			if (logger.isDebugEnabled())
			{
				logger.fine("Error while reading Authority Key ID extension", ioe);
			}
			throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_COULD_NOT_RETRIEVE_AUTH_KEY_ID_INFO"));
		}
		// make sure it has the correct type
		if (!(asn1Object instanceof ASN1OctetString))
		{
			logger.debug("Authority Key ID value object not ASN1OctetString");
			throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_COULD_NOT_RETRIEVE_AUTH_KEY_ID_INFO"));
		}
		// switch it over and continue reading...
		byte[] oct_bytes = ((ASN1OctetString)asn1Object).getOctets();
		try (ByteArrayInputStream seqStream = new ByteArrayInputStream(oct_bytes); ASN1InputStream aki_asn1Stream = new ASN1InputStream(
			seqStream))
		{
			asn1Object = aki_asn1Stream.readObject();
		} catch (IOException ex)
		{
			if (logger.isDebugEnabled())
			{
				logger.fine("Error while attempting to read Authority Key ID extension value", ex);
			}
			throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_COULD_NOT_RETRIEVE_AUTH_KEY_ID_INFO"));
		}
		if (!(asn1Object instanceof ASN1Sequence))
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Authority Key ID octet string value object not ASN1Sequence");
			}
			throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("CRLREV_COULD_NOT_RETRIEVE_AUTH_KEY_ID_INFO"));
		}
		asn1InnerSeq = (ASN1Sequence)asn1Object;
		return asn1InnerSeq;
	}

	/**
	 * Returns 0 (unspecified) when the reason code extension is absent or cannot be read as an
	 * OCTET STRING wrapping an ENUMERATED. Such entries therefore revoke the certificate.
	 */
	private static int getReasonCode(X509CRLEntry userEntry)
	{
		ASN1Encodable asn1Object = null;
		byte[] extensionValue = userEntry.getExtensionValue(Oid.REASON_CODE.getOidString());
		boolean success = true;
		if (extensionValue == null)
		{
			success = false;
			if (logger.isDebugEnabled())
			{
				logger.debug("CRL entry does not contain extension " + Oid.REASON_CODE.getOidWithShortName());
			}
		} else
		{
			try (ByteArrayInputStream bais = new ByteArrayInputStream(extensionValue); ASN1InputStream ais = new ASN1InputStream(
				bais))
			{
				asn1Object = ais.readObject();
			} catch (IOException ex)
			{
				success = false;
				if (logger.isDebugEnabled())
				{
					logger.fine("Error while reading reason code extension", ex);
				}
			}
		}
		if (success)
		{
			if (!(asn1Object instanceof ASN1OctetString))
			{
				success = false;
				if (logger.isDebugEnabled())
				{
					logger.debug("Reason code value object not ASN1OctetString");
				}
			} else
			{
				ASN1OctetString octs = (ASN1OctetString)asn1Object;
				byte[] octStr = octs.getOctets();
				try (ByteArrayInputStream bais = new ByteArrayInputStream(octStr); ASN1InputStream aki_asn1Stream = new ASN1InputStream(
					bais))
				{
					asn1Object = aki_asn1Stream.readObject();
				} catch (IOException ex)
				{
					success = false;
					if (logger.isDebugEnabled())
					{
						logger.debug("Error while attempting to read reason code extension value");
					}
				}
			}
		}
		if (success)
		{
			if (!(asn1Object instanceof ASN1Enumerated))
			{
				success = false;
				if (logger.isDebugEnabled())
				{
					logger.debug("Reason code octet string value object not ASN1Enumerated");
				}
			}
		}
		int code = 0;
		if (success)
		{
			ASN1Enumerated reason = (ASN1Enumerated)asn1Object;
			code = reason.getValue().intValue();
		}
		return code;
	}
}
