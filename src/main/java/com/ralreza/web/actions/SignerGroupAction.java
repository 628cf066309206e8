/*
 * Handles the signer (CA) group pages, with the Struts mapping parameter choosing the path. It can
 * save changes to an existing group, create a new one, show a blank form or load an existing group
 * into the form. The save paths copy form fields into a CAGroup and collect problems in the
 * request's errors; the group is stored through the PKI manager only when no errors were
 * collected. Every path then rebuilds the dropdowns and the paged certificate list, so the page
 * can be redisplayed after failed validation. The group named DEFAULT is shown read-only, and
 * read-only forms skip certificate changes on save.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.crl.CRLManager;
import com.ralreza.server.security.crl.CRLPolicy;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Pager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SignerGroupForm;
import com.ralreza.web.forms.SignerGroupForm.Certificate;
import com.ralreza.web.forms.XmlChooserForm.Policy;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action for signer groups
 */
public final class SignerGroupAction extends Action {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		SignerGroupForm signerGroupForm = (SignerGroupForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		PKIManager pkiManager = PKIManager.getInstance();

		CAGroup caGroup = null;
		String operation = mapping.getParameter();
		// For save, the group is looked up by the submitted name; a null result makes save build
		// and add a new group instead of modifying one.
		if ("save".equals(operation)) {
			caGroup = pkiManager.getCAGroup(signerGroupForm.getName());
			save(signerGroupForm, caGroup, errors);
		} else if ("create".equals(operation)) {
			create(signerGroupForm, errors);
		} else if ("new".equals(operation)) {
			// A new group includes the default root CAs only when none of the trusted entries is a
			// self-signed X.509 certificate.
			signerGroupForm.setNewSignerGroup(true);
			boolean rootSupplied = hasRootCertificate(pkiManager.getFSTrustedNames());
			signerGroupForm.setIncludeDefaultRootCAs(!rootSupplied);
			populateForm(signerGroupForm, null);
		} else {
			caGroup = pkiManager.getCAGroup(signerGroupForm.getName());
			populateForm(signerGroupForm, caGroup);
		}

		// dropdown options in all situations
		populateDropdown(signerGroupForm, caGroup);

		return WebUtils.findForward(request, mapping, errors);
	}

	/**
	 * Fills the CRL, signature, verification and proxy policy dropdowns and builds the certificate
	 * list paged by the form's pager. The list starts with every X.509 trusted entry, flagged root
	 * when self-signed and CA by isCa. The trusted aliases follow, each flagged both root and CA.
	 */
	private static void populateDropdown(SignerGroupForm form, CAGroup caGroup) {
		CRLManager crlManager = CRLManager.getInstance();

		CRLPolicy[] crlPolicies = crlManager.getCRLPolicies();
		List<String> crlDropdown = new ArrayList<String>(crlPolicies.length);
		for (CRLPolicy crlPolicy : crlPolicies) {
			crlDropdown.add(crlPolicy.getReferenceName());
		}
		crlDropdown.sort(NaturalOrderComparator.NATURAL);
		form.setCrlDropdown(crlDropdown);

		SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();

		List<Policy> sigPolicyDropdown = TaskSignAction.getDropdown(securityPolicyManager.getSignaturePolicies());

		List<Policy> verPolicyDropdown = TaskVerifyAction.getDropdown(securityPolicyManager.getVerificationPolicies());

		WebUtils.sortByProperty(sigPolicyDropdown, Policy.class, "displayName", true);
		form.setSigPolicyDropdown(sigPolicyDropdown);

		WebUtils.sortByProperty(verPolicyDropdown, Policy.class, "displayName", true);
		form.setVerPolicyDropdown(verPolicyDropdown);

		CommunicationManager communicationManager = CommunicationManager.getInstance();
		form.setProxyPolicyDropdown(WebUtils.getDropdown(communicationManager.getProxyPolicies()));

		List<Certificate> certList = new LinkedList<Certificate>();

		// Certificates that are configured as keys
		PKIManager manager = PKIManager.getInstance();

		// The loop below casts every returned entry to FSTrustedX509Certificate, so it relies on
		// this lookup returning only entries of that class.
		List<String> keyRefs = manager.findFSTrustedNames(FSTrustedX509Certificate.class, null, -1);
		GlobalVariables.addCertificateNames(keyRefs);

		for (String key : keyRefs) {
			FSTrusted trusted = manager.getFSTrusted(key);
			// Convert to Certificate
			Certificate certificate = new Certificate();
			certificate.setAlias(key);

			// If first in list is by itself, then it must be a root certificate
			X509Certificate cert = ((FSTrustedX509Certificate) trusted).getX509Certificate();
			certificate.setRoot(PKIKeyStoreUtils.isSelfSigned(cert));

			certificate.setCa(PKIKeyStoreUtils.isCa(cert));

			certList.add(certificate);
		}

		// Get all aliases
		String[] keyAliases = manager.getFSTrustedAliases();

		// Split on selected and non-selected; the non-selected ones are only
		// listed if at least one alias is selected

		List<Certificate> nonRootList = new LinkedList<Certificate>();

		boolean allRoots = false;
		boolean defaultRootList = false;

		// Exclude the default root list unless has already been selected
		if (caGroup != null) {
			if ("DEFAULT".equals(caGroup.getReferenceName())) {
				defaultRootList = true;
			}
		}

		// Aliases in the group, or every alias for the DEFAULT group, are appended in order. The
		// others are held back and appended only if at least one alias was selected. Example:
		// aliases a, b, c with a group holding b give b, then a and c. With no group, or a group
		// holding none of them, no alias appears at all.
		for (String key : keyAliases) {
			// Convert to Certificate
			Certificate certificate = new Certificate();
			certificate.setAlias(key);
			certificate.setRoot(true);	// All trusted certs (root + CA)
			certificate.setCa(true);
			boolean selected = false;

			if (caGroup != null) {
				if (caGroup.contains(key)) {
					selected = true;
				}
			}

			if (defaultRootList || selected) {
				certList.add(certificate);
				if (!allRoots && selected) {
					allRoots = true;
				}
			} else {
				// Not selected, add to bottom
				nonRootList.add(certificate);
			}
		}

		if (allRoots) {
			certList.addAll(nonRootList);
		}

		String[] certificates = form.getSelected();
		Pager pager = form.getSignerGroupPager();
		// The sublist returned by the pager is what the page shows; the search filter below acts
		// only on it.
		List<Certificate> subList = pager.apply(certList, Certificate.class, "alias", "alias", false, certificates);
		form.setList(subList);

		String search = pager.getSearch();
		// Search is a case-insensitive substring match on the alias; non-matching entries stay in
		// the list but are marked not to be displayed.
		if (!StringUtils.isEmpty(search)) {
			String filter = search.toLowerCase();
			subList.forEach(cert -> {
				if (!cert.getAlias().toLowerCase().contains(filter)) {
					cert.setDisplay(false);
				}
			});
		}
	}

	/**
	 * Copies a group into the form, or fills default values from a fresh CAGroup when caGroup is
	 * null. The DEFAULT group is marked read-only; with a null group the read-only flag is left as
	 * it was.
	 */
	private static void populateForm(SignerGroupForm signerGroupForm, CAGroup caGroup) {
		boolean isDefaultGroup = false;
		if (caGroup == null) {
			signerGroupForm.setName(null);
		} else {
			signerGroupForm.setName(caGroup.getReferenceName());
			isDefaultGroup = "DEFAULT".equals(caGroup.getReferenceName());
			signerGroupForm.setReadOnly(isDefaultGroup);
		}
		List<String> selected = new LinkedList<String>();

		// Check certificates with keys
		PKIManager manager = PKIManager.getInstance();

		// Selected names are built in two passes. The first takes X.509 entries in the group that
		// are CA or self-signed. The second takes trusted aliases in the group, or all aliases for
		// the DEFAULT group.
		includeRootCAs(caGroup, manager, selected);

		includeDefaultRootCAs(caGroup, manager, isDefaultGroup, selected);

		signerGroupForm.setSelected(selected.toArray(new String[0]));

		CAGroup aCAGroup = caGroup;
		if (aCAGroup == null) {
			// Create a new CAGroup object to ensure that everything below
			// is initialized properly.
			aCAGroup = new CAGroup();
			// The placeholder explicitly turns off sending accepted issuers, so a new group's form
			// starts with that option unchecked.
			aCAGroup.setSendAcceptedIssuers(false);
		}

		// Retrieve crls.
		signerGroupForm.setCrls(aCAGroup.getCRLPolicyReferenceNames());

		//retrieve ocsp settings
		signerGroupForm.setOcspEnabled(aCAGroup.isOcspEnabled());
		signerGroupForm.setUseOcspTimeout(aCAGroup.isUseOcspTimeout());
		signerGroupForm.setOcspCacheTimeout(aCAGroup.getOcspCacheTimeout());
		signerGroupForm.setOcspMultiplier(aCAGroup.getOcspMultiplier());
		signerGroupForm.setUseOcspExpiration(aCAGroup.isUseOcspExpiration());
		signerGroupForm.setOcspOverride(aCAGroup.isOcspOverride());
		signerGroupForm.setOcspHttpProxyEnabled(aCAGroup.isOcspHttpProxyEnabled());
		signerGroupForm.setOcspHttpProxyPolicy(aCAGroup.getOcspHttpProxyPolicy());
		signerGroupForm.setOcspUri(aCAGroup.getOcspUri());
		signerGroupForm.setOcspSign(aCAGroup.isOcspSign());
		signerGroupForm.setOcspSigPolicy(aCAGroup.getOcspSignaturePolicy());
		signerGroupForm.setOcspVerify(aCAGroup.isOcspVerify());
		signerGroupForm.setOcspVerPolicy(aCAGroup.getOcspVerificationPolicy());

		//retrieve CAGroup's SendAcceptedIssuer setting
		signerGroupForm.setSendAcceptedIssuers(aCAGroup.isSendAcceptedIssuers());
	}

	/**
	 * With caGroup null and isDefaultGroup false, nothing is added.
	 */
	private static void includeDefaultRootCAs(
			CAGroup caGroup,
			PKIManager manager,
			boolean isDefaultGroup,
			List<String> selected) {
		String[] keyAliases = manager.getFSTrustedAliases();
		for (String alias : keyAliases) {
			boolean thisAliasMatchesCAGroupAlias = caGroup != null && caGroup.contains(alias);
			if (isDefaultGroup || thisAliasMatchesCAGroupAlias) {
				selected.add(alias);
			}
		}
	}

	/**
	 * Skips names without an active certificate, and group members that are neither CA nor
	 * self-signed.
	 */
	private static void includeRootCAs(CAGroup caGroup, PKIManager manager, List<String> selected) {
		for (String key : manager.getFSTrustedNames()) {
			FSTrustedX509Certificate trusted = manager.getActiveFSTrustedX509Certificate(key);
			if (trusted != null) {
				// Check if root or CA
				X509Certificate cert = trusted.getX509Certificate();

				// If currently selected then get selected
				if (caGroup != null && caGroup.contains(key)) {
					if (PKIKeyStoreUtils.isCa(cert)
							|| PKIKeyStoreUtils.isSelfSigned(cert)) {
						selected.add(key);
					}
				}
			}
		}
	}

	private static void create(SignerGroupForm form, ActionErrors errors) {
		save(form, null, errors);
	}

	/**
	 * Builds a new group when caGroup is null, otherwise edits caGroup in place, then stores it
	 * with addCAGroup or modifyCAGroup. Validation keeps going after a problem, so several errors
	 * can be reported at once. Only a malformed OCSP URI or a ManagerException leaves the method
	 * early, and then nothing is stored.
	 */
	private static void save(SignerGroupForm form, CAGroup caGroup, ActionErrors errors) {
		PKIManager manager = PKIManager.getInstance();
		boolean newCAGroup = (caGroup == null);
		try {
			String displayName = form.getName();
			CAGroup newGroup = caGroup;
			if (newCAGroup) {
				newGroup = new CAGroup();
				// Reference and display names are both taken from the submitted name; a name the
				// setter rejects is reported on the name field.
				if (StringUtils.isEmpty(displayName)) {
					errors.add("name", new ActionMessage("common.error.required"));
				} else {
					try {
						newGroup.setReferenceName(displayName);
						newGroup.setDisplayName(displayName);
					} catch (ValidationException e) {
						errors.add("name", new ActionMessage("common.msg", e.getMessage()));
					}
				}
			}

			// List of certificates
			if (!form.isReadOnly()) {
				String[] fstrustedNames = form.getSelected();
				if (form.isIncludeDefaultRootCAs()) {
					String[] defaultAliases = manager.getFSTrustedAliases();
					String[] fstrustedNamePlusDefaults = ArrayUtils.merge(fstrustedNames, defaultAliases);
					newGroup.setFSTrustedX509CertificateReferenceNames(fstrustedNamePlusDefaults);
				} else {
					if (ArrayUtils.isEmpty(fstrustedNames)) {
						errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("signerGroup.error.noCertificates"));
					} else {
						newGroup.setFSTrustedX509CertificateReferenceNames(fstrustedNames);
					}
				}
			}

			// List of crl policies.
			newGroup.setCRLPolicyReferenceNames(form.getCrls());

			//set ocsp settings
			newGroup.setOcspEnabled(form.isOcspEnabled());
			// OCSP sub-settings are copied only when OCSP is enabled; when it is off, an edited
			// group keeps whatever sub-settings it already had.
			if (newGroup.isOcspEnabled()) {
				newGroup.setUseOcspTimeout(form.isUseOcspTimeout());
				if (newGroup.isUseOcspTimeout()) {
					try {
						int cacheTimeout = form.getOcspCacheTimeout();
						int multiplier = form.getOcspMultiplier();
						// The cache lifetime is timeout times multiplier and must lie between 0
						// and MAX_OCSP_CACHE_TIMEOUT_SECONDS. Example: 60 and 5 give 300, and both
						// values are stored if 300 is within the limit. A negative product is
						// rejected and neither value changes.
						int product = cacheTimeout * multiplier;
						if (product > CAGroup.MAX_OCSP_CACHE_TIMEOUT_SECONDS
								|| product < 0) {
							throw new ValidationException(WebUtils.lookupMessage("signerGroup.error.invalidCacheTimeout"));
						} else {
							newGroup.setOcspCacheTimeout(cacheTimeout);
							newGroup.setOcspMultiplier(multiplier);
						}
					} catch (NumberFormatException e) {
						errors.add("ocspCacheTimeout", new ActionMessage("common.error.int"));
					} catch (ValidationException e) {
						WebUtils.addError(errors, "ocspCacheTimeout", e);
					}
				}

				newGroup.setUseOcspExpiration(form.isUseOcspExpiration());
				newGroup.setOcspOverride(form.isOcspOverride());
				if (newGroup.isOcspOverride()) {
					String urlStr = form.getOcspUri();
					// Only protocols starting with http or ftp are accepted, which includes https.
					// Any other protocol, or a string URL cannot parse, jumps to the outer catch
					// and skips the rest of the method, including storing the group.
					URL url = new URL(urlStr);
					String protocol = url.getProtocol();
					if (!(protocol.startsWith("http") || protocol.startsWith("ftp"))) {
						throw new MalformedURLException();
					}
					newGroup.setOcspUri(form.getOcspUri());
				}

				newGroup.setOcspHttpProxyEnabled(form.isOcspHttpProxyEnabled());
				if (newGroup.isOcspHttpProxyEnabled()) {
					newGroup.setOcspHttpProxyPolicy(form.getOcspHttpProxyPolicy());
					// Choosing a proxy, signature or verification policy when none exist adds a
					// notice to the same errors collection that is checked before storing.
					if (CommunicationManager.getInstance().getProxyPolicies().length == 0) {
						WebUtils.addMessage(errors, "signerGroup.noHttpProxyPolicies");
					}
				}
				SecurityPolicyManager sigManager = SecurityPolicyManager.getInstance();

				newGroup.setOcspSign(form.isOcspSign());
				if (newGroup.isOcspSign()) {
					newGroup.setOcspSignaturePolicy(form.getOcspSigPolicy());
					if (sigManager.getSignaturePolicies().length == 0) {
						WebUtils.addMessage(errors, "signerGroup.noSignPolicies");
					}
				}

				newGroup.setOcspVerify(form.isOcspVerify());
				if (newGroup.isOcspVerify()) {
					newGroup.setOcspVerificationPolicy(form.getOcspVerPolicy());
					if (sigManager.getVerificationPolicies().length == 0) {
						WebUtils.addMessage(errors, "signerGroup.noVerifyPolicies");
					}
				}
			}

			newGroup.setSendAcceptedIssuers(form.isSendAcceptedIssuers());

			// Any entry in errors, whether a field error or a notice, blocks storing.
			if (errors.size() == 0) {
				if (newCAGroup) {
					manager.addCAGroup(newGroup);
				} else {
					manager.modifyCAGroup(newGroup);
				}
			}
		} catch (ManagerException e) {
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		} catch (MalformedURLException e) {
			errors.add("ocspUri", new ActionMessage("signerGroup.error.malformedUrl"));
		}
	}

	/**
	 * Returns true at the first alias whose entry is a self-signed X.509 certificate. Other entry
	 * types never count, and an empty array gives false.
	 */
	private static boolean hasRootCertificate(String[] aliases) {
		PKIManager manager = PKIManager.getInstance();
		for (String name : aliases) {
			FSTrusted trusted = manager.getFSTrusted(name);
			if (isRoot(trusted)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRoot(FSTrusted trusted) {
		if (trusted instanceof FSTrustedX509Certificate) {
			FSTrustedX509Certificate trustedCert = (FSTrustedX509Certificate) trusted;
			X509Certificate cert = trustedCert.getX509Certificate();
			return PKIKeyStoreUtils.isSelfSigned(cert);
		}
		return false;
	}

}
