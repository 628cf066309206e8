/*
 * Struts action that shows, exports and relabels a stored SSH key chosen by the form's name, with
 * the mapping parameter picking the operation. The "encoded" and "export" operations apply only to
 * keys that are not private; export writes the key bytes straight to the response and ends the
 * request there. Every other path runs an optional label save, then populateForm reads the key
 * again from the manager, and the errors gathered along the way decide which forward is used.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SshKeyForm;
import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class SshKeyAction extends Action {

    /**
     * Audit logger; this class writes to it only at finer level, for failed downloads and failed
     * detail reads.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    @Override
    public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {

        SshKeyForm form = (SshKeyForm) actionForm;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String action = actionMapping.getParameter();

        final String keyName = form.getName();
        final SshKeyManager sshKeyManager = SshKeyManager.getInstance();
        final ActionMessages messages = WebUtils.getOrCreateMessages(request);

        // The key is looked up once here for the view and download paths; save and populateForm
        // each look it up again by the same name.
        final SshKey sshKey = sshKeyManager.getSshKey(keyName);
        // Private keys and unknown names skip both the inline view and the download and fall
        // through to the normal form display.
        if (sshKey != null && !sshKey.isPrivate()) {
            byte[] encodedKey = sshKey.getEncodedKey();
            if ("encoded".equals(action)) {
                // Exposes the encoded key as UTF-8 text so the page can show it inline.
                request.setAttribute("keyContents", StringUtils.newStringUtf8(encodedKey));
            } else if ("export".equals(action)) {
                WebUtils.setContentDisposition(response, keyName);
                try {
                    response.getOutputStream().write(encodedKey);
                } catch (IOException e) {
                    // A write failure is only logged, and the download path still returns below
                    // without showing the form page.
                    logger.finer(e.getMessage(), e);
                }
                // Returning null tells Struts the response has been handled, so no forward is
                // rendered after the key bytes.
                return null;
            }
        }

        if ("save".equals(action)) {
            save(form, errors, messages);
        }
        // Runs after any save so the form reflects the key as the manager now holds it.
        populateForm(form, errors);

        return WebUtils.findForward(request, actionMapping, errors);
    }

    private void populateForm(SshKeyForm form, ActionErrors errors) {
        final SshKeyManager sshKeyManager = SshKeyManager.getInstance();
        final SshKey sshKey = sshKeyManager.getSshKey(form.getName());
        try {
            if (sshKey != null) {
                SshPublicKey publicKey = sshKey.getPublicKey();
                byte[] encodedKey = publicKey.getEncoded();

                // Null labels become an empty field instead of being passed to join.
                form.setLabels(sshKey.getLabels() == null ? "" : StringUtils.join(sshKey.getLabels()));
                form.setAlgorithm(publicKey.getAlgorithm());
                form.setLength(sshKey.getKeySize());
                form.setFingerprint(publicKey.getFingerprint());
                // The MD5 and SHA-1 fingerprints are computed from the public key's encoding and
                // sit alongside the library's own fingerprint string.
                form.setMd5(PKIKeyStoreUtils.md5Fingerprint(encodedKey));
                form.setSha1(PKIKeyStoreUtils.sha1Fingerprint(encodedKey));
                form.setPrivate(sshKey.isPrivate());
            }
        } catch (Exception e) {
            // Any failure while reading key details becomes a page-level message instead of an
            // exception, and fields not yet set keep their previous values.
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            logger.finer(e.getMessage(), e);
        }
    }

    private void save(SshKeyForm form, ActionErrors errors, ActionMessages messages) {
        final SshKeyManager sshKeyManager = SshKeyManager.getInstance();
        SshKey sshKey = sshKeyManager.getSshKey(form.getName());

        String labels = form.getLabels();
        try {
            sshKey.setLabels(WebUtils.getLabelList(labels));
        } catch (ValidationException e) {
            WebUtils.addError(errors, "labels", e);
        }

        // Persists only when no error was recorded, so a label list that fails validation leaves
        // the stored key unchanged.
        if (errors.isEmpty()) {
            try {
                sshKeyManager.modifySshKey(sshKey);
                messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("sshKey.saveSucceeded"));
            } catch (ManagerException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }

    }
}
