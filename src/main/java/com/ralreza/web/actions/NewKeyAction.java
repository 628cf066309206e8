/*
 * Handles the new key page: on load it sets the key type to "pkcs" and records whether any active
 * trusted key pair has a CA certificate first in its chain; on any other mapping it forwards to
 * the forward named by the form's type.
 */
package com.ralreza.web.actions;

import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.web.forms.NewKeyForm;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NewKeyAction extends Action {
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		NewKeyForm newKeyForm = (NewKeyForm) form;
		String mapParam = mapping.getParameter();
		String fwrd = "success";
		if ("load".equals(mapParam)) {
			populateForm(newKeyForm);
		} else {
			// The form's type doubles as the forward name, so each type value needs a matching
			// forward in the mapping.
			fwrd = newKeyForm.getType();
		}

		return mapping.findForward(fwrd);
	}

	private void populateForm(NewKeyForm form) {
		form.setType("pkcs");

		PKIManager pkiMgr = PKIManager.getInstance();
		FSTrustedKeyPair[] trustedKeyPairs = pkiMgr.getActiveFSTrustedKeyPairs();
		FSTrustedKeyPair[] filtered = ManagedObjectUtil.filterObjects(trustedKeyPairs, mo -> {
			FSTrustedKeyPair trk = (FSTrustedKeyPair) mo;
			Certificate[] chain = trk.getCertificateChain();
			// Only the first certificate of the chain is checked; a non-X509 first certificate
			// excludes the pair.
			if (chain[0] instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate) chain[0];
				return PKIKeyStoreUtils.isCa(cert);
			} else {
				return false;
			}
		});
		form.setCaKeyPairsExist(filtered.length > 0);
	}
}
