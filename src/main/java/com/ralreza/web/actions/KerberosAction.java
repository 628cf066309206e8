package com.ralreza.web.actions;

import com.ralreza.auth.kerberos.KerberosManager;
import com.ralreza.auth.kerberos.KerberosPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.util.LimitExceededException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.StreamUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.KerberosForm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * Struts action that shows and saves a Kerberos policy, including its uploaded file.
 */
public class KerberosAction extends Action
{

    private static final int MEGABYTES_SPACES = 20;

    /**
     * Executes the Struts Action. If the action is "new" then the form is populated with a fresh policy. If the action
     * is "save" then the form information is saved. Otherwise the form is populated with the information for the
     * policy whose name is enclosed in the form.
     * @param mapping The <code>ActionMapping</code> used to select this instance.
     * @param form The optional <code>ActionForm</code> bean for this request (if any).
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are producing.
     * @return The <code>ActionForward</code> instance describing where and how control should be forwarded, or
     * <code>null</code> if the response has already been completed.
     */
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form,
                                 final HttpServletRequest request, final HttpServletResponse response
    ) throws Exception
    {
        final KerberosForm kerberosForm = (KerberosForm) form;
        final ActionErrors errors = WebUtils.getOrCreateErrors(request);
        final ActionMessages messages = WebUtils.getOrCreateMessages(request);
        final String action = mapping.getParameter();
        final String result = "success";

        if ("new".equals(action))
        {
            kerberosForm.setNewKerberosPolicy(true);
            populateForm(kerberosForm, new KerberosPolicy());
        }
        else if ("save".equals(action))
        {
            save(kerberosForm, errors, messages);

            // After a successful save the form leaves "new" mode, so a resubmission modifies the
            // policy instead of adding it again.
            if (errors.isEmpty())
            {
                kerberosForm.setNewKerberosPolicy(false);
            }
        }
        else
        {
            // Any other mode loads the policy by name and passes the result straight to
            // populateForm.
            populateForm(kerberosForm, KerberosManager.getInstance().getKerberosPolicy(kerberosForm.getName()));
        }

        return WebUtils.findForward(request, mapping, result, errors);
    }

    /**
     * Populates each UI element with information from the Kerberos policy.
     * @param form The form that contains the UI elements.
     * @param policy The policy that contains the information.
     */
    private void populateForm(final KerberosForm form, final KerberosPolicy policy)
    {
        form.setService(policy.getService());
        form.setHost(policy.getHost());
        form.setRealm(policy.getRealm());
        form.setEnabled(policy.isEnabled());
        form.setLegacyMapUser(policy.isLegacyMapUser());
    }

    /**
     * Saves the Kerberos policy with the information from the form.
     * @param form The kerberos form.
     * @param errors The structure used for reporting errors to the UI.
     * @param messages The structure used for reporting messages to the UI.
     */
    private void save(final KerberosForm form, final ActionErrors errors,
                      final ActionMessages messages
    )
    {
        try
        {
            final KerberosManager manager = KerberosManager.getInstance();
            final String service = StringUtils.trimToNull(form.getService());
            final String host = StringUtils.trimToNull(form.getHost());
            final String realm = StringUtils.trimToNull(form.getRealm());
            final FormFile file = form.getFile();
            final String filename = file.getFileName();
            // An empty file name means no file was chosen in this request.
            final boolean haveFile = !StringUtils.isEmpty(filename);

            final KerberosPolicy policy;

            if (form.isNewKerberosPolicy())
            {
                policy = new KerberosPolicy();
            }
            else
            {
                // An existing policy is changed in place on the object returned by the manager.
                policy = KerberosManager.getInstance().getKerberosPolicy(form.getName());
            }

            if (haveFile)
            {
                try (InputStream is = file.getInputStream(); ByteArrayOutputStream baos = new ByteArrayOutputStream())
                {
                    // The copy is capped at NamespaceManager.MAX_SIZE_BYTES. Exceeding it throws
                    // LimitExceededException, and the method returns without saving.
                    StreamUtils.copy(is, baos, NamespaceManager.MAX_SIZE_BYTES);

                    policy.setFile(baos.toByteArray());
                }
                catch (final LimitExceededException ile)
                {
                    // The limit is divided by 1048576 as integers before the cast, so it shows as
                    // whole megabytes rounded down. For example, 1572864 bytes shows as 1.0.
                    errors.add("file",
                               new ActionMessage("common.error.fileTooLarge", filename,
                                                 (float) (NamespaceManager.MAX_SIZE_BYTES / 1048576)
                               )
                    );

                    return;
                }
                catch (final IOException ie)
                {
                    errors.add("file", new ActionMessage("common.error.fileIOException", filename, ie.getMessage()));

                    return;
                }
            }
            else
            {
                // Without a new upload the stored file is kept. A policy with no stored file gets
                // an error and is not saved.
                final byte[] existingFile = policy.getFile();

                if ((existingFile == null) || (existingFile.length == 0))
                {
                    errors.add("file", new ActionMessage("common.error.noFileSelected"));

                    return;
                }
            }

            // All fields are set before getSubject, so it works against the values being saved.
            policy.setService(service);
            policy.setHost(host);
            policy.setRealm(realm);
            policy.setEnabled(form.isEnabled());
            policy.setLegacyMapUser(form.isLegacyMapUser());

            // The returned subject is not used. Any exception thrown here skips persisting and
            // goes to the catch below.
            manager.getSubject(policy, false);

            policy.setDisplayName(form.getName());

            if (form.isNewKerberosPolicy())
            {
                // The reference name is assigned only when adding; an existing policy keeps its
                // reference name and only its display name changes.
                policy.setReferenceName(form.getName());
                manager.addKerberosPolicy(policy);
            }
            else
            {
                manager.modifyKerberosPolicy(policy);
            }

            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("kerberos.message.saved"));
        }
        catch (final Exception e)
        {
            // Every failure, including add or modify errors, becomes a UI error. The early returns
            // above also skip the saved message.
            WebUtils.addError(errors, e);
        }
    }
}
