/*
 * Serves the web admin's certificate-signing-request pages as a Struts action, where the mapping
 * parameter chooses one of three flows: load a CSR into the form, send the form's CSR PEM as a
 * download, or turn the form into a new CSR or a stored certificate. The subject DN and public key
 * come either from a parsed CSR or from the form's DN fields plus the key pair named in the form.
 * An X.509 extension set is then built from the usage checkboxes and SANs. A certificate is either
 * issued by a chosen CA key pair or self-signed, stored through PKIManager, and written into the
 * subject key pair's chain. Every step reports into one shared ActionErrors collection and checks
 * it before going on.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.pki.AuthorityKeyIds;
import com.ralreza.server.security.pki.CertificateGenerator;
import com.ralreza.server.security.pki.CertificateImporter;
import com.ralreza.server.security.pki.CsrGenerator;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.KeyUsageEnum;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.Filter;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Tuple;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.CsrForm;
import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Holds no instance fields, so each request's state travels only through the CsrForm, the
 * ActionErrors and the PKIManager singleton.
 */
public class CsrAction extends Action {
	/**
	 * Returns the forward chosen from the flow's result string and the collected errors;
	 * "saveToFile" leaves result null because the response body has already been written.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Useful get "errors" collection variable to add/remove errors directly
		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		CsrForm csrForm = (CsrForm) form;
		// The mapping parameter selects the flow: "load", "saveToFile", or anything else for
		// generation.
		String methodAction = mapping.getParameter();
		// The form name is the name of an existing key pair; when it is blank there is no key pair
		// yet, which the forward rewrite below depends on.
		String name = csrForm.getName();
		String result = null;
		if ("load".equals(methodAction)) {
			result = importCsr(errors, csrForm);
		} else if ("saveToFile".equals(methodAction)) {
			saveToFile(csrForm, response, errors);
		} else {
			result = generateCertificate(errors, csrForm, name);
		}

		// Dropdowns are rebuilt only on failure so the redisplayed form still has its lists; a
		// successful "load" has already filled them in populateForm.
		if (!errors.isEmpty()) {
			populateDropdowns(csrForm);
		}

		ActionForward forward = WebUtils.findForward(request, mapping, result, errors);

		//we just finished creating this key pair, so we forward to the .do
		//page with the new certificate name as parameter. this doesn't redirect,
		//it just forwards, but sets the URI to include the name.
		if (StringUtils.isBlank(name) && !StringUtils.isBlank(csrForm.getCertificateName()) && forward.getPath().equals("/showKey.do")) {
			// Copies the forward instead of calling setPath on it, because forwards found through
			// the mapping are shared configuration objects that Struts freezes.
			ActionForward newforward = new ActionForward(forward);
			// Example: certificate name "web_cert" gives the path /showKey.do?name=web_cert.
			newforward.setPath("/showKey.do?name=" + csrForm.getCertificateName());
			forward = newforward;
		}

		return forward;
	}

	/**
	 * Takes the subject and key from a pasted or uploaded CSR when the form has one, otherwise
	 * from the DN fields and the named key pair. It then builds the extensions and branches on the
	 * enrollment method: "generate-csr" fills a PEM and returns "enroll", "generate-cert" issues a
	 * certificate and returns "enrollLocal", and any other value adds an error and returns null.
	 */
	public String generateCertificate(
			ActionErrors errors,
			CsrForm csrForm,
			String name) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			                    OperatorCreationException, CertificateException, NoSuchProviderException,
			                    MultiFieldValidationException, ManagerException {
		//try to create a csr object if the textarea/file isn't blank.
		JcaPKCS10CertificationRequest csr = getCertificationRequest(errors, csrForm);

		PublicKey subjectPublicKey = null;
		X500Principal subject = null;
		PKIManager pkim = PKIManager.getInstance();
		// Null when no key pair has this name; on the form path that leaves the public key null.
		FSTrustedKeyPair fSTrustedKeyPair = pkim.getFSTrustedKeyPair(name);

		if (csr == null) {
			subject = getSubject(errors, csrForm);
			if (fSTrustedKeyPair != null) {
				subjectPublicKey = fSTrustedKeyPair.getPublicKey();
			}
		} else {
			// Re-encodes the Bouncy Castle name through its DER bytes to get a JDK principal with
			// the same content.
			subject = new X500Principal(csr.getSubject().getEncoded());
			subjectPublicKey = csr.getPublicKey();
		}

		logger.finer("Found key pair for CSR: " + fSTrustedKeyPair);

		// getSubject has already recorded the specific cause; this adds the general "no subject"
		// message as well.
		if (subject == null) {
			WebUtils.addError(errors, new Exception(ResourceBundleWrapper.WEBADMIN.getString("csr.error.noSubjectDN")));
		}

		String result;
		// Stops before any extensions are built when the CSR import or the DN parsing failed.
		if (!errors.isEmpty()) {
			result = null;
		} else {
			// Stays null when there is no public key, so the generators below receive no requested
			// extensions.
			Extensions userSelectedX509Extensions = null;
			if (subjectPublicKey != null) {
				userSelectedX509Extensions = createUserSelectedX509Extensions(csrForm, subjectPublicKey, errors);
			}

			if ("generate-csr".equals(csrForm.getEnrollmentMethod())) {
				//go to the enroll page
				result = "enroll";
				String signatureHashAlgorithm = csrForm.getSignatureHashAlgorithm();
				String pem = pkim.getCertificateVerifier().generatePem(
						fSTrustedKeyPair,
						subject,
						signatureHashAlgorithm,
						userSelectedX509Extensions);
				logger.finer("generated CSR " + pem);
				// Stored in the form so the enroll page can show the new PEM.
				csrForm.setCsr(pem);
			} else if ("generate-cert".equals(csrForm.getEnrollmentMethod())) {
				result = "enrollLocal";
				validateFormForCertGeneration(errors, csrForm);
				// This check also sees errors added while building the extensions, because they
				// land in the same collection, so a bad SAN or key usage blocks issuing.
				if(errors.isEmpty()) {
					generateCertificate(
							errors, csrForm, subject, subjectPublicKey,
							fSTrustedKeyPair, userSelectedX509Extensions);
				}
			} else {
				result = null;
				errors.add("enrollmentType", new ActionMessage("csr.enrollmentType.invalid", csrForm.getEnrollmentMethod()));
			}
		}

		return result;
	}

	/**
	 * Returns null when the form says it holds no CSR; a parse failure also returns null and
	 * leaves its error in the collection.
	 */
	public JcaPKCS10CertificationRequest getCertificationRequest(ActionErrors errors, CsrForm csrForm) {
		JcaPKCS10CertificationRequest csr = null;
		if (csrForm.isContainsCsr()) {
			csr = importCsr(csrForm, errors);
		}
		return csr;
	}

	/**
	 * The "load" flow: an empty upload type means no CSR was supplied, and the form is then filled
	 * only from the named key pair. Returns "success" when there were no errors, otherwise null.
	 */
	public String importCsr(ActionErrors errors, CsrForm csrForm) throws IOException,
	                                                                     InvalidKeyException,
	                                                                     NoSuchAlgorithmException {
			JcaPKCS10CertificationRequest csr = null;

		if (!StringUtils.isEmpty(csrForm.getUploadType())) {
			csr = importCsr(csrForm, errors);
		}

		String result = null;
		if (errors.isEmpty()) {
			// Labels are reset so a freshly loaded form starts without labels.
			csrForm.setLabels("");
			populateForm(csrForm, csr);
			result = "success";
		}

		return result;
	}

	/**
	 * Any failure, including the DN check's own exception, is turned into an error, and null is
	 * returned; callers treat null as "no subject".
	 */
	public X500Principal getSubject(ActionErrors errors, CsrForm csrform) {
		X500Principal subject = null;
		try {
			String subjectDn = getSubjectDnString(csrform);

			// The check records a field-level error first, and the thrown message then adds a
			// general one.
			if (!checkIsValidDN(subjectDn, errors)) {
				throw new IllegalArgumentException(ResourceBundleWrapper.WEBADMIN.getString("csr.error.invalidSubjectDN"));
			}

			subject = new X500Principal(subjectDn);
		} catch (Exception e) {
			WebUtils.addError(errors, e);
		}
		return subject;
	}

	/**
	 * Runs the display-name and label validation of FSTrustedX509Certificate on a throwaway
	 * instance; the object is not stored, and each failure is recorded against its own form field.
	 */
	public void validateFormForCertGeneration(ActionErrors errors, CsrForm csrForm) {
		String certificateName = csrForm.getCertificateName();

		FSTrustedX509Certificate certificate = new FSTrustedX509Certificate();
		try {
			certificate.setDisplayName(certificateName);
		} catch(ValidationException e) {
			errors.add("certificateName", new ActionMessage("common.msg", e.getMessage()));
		}

		try {
			certificate.setLabels(WebUtils.getLabelList(csrForm.getLabels()));
		} catch (ValidationException e) {
			WebUtils.addError(errors, "labels", e);
		}
	}

	/**
	 * Validity starts at the current time and ends the form's number of days later. A non-numeric
	 * day count records an error and returns before anything is issued. The generation method then
	 * selects CA signing or self-signing; any other value records an error.
	 */
	public void generateCertificate(
			ActionErrors errors,
			CsrForm csrForm,
			X500Principal subject,
			PublicKey subjectPublicKey,
			FSTrustedKeyPair fSTrustedKeyPair,
			Extensions userSelectedX509Extensions) throws
			NoSuchAlgorithmException, OperatorCreationException, CertificateException,
			NoSuchProviderException, IOException, InvalidKeyException, MultiFieldValidationException, ManagerException {

		String generationMethod = csrForm.getCertificateGenerationMethod();
		Date start = new Date();
		Date end;
		try {
			end = getEndDate(csrForm, start);
		} catch (NumberFormatException nfe) {
			errors.add("selfSignedCertLifespan", new ActionMessage("common.error.positiveInt"));
			return;
		}
		String certificateName = csrForm.getCertificateName();
		// Labels are parsed again here; validateFormForCertGeneration has already rejected values
		// the certificate would not accept.
		List<String> certificateLabels = WebUtils.getLabelList(csrForm.getLabels());
		String signatureHashAlgorithm = csrForm.getSignatureHashAlgorithm();

		if ("ca-sign".equals(generationMethod)) {
			generateCASignedCertificate(
					errors, csrForm, certificateLabels, subject,
					subjectPublicKey, fSTrustedKeyPair, userSelectedX509Extensions,
					signatureHashAlgorithm, certificateName, start, end);
		} else if ("self-sign".equals(generationMethod)) {
			generateSelfSignedCertificate(
					errors, certificateLabels, subject, fSTrustedKeyPair,
					userSelectedX509Extensions,
					signatureHashAlgorithm, certificateName, start, end);
		} else {
			errors.add("enrollmentType", new ActionMessage("csr.enrollmentType.invalid", generationMethod));
		}
	}

	/**
	 * Uses the active CA key pair chosen in the form as issuer. With no local subject key pair
	 * (the CSR path) the certificate is built for the CSR's public key. Otherwise it is issued for
	 * the local key pair. The result is stored, and, when a local pair exists, the pair's chain is
	 * updated.
	 */
	public void generateCASignedCertificate(
			ActionErrors errors,
			CsrForm csrForm,
			List<String> certificateLabels,
			X500Principal subject,
			PublicKey subjectPublicKey,
			FSTrustedKeyPair fSTrustedKeyPair,
			Extensions userSelectedX509Extensions,
			String signatureHashAlgorithm,
			String certificateName,
			Date start,
			Date end) throws NoSuchAlgorithmException, OperatorCreationException,
			                 CertificateException, NoSuchProviderException,
			                 IOException, InvalidKeyException, MultiFieldValidationException, ManagerException {
		try {
				String  caKeyPairName = csrForm.getCaKeyPair();
			PKIManager pkim = PKIManager.getInstance();
				// Null when the chosen name matches no active key pair, which makes the chain
				// below null too.
				FSTrustedKeyPair caFSTrustedKeyPair = pkim.getActiveFSTrustedKeyPair(caKeyPairName);
				FSTrustedX509Certificate certificate = null;
				// Element 0 of the chain is the CA's own certificate; the rest lead to the root.
				Certificate[] certificateChain = getCertificateChain(caFSTrustedKeyPair);
				if(fSTrustedKeyPair == null) {
					// Without a CA chain no certificate is built, so nothing is stored and no
					// error is added here.
					if (certificateChain != null) {
						// The issuer name is taken from the subject of the CA's own certificate,
						// so it matches that certificate exactly.
						certificate = CertificateGenerator.buildSignedCertificate(
								certificateName,
								caFSTrustedKeyPair,
								signatureHashAlgorithm,
								((X509Certificate) certificateChain[0]).getSubjectX500Principal(),
								subjectPublicKey,
								subject,
								start,
								end,
								userSelectedX509Extensions);
					}
				} else {
					// With a local key pair, issueCertificate receives the pair itself rather than
					// a bare public key.
					certificate = CertificateGenerator.issueCertificate(
							certificateName,
							caFSTrustedKeyPair,
							signatureHashAlgorithm,
							fSTrustedKeyPair,
							subject,
							start,
							end,
							userSelectedX509Extensions);
				}

				if (logger.isFinerEnabled() && certificate != null) {
					logger.finer("generated self-signed cert " + certificate.getX509Certificate());
				}

				if (certificate != null) {
					// Kept for the chain update below, because the stored object is modified by
					// setLabels and addFSTrusted.
					Certificate x509Certificate = certificate.getCertificate();
					try {
						certificate.setLabels(certificateLabels);
						pkim.addFSTrusted(certificate);
					} catch (ManagerException e) {
						WebUtils.addError(errors, "certificateName", e);
					} catch (ValidationException e) {
						WebUtils.addError(errors, "labels", e);
					}

					// Only a local key pair gets a chain; a certificate issued for an uploaded CSR
					// is stored on its own. Example: CA chain [ca, root] gives the new chain [new,
					// ca, root].
					if (errors.isEmpty() && fSTrustedKeyPair != null) {
						Certificate[] ary = { x509Certificate };
						Certificate[] newChain = ArrayUtils.concat(ary, certificateChain);
						fSTrustedKeyPair.setCertificateChain(newChain);
						// The status is set to 0 and saved together with the new chain.
						fSTrustedKeyPair.setStatus(0);
						pkim.modifyFSTrusted(fSTrustedKeyPair);
					}
				}

			} catch (NumberFormatException nfe) {
				errors.add("selfSignedCertLifespan", new ActionMessage("common.error.positiveInt"));
			}
	}

	/**
	 * Null-safe accessor: returns null when there is no key pair, otherwise the pair's current
	 * chain.
	 */
	public Certificate[] getCertificateChain(FSTrustedKeyPair fSTrustedKeyPair) {
		Certificate[] certificateChain;
		if (fSTrustedKeyPair == null) {
			certificateChain = null;
		} else {
			certificateChain = fSTrustedKeyPair.getCertificateChain();
		}
		return certificateChain;
	}

	/**
	 * The subject key pair is passed as both issuer and subject, so the certificate is signed by
	 * its own private key.
	 */
	public void generateSelfSignedCertificate(
			ActionErrors errors,
			List<String> certificateLabels,
			X500Principal subject,
			FSTrustedKeyPair fSTrustedKeyPair,
			Extensions userSelectedX509Extensions,
			String signatureHashAlgorithm,
			String certificateName,
			Date start,
			Date end) throws MultiFieldValidationException, ManagerException {
		try {
			FSTrustedX509Certificate certificate =
					CertificateGenerator.issueCertificate(
							certificateName,
							fSTrustedKeyPair,
							signatureHashAlgorithm,
							fSTrustedKeyPair,
							subject,
							start,
							end,
							userSelectedX509Extensions);

			// A label error is recorded, but the certificate is still handed to addFSTrusted; the
			// collected errors only stop the chain update at the end.
			try {
				certificate.setLabels(certificateLabels);
			} catch( ValidationException ve ) {
				WebUtils.addError(errors, "labels", ve);
			}

			if (logger.isFinerEnabled()) {
				logger.finer("generated self-signed cert " + certificate.getX509Certificate());
			}
			PKIManager pkim = PKIManager.getInstance();
			try {
				pkim.addFSTrusted(certificate);
			} catch (ManagerException e) {
				WebUtils.addError(errors, "certificateName", e);
			}

			// The pair's previous chain is discarded and replaced by a single-element chain
			// holding only the new self-signed certificate.
			if (errors.isEmpty() && fSTrustedKeyPair != null) {
				Certificate[] newChain = { certificate.getCertificate() };
				fSTrustedKeyPair.setCertificateChain(newChain);
				fSTrustedKeyPair.setStatus(0);
				pkim.modifyFSTrusted(fSTrustedKeyPair);
			}
		} catch (NumberFormatException nfe) {
			errors.add("selfSignedCertLifespan", new ActionMessage("common.error.positiveInt"));
		}
	}

	/**
	 * Adds whole calendar days in the default time zone, keeping the time of day; for example, 30
	 * days lands exactly 30 dates later at the same clock time. A null or non-numeric value throws
	 * NumberFormatException for the caller to handle, and zero or negative counts are not rejected
	 * here.
	 */
	public Date getEndDate(CsrForm csrForm, Date start) {
		int numberOfCertificateValidityDays = Integer.parseInt(csrForm.getCertificateValidityDays());
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.add(Calendar.DATE, numberOfCertificateValidityDays);
		return cal.getTime();
	}

	private String getSubjectDnString(CsrForm csrform) throws InvalidNameException {
		// A non-empty free-text DN overrides all the separate DN fields.
		if (StringUtils.isEmpty(csrform.getSubjectDn())) {

			String cn = StringUtils.trimToNull(csrform.getSubjectDnCommonName());
			String email = StringUtils.trimToNull(csrform.getEmailAddress());
			// Organizations and units are comma-separated lists that use a backslash as the escape
			// character, so each entry becomes its own O or OU RDN.
			String[] orgs = StringUtils.splitWithEscape(csrform.getSubjectDnOrganizations(), ",", false, '\\',
			                                            null, true, true, true);
			String[] orgUnits = StringUtils.splitWithEscape(csrform.getSubjectDnOrganizationalUnits(), ",", false, '\\',
			                                                null, true, true, true);
			String locality = StringUtils.trimToNull(csrform.getSubjectDnLocality());
			String province = StringUtils.trimToNull(csrform.getSubjectDnStateOrProvince());
			String country = StringUtils.trimToNull(csrform.getSubjectDnCountry());

			List<Tuple.Tuple2<String, String>> rdnKeyValuePairs = new ArrayList<>();

			rdnKeyValuePairs.add(Tuple.of("CN", cn));
			// The email RDN is added only when its checkbox is set and the address passes
			// validation; an invalid address is silently left out of the DN.
			if (csrform.isSubjectDnIncludeEmailAddress() && AddressValidator.isValidEmailAddress(email)) {
				rdnKeyValuePairs.add(Tuple.of("EMAILADDRESS", email));
			}
			for (String org : orgs) {
				rdnKeyValuePairs.add(Tuple.of("O", org));
			}
			for (String orgUnit : orgUnits) {
				rdnKeyValuePairs.add(Tuple.of("OU", orgUnit));
			}
			rdnKeyValuePairs.add(Tuple.of("L", locality));
			rdnKeyValuePairs.add(Tuple.of("ST", province));
			rdnKeyValuePairs.add(Tuple.of("C", country));

			List<Rdn> rdns = new ArrayList<>();
			for (Tuple.Tuple2<String, String> tuple: rdnKeyValuePairs) {
				String type = tuple.getFirst();
				String value = tuple.getSecond();
				// Blank values, including nulls from trimToNull, produce no RDN, so only CN must
				// be present for the DN check to pass.
				if (!StringUtils.isBlank(value)) {
					// Rdn escapes special characters in the value, so a comma inside a CN stays
					// part of the value.
					Rdn rdn = new Rdn(type, value);
					rdns.add(rdn);
				}
			}

			// LdapName treats list index 0 as the rightmost RDN, so the string comes out in
			// reverse: CN "web", O "Example" and C "US" give "C=US,O=Example,CN=web".
			return new LdapName(rdns).toString();
		} else {
			return csrform.getSubjectDn();
		}
	}

	/**
	 * Returns false after recording exactly one error on the subjectDN field, either for a blank
	 * DN or for a DN that X500Principal cannot parse.
	 */
	private boolean checkIsValidDN(String dnString, ActionErrors errors) {
		if (StringUtils.isBlank(dnString)) {
			errors.add("subjectDN", new ActionMessage("csr.subjectDn.blank", dnString));
			return false;
		}

		try {
			// Built only to test parsing; the parsing exception's message goes into the error
			// shown to the user.
			new X500Principal(dnString);
		} catch (Exception e) {
			logger.severe("caught exception while validation subject DN (" + dnString + ")", e);
			errors.add("subjectDN",
			           new ActionMessage("csr.subjectDn.invalid", dnString,
			                             e.getMessage()));
			return false;
		}

		return true;
	}

	/**
	 * Sets defaults for the load page. Checkboxes start checked and are then overridden from the
	 * named pair's certificate. The subject DN, certificate name and PEM come from the CSR when
	 * one was loaded, otherwise the name comes from the key pair. Finally the CA and hash
	 * dropdowns get default selections.
	 */
	private void populateForm(
			CsrForm csrForm,
			JcaPKCS10CertificationRequest csr)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException {

		// "checked" by default
		csrForm.setKeyUsageClientAuth(true);
		csrForm.setKeyUsageServerAuth(true);
		csrForm.setKeyUsageDataEncryption(true);
		csrForm.setKeyUsageDataSigning(true);

		PKIManager manager = PKIManager.getInstance();

		String name = csrForm.getName();
		if (!StringUtils.isEmpty(name)) {
			// Only an active pair is used for these defaults; the name lookup further down uses
			// getFSTrustedKeyPair instead.
			FSTrustedKeyPair pair = manager.getActiveFSTrustedKeyPair(name);
			if (pair != null) {
				PublicKey pub = pair.getPublicKey();
				if (pub != null) {
					csrForm.setKeyAlgorithm(pub.getAlgorithm());
				}

				Certificate[] certs = pair.getCertificateChain();
				Certificate cert = null;
				if( certs != null ) {
					// Element 0 is taken as the pair's own certificate; a pair without a chain
					// keeps the checked defaults.
					cert = certs[0];
				}
				if (cert instanceof X509Certificate) {
					X509Certificate xc = (X509Certificate)cert;
					// Canonical form lowercases and normalizes the name, so "CN=Web Server" is
					// shown as "cn=web server".
					csrForm.setSubjectDn(xc.getSubjectX500Principal().getName(X500Principal.CANONICAL));
					csrForm.setKeyUsageClientAuth(PKIKeyStoreUtils.isClientUsable(pair));
					csrForm.setKeyUsageServerAuth(PKIKeyStoreUtils.isServerUsable(pair));
					csrForm.setKeyUsageDataEncryption(KeyUsageEnum.checkKeyUsage(xc, KeyUsageEnum.DATA_ENCIPHERMENT));
					csrForm.setKeyUsageDataSigning(KeyUsageEnum.checkKeyUsage(xc, KeyUsageEnum.DIGITAL_SIGNATURE));
				}
			}
		}

		String certificateName = null;
		if (csr != null) {
			X500Name x500Name = csr.getSubject();
			if (x500Name == null) {
				certificateName = null;
			} else {
				// The CSR is ASN.1 based, so need to treat this a bit specially
				RDN[] rdn = x500Name.getRDNs(BCStyle.CN);
				// Without a CN the certificate name stays null; only the first CN value is used.
				// Spaces, commas and hyphens collapse to '_' before toCertName, so "My Web-Server,
				// Inc" becomes "My_Web_Server_Inc".
				if (rdn.length > 0) {
					String cnString = IETFUtils.valueToString(rdn[0].getFirst().getValue());
					certificateName = CertificateGenerator.toCertName(cnString.replaceAll("[ ,-]+", "_"));
				}
				// Overwrites any DN taken from the key pair above, so a loaded CSR's subject wins.
				csrForm.setSubjectDn(new X500Principal(x500Name.getEncoded()).getName(X500Principal.CANONICAL));
			}

			// importCsr cleared the form's PEM field after parsing, so the CSR is encoded again
			// here for display.
			csrForm.setCsr(CsrGenerator.encodePem(csr));
			csrForm.setKeyAlgorithm(csr.getPublicKey().getAlgorithm());
			csrForm.setCsrInfoList(createCsrInfoList(csr));
		} else {
			FSTrustedKeyPair fSTrustedKeyPair = manager.getFSTrustedKeyPair(name);
			if (fSTrustedKeyPair != null) {
				certificateName = CertificateGenerator.certNameFor(fSTrustedKeyPair);
			}
		}

		csrForm.setCertificateName(certificateName);

		populateDropdowns(csrForm); //must go before all of the following so that these objects are in the form.

		List<UiFSTrustedKeyPair> caKeyPairDropdown = csrForm.getCaKeyPairDropdown();
		// Preselects the first CA entry; when no CA pair qualifies, the selection is left
		// untouched.
		if (!caKeyPairDropdown.isEmpty()) {
			csrForm
				.setCaKeyPair(caKeyPairDropdown.get(0)
				.getReferenceId());
		}

		List<String> signatureMessageDigestAlgorithmDropdown = csrForm.getSignatureHashAlgorithmDropdown();
		// SHA-384 is preferred when offered; otherwise the first supported algorithm is chosen,
		// and an empty list leaves the value as it was.
		if (signatureMessageDigestAlgorithmDropdown.contains("SHA-384")) {
			csrForm.setSignatureHashAlgorithm("SHA-384");
		} else if (!signatureMessageDigestAlgorithmDropdown.isEmpty()) {
			csrForm
				.setSignatureHashAlgorithm(signatureMessageDigestAlgorithmDropdown.get(0)
				);
		}

		// Clears the country field so the country dropdown starts with no selection.
		csrForm.setSubjectDnCountry(null);

	}

	/**
	 * Fills the CA key pair list with active CA pairs other than the form's own pair. The hash
	 * algorithm list is derived from the pairs that may do the signing: the existing pair, plus
	 * every CA pair for "ca-sign" or the default key pair otherwise.
	 */
	private void populateDropdowns(CsrForm csrForm) {
		PKIManager manager = PKIManager.getInstance();

		// CA Key Pairs of generating methods
		FSTrustedKeyPair[] pairs = ManagedObjectUtil.filterObjects(
				manager
				.getActiveFSTrustedKeyPairs(), new FSTrustedKeyPairManagedObjectFilter(csrForm));

		//default key pair plus any existing key pair (so we can add a csr/cert to it...)
		String generationMethodName = csrForm.getCertificateGenerationMethod();
		List<FSTrustedKeyPair> selectedCaKeyPairs = new ArrayList<>();
		// The existing pair goes first, so its key algorithm decides the hash dropdown below
		// whenever it exists.
		FSTrustedKeyPair existingKeyPair = manager.getFSTrustedKeyPair(csrForm.getName());
		if (existingKeyPair != null) {
			selectedCaKeyPairs.add(existingKeyPair);
		}

		if("ca-sign".equals(generationMethodName)) {
			// All the active CA pairs...
			Collections.addAll(selectedCaKeyPairs, pairs);
		} else {
			// Default CA Key Pair for self-signing...
			selectedCaKeyPairs.add(PKIManager.getDefaultKeyPair());
		}


		// A presized array tells the factory which UI type to produce.
		UiFSTrustedKeyPair[] uiPairs = new UiFSTrustedKeyPair[pairs.length];
		uiPairs = UiManagedObjectFactory.createUiManagedObjects(pairs, null, null, uiPairs);
		csrForm.setCaKeyPairDropdown(Arrays.asList(uiPairs));


		// Keyed by private key algorithm, with the first pair seen for each algorithm supplying
		// the list. Insertion order is kept, so the dropdown uses the first key's list: an
		// existing RSA pair plus EC CAs gives only RSA-capable algorithms.
		Map<String, List<String>> keyAlgToSupportedMdaMap = new LinkedHashMap<>();
		for (FSTrustedKeyPair pair : selectedCaKeyPairs) {
			PrivateKey privateKey = pair.getPrivateKey();
			String keyAlgorithm = privateKey.getAlgorithm();
			if (!keyAlgToSupportedMdaMap.containsKey(keyAlgorithm)) {
				keyAlgToSupportedMdaMap.put(keyAlgorithm, CryptoManager.getSupportedSigningAlgorithms(privateKey));
			}
		}

		// The whole map goes to the form as well, so the page can show the algorithms for each key
		// type.
		csrForm.setKeyAlgorithmToSupportedMessageDigestAlgorithmsMap(keyAlgToSupportedMdaMap);

		List<String> signatureHashAlgorithmDropdown =
				keyAlgToSupportedMdaMap.isEmpty()
				? Collections.<String>emptyList()
				: keyAlgToSupportedMdaMap.values().iterator().next();

		csrForm.setSignatureHashAlgorithmDropdown(signatureHashAlgorithmDropdown);
		// The country list is rebuilt from the JVM's available locales on every call.
		csrForm.setSubjectDnCountryDropdown(createCountryList(Locale.getAvailableLocales()));
	}

	/**
	 * Builds one entry per distinct ISO country code, skipping locales without a country. The
	 * first locale seen for a code supplies its display name, rendered in the web admin bundle's
	 * locale. The list is sorted by isoCode.
	 */
	private static final List<CsrForm.Country> createCountryList(Locale[] locales) {
		List<CsrForm.Country> list = new ArrayList<>();
		Set<String> countrySet = new HashSet<>();
		for (Locale locale: locales) {
			String country = locale.getCountry();
			if (!StringUtils.isEmpty(country) && !countrySet.contains(country)) {
				countrySet.add(country);
				list.add(new CsrForm.Country(country, locale.getDisplayCountry(ResourceBundleWrapper.WEBADMIN.getLocale())));
			}
		}
		WebUtils.sortByProperty(list, CsrForm.Country.class, "isoCode", true);
		return list;
	}

	/**
	 * The download is named after the key pair, for example "server" gives "server-csr.pem", and
	 * its body is the form's CSR text.
	 */
	private static final void saveToFile(
			CsrForm csrForm,
			HttpServletResponse response,
			ActionErrors errors) {

		// Filename
		String filename = csrForm.getName() + CSR_PEM_FILE_SUFFIX;
		WebUtils.saveToFile(csrForm.getCsr(), filename, response, errors);
	}

	/**
	 * An upload type of "file" reads the uploaded bytes, and any other value reads the pasted PEM.
	 * A missing input records a "required" error and a parse IOException records "invalid CSR";
	 * either way null is returned. After a successful parse the source field is cleared.
	 */
	private static final JcaPKCS10CertificationRequest importCsr(CsrForm csrForm, ActionErrors errors) {
		JcaPKCS10CertificationRequest csr = null;
		CertificateImporter importer = PKIManager.getInstance().getCrlManager();
		if ("file".equals(csrForm.getUploadType())) {
			FormFile csrFile = csrForm.getCsrFile();
			if(csrFile == null || StringUtils.isEmpty(csrFile.getFileName())) {
				errors.add("csrFile", new ActionMessage("common.error.required"));
			} else {
				try {
					csr = importer.parseCsr(csrFile.getFileData());
					csrForm.setCsrFile(null);
				} catch (IOException ioe) {
					errors.add("csrFile", new ActionMessage("csr.error.invalidCSR"));
				}
			}
		} else {
			try {
				String csrPem = csrForm.getCsr();
				if (StringUtils.isEmpty(csrPem)) {
					errors.add("csr", new ActionMessage("common.error.required"));
				} else {
					csr = importer.parseCsrPem(csrPem);
					csrForm.setCsr(null);
				}
			} catch (IOException ioe) {
				errors.add("csr", new ActionMessage("csr.error.invalidCSR"));
			}
		}

		return csr;
	}

	/**
	 * Turns the CSR into ordered label/value rows for display. A LinkedHashMap keeps insertion
	 * order, and because keys are localized labels, a repeated label replaces the earlier row's
	 * value.
	 */
	private static final List<Map.Entry<String, String>> createCsrInfoList(
			JcaPKCS10CertificationRequest csr) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		Map<String, String> map = new LinkedHashMap<>();

		// Version
		CertificationRequestInfo requestInfo = csr.toASN1Structure().getCertificationRequestInfo();
		// The version is the raw integer from the request info; PKCS#10 defines only 0.
		map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.version"), requestInfo.getVersion().getValue().toString());

		// Subject
		X500Name x500Name = csr.getSubject();
		X500Principal subject = new X500Principal(x500Name.getEncoded());
		// getName() returns the RFC 2253 form, unlike the canonical form used in populateForm.
		map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.subject"), subject.getName());

		// Signature Algorithm
		AlgorithmIdentifier algorithm = csr.getSignatureAlgorithm();
		String oid = algorithm.getAlgorithm().getId();
		map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.signature.algorithm"),
		        Oid.getFormattedNameWithOid(oid));
		// Some signature algorithms (e.g. ECDSA) carry no parameters
		ASN1Encodable algorithmParameters = algorithm.getParameters();
		// Shown as an empty string when there are no parameters.
		String parameters = algorithmParameters == null ? "" : algorithmParameters.toString();
		map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.signature.algorithm.parameters"), parameters);

		// Public Key
		PublicKey publicKey = csr.getPublicKey();
		map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.publicKey.algorithm"), publicKey.getAlgorithm());
		map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.publicKey.length"),
		        ResourceBundleWrapper.WEBADMIN.getString("csr.publicKey.length.bits", PKIKeyStoreUtils.getKeySize(publicKey)));
		map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.publicKey.md5"),
				PKIKeyStoreUtils.md5Fingerprint(publicKey));
		map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.publicKey.sha1"),
				PKIKeyStoreUtils.sha1Fingerprint(publicKey));

		// Attributes
		Attribute[] attributes = csr.getAttributes();
		for(Attribute attribute: attributes) {
			String attrOid = attribute.getAttrType().getId();
			ASN1Set valueSet = attribute.getAttrValues();
			// The extension request attribute gets an empty header row followed by one numbered
			// row per extension; only the first value in its set is read.
			if(Oid.PKCS_9_EXTENSION_REQUEST.getOidString().equals(attrOid)) {
				map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.attribute", Oid.getOidWithFormattedName(attrOid)), "");
				Extensions extensions = Extensions.getInstance(valueSet.getObjectAt(0));
				List<String> extValues = new ArrayList<>();
				for(ASN1ObjectIdentifier extOid: extensions.getExtensionOIDs()) {
			String extOidWithFormattedName = Oid.getOidWithFormattedName(extOid.getId());
					Extension extension = extensions.getExtension(extOid);
					boolean isCritical = extension.isCritical();
					extValues.add(ResourceBundleWrapper.WEBADMIN.getString("csr.extensionValue", new Object[]{extOidWithFormattedName, isCritical,
							AuthorityKeyIds.extensionToString(extOid.getId(), extension)}));
				}
				// Numbering starts at 1 for the first extension, so three extensions give rows
				// labeled with 1, 2 and 3.
				int i = 0;
				for(String extValue: extValues) {
					map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.attribute", ++i), extValue);
				}
			} else {
				// Any other attribute is shown through the ASN.1 set's own string form.
				String value = valueSet.toString();
				map.put(ResourceBundleWrapper.WEBADMIN.getString("csr.attribute", Oid.getOidWithFormattedName(attrOid)),
				        value);
			}
		}

		List<Map.Entry<String, String>> list = new ArrayList<>(map.entrySet());

		return list;
	}

	/**
	 * Builds the requested extensions: basic constraints (critical), key usage (critical),
	 * extended key usage and SANs (non-critical, each only when present), and a subject key
	 * identifier for the given key. A key usage or SAN failure is recorded as a field error, and
	 * the remaining extensions are still returned.
	 */
	private static final Extensions createUserSelectedX509Extensions(
			CsrForm csrForm,
			PublicKey publicKey,
			ActionErrors errors) throws IOException {

		boolean isCa = csrForm.isBasicConstraintsCa();
		String keyAlgorithm = publicKey.getAlgorithm();
		boolean keyUsageClientAuth = csrForm.isKeyUsageClientAuth();
		boolean keyUsageServerAuth = csrForm.isKeyUsageServerAuth();
		boolean keyUsageDataSigning = csrForm.isKeyUsageDataSigning();
		boolean keyUsageDataEncryption = csrForm.isKeyUsageDataEncryption();

		ExtensionsGenerator generator = new ExtensionsGenerator();
		BasicConstraints basicConstraints =
				isCa
				? AuthorityKeyIds.basicConstraintsWithPathLen(0)
				: AuthorityKeyIds.basicConstraints(false);

		generator.addExtension(Extension.basicConstraints, true, basicConstraints);

		try {
			KeyUsage keyUsage = createKeyUsageExtension(
					isCa, keyAlgorithm, keyUsageClientAuth,
					keyUsageServerAuth, keyUsageDataSigning, keyUsageDataEncryption);
			generator.addExtension(Extension.keyUsage, true, keyUsage);

			ExtendedKeyUsage extendedKeyUsage = createExtendedKeyUsageExtension(
					keyUsageClientAuth, keyUsageServerAuth, keyUsageDataSigning,
					keyUsageDataEncryption);

			if (extendedKeyUsage != null) {
				generator.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage);
			}

		} catch (Exception e) {
			// The key usage error is reported on the client-auth checkbox field; a throw before
			// the extended usage step also skips that extension.
			WebUtils.addError(errors,"keyUsageClientAuth", e);
		}

		try {
			List<String> sans = getSans(csrForm);
			if( !sans.isEmpty() ) {
				// The first SAN that is neither an email, a domain name nor a host throws, which
				// stops the loop and leaves the SAN extension out entirely.
				sans.forEach(san -> {
					if( !AddressValidator.isValidEmailAddress(san) && !AddressValidator.isValidDomainName(san) && !AddressValidator.isValidHost(san) ) {
						throw new IllegalArgumentException(ResourceBundleWrapper.WEBADMIN.getString("common.error.sanFormat", san));
					}
				});
				GeneralNames subjectAlternativeNames = AuthorityKeyIds.generalNames(sans.toArray(new String[0]));
				generator.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);
			}
		} catch( Exception e ) {
			WebUtils.addError(errors, "subjectAlternativeNames", e);
		}

		// The identifier is derived from the public key, so the same key always yields the same
		// identifier.
		SubjectKeyIdentifier subjectKeyIdentifier = AuthorityKeyIds.createSubjectKeyIdentifier(publicKey);
		generator.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

		return generator.generate();
	}

	/**
	 * The email comes first, then the split domain names. The form's email is included here even
	 * when it was left out of the subject DN.
	 */
	private static List<String> getSans(CsrForm csrForm) {
		List<String> sans = new ArrayList<>();

		String email = csrForm.getEmailAddress();
		if( !StringUtils.isEmpty(email) ) {
			sans.add(email);
		}

		String domainNames = csrForm.getDomainNames();
		if( !StringUtils.isEmpty(domainNames) ) {
			sans.addAll(StringUtils.splitToList(domainNames));
		}

		return sans;
	}


	/**
	 * Maps the checkboxes to key usage bits. For example, RSA with server only gives
	 * digitalSignature and keyEncipherment, while EC with server only gives digitalSignature and
	 * keyAgreement. A CA also gets keyCertSign and cRLSign, and data signing adds nonRepudiation.
	 */
	public static final KeyUsage createKeyUsageExtension(
			boolean isCertificateAuthority,
			String keyAlgorithm,
			boolean usedForClientKeyUsage,
			boolean usedForServerKeyUsage,
			boolean usedForDataSigning,
			boolean usedForDataEncryption) {
		EnumSet<KeyUsageEnum> usages = EnumSet.noneOf(KeyUsageEnum.class);

		if (usedForClientKeyUsage || usedForServerKeyUsage ||
			usedForDataSigning) {
			usages.add(KeyUsageEnum.DIGITAL_SIGNATURE);
		}

		if (usedForDataSigning) {
			usages.add(KeyUsageEnum.NONREPUDIATION);
		}


		// Key encipherment is added only for RSA keys, while key agreement below is added only for
		// EC keys.
		if (CryptoManager.isRsaAlgorithm(keyAlgorithm)) {
			if (usedForServerKeyUsage|| usedForDataEncryption) {
				usages.add(KeyUsageEnum.KEY_ENCIPHERMENT);
			}
		}

		if (usedForDataEncryption) {
			usages.add(KeyUsageEnum.DATA_ENCIPHERMENT);
		}

		if (CryptoManager.isEcAlgorithm(keyAlgorithm)) {
			if (usedForServerKeyUsage) {
				usages.add(KeyUsageEnum.KEY_AGREEMENT);
			}
		}

		if (isCertificateAuthority) {
			usages.add(KeyUsageEnum.KEY_CERT_SIGN);
		}

		if (isCertificateAuthority) {
			usages.add(KeyUsageEnum.CRL_SIGN);
		}

		if (usages.contains(KeyUsageEnum.ENCIPHER_ONLY) &&
			usages.contains(KeyUsageEnum.DECIPHER_ONLY)) {
			throw new IllegalArgumentException(ResourceBundleWrapper.WEBADMIN.getString("csr.keyUsage.error.encipherOnlyAndDecipherOnly"));
		}

		// Example: a non-CA request with all four usage boxes unchecked gets no bits and fails
		// with the "none specified" message.
		if (usages.isEmpty()) {
			throw new IllegalArgumentException(ResourceBundleWrapper.WEBADMIN.getString("csr.keyUsage.error.noneSpecified"));
		}

		return AuthorityKeyIds.keyUsage(usages);
	}

	/**
	 * All four usages together give anyExtendedKeyUsage. Any other combination that includes
	 * signing or encryption gives null, as does one without client or server. Otherwise serverAuth
	 * then clientAuth are listed in that order: client plus server gives {serverAuth, clientAuth},
	 * and client plus signing gives null.
	 */
	public static final ExtendedKeyUsage createExtendedKeyUsageExtension(
			boolean usedForClientKeyUsage,
			boolean usedForServerKeyUsage,
			boolean usedForDataSigning,
			boolean usedForDataEncryption) {
		Set<KeyPurposeId> usages = new LinkedHashSet<>();

		if (usedForClientKeyUsage && usedForServerKeyUsage &&
		    usedForDataSigning && usedForDataEncryption) {
			usages.add(KeyPurposeId.anyExtendedKeyUsage);
		} else {

			if (usedForDataSigning || usedForDataEncryption) {
				//these keyUsage combinations (sign data or encrypt data)
				//do not require us to specify any extended key usages.
				return null;
			}

			if (!usedForClientKeyUsage && !usedForServerKeyUsage) {
				return null;
			}

			if (usedForServerKeyUsage) {
				usages.add(KeyPurposeId.id_kp_serverAuth);
			}

			if (usedForClientKeyUsage) {
				usages.add(KeyPurposeId.id_kp_clientAuth);
			}
		}

		return AuthorityKeyIds.extendedKeyUsage(usages);
	}

	/**
	 * Offers only pairs whose first chain certificate is an X.509 CA certificate and whose
	 * reference name differs from the form's key pair name. deepEquals makes that comparison
	 * null-safe, and a pair with no chain is rejected.
	 */
	private static class FSTrustedKeyPairManagedObjectFilter implements Filter<FSTrustedKeyPair> {
		private final CsrForm _csrForm;

		public FSTrustedKeyPairManagedObjectFilter(CsrForm csrForm) {
			_csrForm = csrForm;
		}

		@Override
		public boolean accept(FSTrustedKeyPair pair) {
			Certificate[] certificateChain = pair.getCertificateChain();
			Certificate certificate = null;
			if(certificateChain != null) {
				certificate = certificateChain[0];
			}
			if (certificate instanceof X509Certificate) {
				return PKIKeyStoreUtils.isCa((X509Certificate) certificate)
					   && !DeepObjects.deepEquals(_csrForm.getName(), pair.getReferenceName());
			}
			return false;
		}
	}

	/**
	 * Appended to the key pair name to form the download filename.
	 */
	private static final String CSR_PEM_FILE_SUFFIX = "-csr.pem";
    /**
     * Log output from this action, including the generated PEMs and certificates, goes to the
     * audit logger.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
}
