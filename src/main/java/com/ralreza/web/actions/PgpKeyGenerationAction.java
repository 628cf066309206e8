/*
 * Generates a new PGP key from the form on a background daemon thread and returns the forward
 * without waiting for the thread. The form's labels are checked first, and generation starts only
 * when the request has no errors. A static flag lets only one generation run at a time across all
 * requests, and the worker holds the server's read lock while it runs. The request's ActionErrors
 * are put in the session so that errors the worker adds later can still be shown. A session
 * attribute marks when the worker has finished.
 */
package com.ralreza.web.actions;

import com.ralreza.server.RunServer;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.pgp.KeyGenRequest;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PgpKeyGenerationForm;

import java.util.concurrent.locks.Lock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class PgpKeyGenerationAction extends Action {
    /**
     * This session attribute is removed when a run starts and set to TRUE when the worker
     * finishes, on success or failure.
     */
    private static final String PGP_KEY_GENERATION_DONE_ATTR = "pgpKeyGeneration_done";
    /**
     * Static, so one flag covers every request and session; the worker thread clears it.
     */
    private static boolean pgpKeyGenerationLocked = false;

    /**
     * @see org.apache.struts.action.Action#execute
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        PgpKeyGenerationForm pgpKeyGenerationForm = (PgpKeyGenerationForm) form;

        PgpManager pgpManager = PgpManager.getInstance();
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        String labelList = pgpKeyGenerationForm.getLabels();
        try {
            // This map is built only so setLabels can reject bad labels; it is dropped afterwards,
            // and the labels are parsed again for the request below.
            PgpKeyPolicyMap pgpKeyPolicyMap = new PgpKeyPolicyMap();
            pgpKeyPolicyMap.setLabels(WebUtils.getLabelList(labelList));
        } catch (ValidationException ve) {
            WebUtils.addError(errors, "labels", ve);
        }

        if (errors.isEmpty()) {
            //
            // validation passed, let's generate a new pgp key
            //
            KeyGenRequest keyProps = new KeyGenRequest(pgpKeyGenerationForm.getKeyName(),
                    pgpKeyGenerationForm.getSize(), pgpKeyGenerationForm.getAlgorithm());
            keyProps.setUserName(pgpKeyGenerationForm.getUserName());
            keyProps.setLabels(WebUtils.getLabelList(labelList));
            keyProps.setEmail(pgpKeyGenerationForm.getEmail());
            keyProps.setPassphrase(pgpKeyGenerationForm.getPassphrase());
            keyProps.setComment(pgpKeyGenerationForm.getComment());
            // "Never expires" sends "0" as the expiration; otherwise the form's ISO-formatted date
            // is sent.
            keyProps.setExpirationDate(pgpKeyGenerationForm.isNeverExpires() ? "0" :
                pgpKeyGenerationForm.getISOExpirationDate());

            // While another generation runs, the request is refused with a locked-out error and no
            // thread is started.
            if (pgpKeyGenerationLocked) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("pgpKeyGeneration.error.lockedOut"));
                return WebUtils.findForward(request, mapping, errors);
            }

            // The flag is raised before the thread starts, so a request that arrives during
            // generation sees it at the check above.
            pgpKeyGenerationLocked = true;
            final HttpSession session = request.getSession();
            // The same errors object is kept in the session under Struts' error key, so errors the
            // worker adds after this response can appear on a later page.
            session.setAttribute(Globals.ERROR_KEY, errors);
            session.removeAttribute(PGP_KEY_GENERATION_DONE_ATTR);

            final AccessManager accessManager = AccessManager.getInstance();
            // The current session id is read on the request thread and set on the worker before
            // generateKey runs.
            final String sessionId = accessManager.getCurrentSessionId();

            Thread keyGen = new Thread(new Runnable() {
                public void run() {
                    // The read lock of RunServer.rwLock is held for the whole generation and
                    // released in the finally block.
                    Lock lock = RunServer.rwLock.readLock();
                    lock.lock();
                    try {
                        accessManager.setCurrentSessionId(sessionId);

                        //generate key
                        pgpManager.generateKey(keyProps);
                    } catch (ValidationException ve) {
                        // This runs after the response may already be sent, so the error reaches
                        // the user only through the session copy of the errors.
                        errors.add(ActionErrors.GLOBAL_MESSAGE,
                                new ActionMessage("pgpKeyGeneration.invalidKey", ve.getMessage()));

                    } finally {
                        // The flag is cleared and done is set on success and on any failure, so a
                        // failed run never blocks later ones. The lock is released first, as
                        // setAttribute throws once the session is invalidated.
                        pgpKeyGenerationLocked = false;
                        lock.unlock();
                        session.setAttribute(PGP_KEY_GENERATION_DONE_ATTR, Boolean.TRUE);
                    }
                }
            }, Thread.currentThread().getName() + " OpenPGP Key Generator");
            // As a daemon thread, the generator does not keep the JVM running.
            keyGen.setDaemon(true);
            keyGen.start();
        }
        // The forward is returned immediately; completion shows up later through the done
        // attribute.
        return WebUtils.findForward(request, mapping, errors);
    }

}
