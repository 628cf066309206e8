/*
 * Runs one PGP operation over the document held in a DataFunnel, chosen by the type of the
 * PgpPolicy that is named in this task. The execute method checks the license, resolves the policy
 * by name, and picks a file name from the request URI. It then streams the funnel through the
 * matching encryptor, decryptor, signer or verifier into either memory or an intermediate file.
 * Finally it puts the result back into the funnel. Any failure is thrown as a ProcessException.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocumentWrapper;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.pgp.PgpDecryptor;
import com.ralreza.server.security.pgp.PgpEncryptor;
import com.ralreza.server.security.pgp.PgpException;
import com.ralreza.server.security.pgp.PgpSignEncryptor;
import com.ralreza.server.security.pgp.PgpSigner;
import com.ralreza.server.security.pgp.PgpVerifier;
import com.ralreza.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Task that applies the configured PGP policy (encrypt, decrypt, sign, verify) to the document.
 */
@TaskLink(url = Pgp.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public final class Pgp extends AbstractTask
{
    /**
     * Format string with two %s slots, filled with the task list reference name and the task
     * index.
     */
    public static final String LINK_URL = "/showTaskPgp.do?taskListReferenceName=%s&index=%s";

    /**
     * Name of the PgpPolicy; execute looks it up through SecurityPolicyManager on every run, so it
     * is not resolved when it is set.
     */
    private String _pgpPolicy;

    public Pgp()
    {
    }

    @DependsOn(type = PgpPolicy.class)
    public String getPgpPolicy()
    {
        return _pgpPolicy;
    }

    public void setPgpPolicy(String pgpPolicy)
    {
        _pgpPolicy = pgpPolicy;
    }

    @Override
    public Map<String,String> getDisplayParameterMap()
    {
        Map<String,String> parameterMap = super.getDisplayParameterMap();
        parameterMap.put(LOGGING.getString("TASK_ON_ERROR"), LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
        parameterMap.put(LOGGING.getString("TASK_PGP_POLICY"), getPgpPolicy());
        return parameterMap;
    }

    @Override
    public void execute(DataFunnel funnel, final ProcessState state)
            throws ProcessException
    {
        // error always throws, so an unlicensed server never reaches the funnel.
        if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.FTP_PGP))
            error("PRXFTP_NOT_LICENSED");

        InputStream input = null;
        OutputStream output = null;
        DocumentWrapper doc = null;
        try
        {
            // An empty funnel is left untouched and nothing is logged.
            if (!funnel.isEmpty()) {
                PgpPolicy pgpPolicy = SecurityPolicyManager.getInstance().getPgpPolicy(getPgpPolicy());
                // The size picks the output sink and is also reported in the success log; a size
                // equal to the limit still stays in memory.
                long size = funnel.getSize();
                // Large documents are written to an intermediate file instead of memory.
                boolean useIntermediateFile =  size > IdpManager.DEFAULT_MAX_XML_SIZE;
                // The last path segment becomes the file name passed to the encrypt and sign
                // calls. For "/in/report.txt" that is "report.txt", and "/in/" gives "in" because
                // split drops trailing empty strings. "/" yields an empty array, so the name falls
                // back to "file.ext".
                String[] elements = state.getRequestUri().split("/");
                String baseFilename = "";

                if (elements.length > 0)
                    baseFilename = elements[elements.length - 1];

                if (StringUtils.isEmpty((CharSequence) baseFilename))
                    baseFilename = "file.ext";

                // Throws when the policy name does not resolve; the file name work above runs
                // before this check.
                if (pgpPolicy == null)
                    error("PRXFTP_NO_PGP_POLICY");

                input = funnel.getStream();

                // The output goes either to the DocumentWrapper's file, sized from the input, or
                // to a byte buffer. Whichever is chosen decides how the result is handed back
                // below.
                if (useIntermediateFile) {
                    doc = new DocumentWrapper(size);
                    output = new FileOutputStream(doc.getDocumentFile());
                } else {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    output = outputStream;
                }

                // Types 1 and 5 both call decrypt and differ only in its fifth argument. Any type
                // outside 0 to 5 throws.
                switch (pgpPolicy.getPolicyType())
                {
                case 0:
                    PgpEncryptor.encrypt(input, output, pgpPolicy, false, baseFilename, state, funnel);
                    break;

                case 1:
                    PgpDecryptor.decrypt(input, output, pgpPolicy, false, true, state);
                    break;

                case 2:
                    PgpVerifier.verify(input, output, pgpPolicy, false, state);
                    break;

                case 3:
                    PgpSigner.sign(input, output, pgpPolicy, false, baseFilename, state);
                    break;

                case 4:
                    PgpSignEncryptor.signEncrypt(input, output, pgpPolicy, false, baseFilename, state);
                    break;

                case 5:
                    PgpDecryptor.decrypt(input, output, pgpPolicy, false, false, state);
                    break;

                default:
                    error("PRXFTP_UNSUPPORTED_PGP_TYPE");
                }

                // For the file path, the wrapper is synced first and becomes the funnel source's
                // body resource. The funnel is then reopened on that document.
                if (useIntermediateFile) {
                    doc.syncDocument();
                    funnel.getSource().setBodyResource(doc.getDocumentResource());
                    funnel.setStream(doc.openDocumentStream());
                }
                else {
                    funnel.setBytes(((ByteArrayOutputStream)output).toByteArray());
                }

                if (SYSTEM_LOG.isFineEnabled())
                {
                    final Object[] args = getLogArguments(pgpPolicy, size);
                    SYSTEM_LOG.info("PGP_SUCCESS", args);
                }
            }
        }
        catch (DataFunnelExportException | PgpException | IOException e)
        {
            // The intermediate document is reset before the failure is wrapped, so a half-written
            // result is not left in the wrapper.
            if (doc != null)
                doc.reset();

            throw new ProcessException(e);
        }
        finally
        {
            // Both streams are closed even on failure, and close errors are ignored so they cannot
            // hide the original exception.
            if (input != null) try { input.close(); } catch (IOException ignored) { }
            if (output != null) try { output.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Order: policy type text, key aliases, ASCII armor yes/no, compatible format yes/no, input
     * size.
     */
    private static Object[] getLogArguments(PgpPolicy pgpPolicy, long size)
    {
        return new Object[]
        {
                pgpPolicy.getPolicyTypeString(),
                pgpPolicy.getAllKeyAliases(),
                LogUtils.yesNo(pgpPolicy.isUseAsciiArmor()),
                LogUtils.yesNo(pgpPolicy.getGenerateCompatibleFormat()),
                Long.valueOf(size)
        };
    }

    /**
     * Never returns normally; the key is turned into a localized message.
     */
    private static void error(String key)
    throws ProcessException
    {
        throw new ProcessException(LOGGING.getString(key));
    }

    @Override
    public String getTaskName()
    {
        return LOGGING.getString("TL_TASK_PGP");
    }

    @Override
    public boolean supportsStreaming()
    {
        // Not streaming, because execute reads the whole funnel and then replaces its content.
        return false;
    }

    @Override
    public Pgp clone()
    {
        return (Pgp)super.clone();
    }
}
