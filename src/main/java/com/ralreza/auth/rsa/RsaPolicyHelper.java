package com.ralreza.auth.rsa;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.ManagerException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.FastProperties;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.rsa.authagent.authapi.AceStatusInfo;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Provision, processing and helper methods for RSA security policies
 */
public final class RsaPolicyHelper
{

    /**
     * Log files above one megabyte, as BinaryDataUnit counts it, are deleted in
     * prepareConfigFiles.
     */
    private static final int LOG_SIZE_LIMIT = (int) BinaryDataUnit.MEGABYTES.toBytes(1L);

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    private RsaPolicyHelper()
    {
    }

    /**
     * Runs a test authentication against the policy's server with placeholder credentials.
     *
     * @param policy RSA security policy
     * @throws AuthAgentException if the attempt to authenticate user via RSA
     *                            Authentication Manager fails
     * @throws IOException        if an I/O failure occurs
     */
    public static final void testAuthentication(RsaPolicy policy)
            throws AuthAgentException, IOException
    {
        final String username = "testuser";
        final String password = "********";
        // Holds any session left open when the check asks for another round, so the finally block
        // can close it.
        ProcessState state = new ProcessState();
        try
        {
            authenticate(new LoginCredentials("forum", username, password, ""), state, policy);
        }
        finally
        {
            AuthSession authSession = (AuthSession) state.getStateValue(ProcessStateKey.RSA_SECURE_ID_SESSION);
            if (authSession != null)
            {
                authSession.close();
            }
        }
    }

    /**
     * @param credentials the user's name and password
     * @param state       the process state for the challenge status
     * @param policy      the RSA policy
     * @return whether or not the user is authenticated
     * @throws AuthAgentException if the RSA agent call fails
     * @throws IOException        if an I/O failure occurs
     */
    public static final boolean authenticate(LoginCredentials credentials, ProcessState state, RsaPolicy policy)
            throws AuthAgentException, IOException
    {
        AuthSessionFactory sessionFactory = RsaAuthManager.getInstance().getSessionFactory(policy);

        final String username = credentials.getUsername();
        final String password = credentials.getPassword();

        boolean authenticated = false;

        // The session is closed only for codes 0, 1 and unknown codes; codes 2 and 5 hand it to
        // the process state for the next round, and the caller must close it.
        AuthSession authSession = sessionFactory.createUserSession();
        String[] data = new String[]{username, ManagedObjectUtil.describeWithName(policy)};
        if (LOGGER.isFineEnabled())
        {
            LOGGER.fine("RSA_POLICY_AUTHENTICATING", data);
        }

        // The user is locked on the session before the passcode is checked.
        authSession.lock(username);
        int code = authSession.check(username, password);

        switch (code)
        {
            /* The authentication was a success */
            case 0:
                // Only code 0 makes this method return true; the pending codes 2 and 5 return
                // false.
                if (LOGGER.isFineEnabled())
                {
                    LOGGER.fine("RSA_POLICY_AUTH_SUCCEEDED", data);
                }
                state.setAccessUser(new RsaCredential(username, null, policy));
                authSession.close();
                authenticated = true;
                break;

            /* The authentication was not a success */
            case 1:
                if (LOGGER.isFineEnabled())
                {
                    LOGGER.fine("RSA_POLICY_AUTH_FAILED", data);
                }
                /* Fall through */
            default:
                authSession.close();
                break;

            /* The user needs to enter the next tokencode to complete
             * the login. The session is needed again for that round,
             * so it is not closed but put into the process state. */
            case 2:
                LOGGER.info("RSA_POLICY_AUTH_NEEDS_NEXT_TOKEN", data);
                state.putState(ProcessStateKey.RSA_SECURE_ID_SESSION, authSession);
                state.putState(ProcessStateKey.RSA_SECURE_AUTH_CODE, Integer.valueOf(code));
                // Attach the RSA credential to the login credentials
                credentials.setUser(new RsaCredential(username, null, policy));
                break;

            /* The user needs to choose a new PIN. The session is needed
             * again for that round, so it is not closed but put into the
             * process state. */
            case 5:
                LOGGER.info("RSA_POLICY_AUTH_NEEDS_NEW_PIN", data);
                state.putState(ProcessStateKey.RSA_SECURE_ID_SESSION, authSession);
                state.putState(ProcessStateKey.RSA_SECURE_AUTH_CODE, Integer.valueOf(code));
                break;
        }

        // The node secret is loaded after every outcome except a plain failure, including unknown
        // codes. Errors there are only logged and never change the result.
        if (code != 1)
        {
            try
            {
                loadNodeSecret(policy);
            }
            catch (Exception e)
            {
                LOGGER.warning("RSA_POLICY_FAILED_TO_STORE_NODE_SECRET", data[1]);
            }
        }

        return authenticated;
    }

    /**
     * Gets the RSA server status
     *
     * @param policy the RSA policy
     * @return RSA server status
     * @throws RsaException if the status cannot be read
     */
    public static final RsaServerStatus getServerStatus(RsaPolicy policy)
            throws RsaException
    {
        try
        {
            // Config files are written first so the status reader finds a complete policy
            // directory; any exception comes back wrapped in RsaException.
            File configFile = prepareConfigFiles(policy);
            final File policyDir = configFile.getParentFile();

            final String dirPath = policyDir.getAbsolutePath();

            AceStatusInfo aceInfo = new AceStatusInfo(dirPath);
            String status = aceInfo.getAceStatus();

            return new RsaServerStatus(status);
        }
        catch (Exception e)
        {
            throw new RsaException(e);
        }
    }

    /**
     * Gets the RSA configuration directory
     *
     * @return RSA config directory
     */
    public static final File getRsaConfigDir()
    {
        final String basePath = XmlServer.getBaseDirectory();
        return new File(basePath + File.separator + "config" + File.separator + "rsa");
    }

    /**
     * Gets the policy directory
     *
     * @param policy the RSA policy
     * @return policy directory
     */
    public static final File getPolicyDir(RsaPolicy policy)
    {
        final File baseDir = getRsaConfigDir();
        String policyName = policy.getReferenceName();

        // The reference name is used as the directory name under config/rsa.
        return new File(baseDir, policyName);
    }

    /**
     * Prepares configuration files for the RSA Agent.
     *
     * @param policy the RSA policy
     * @return agent configuration file (rsa_api.properties)
     * @throws IOException if file I/O fails
     */
    public static final File prepareConfigFiles(RsaPolicy policy) throws IOException
    {
        File destDir = getPolicyDir(policy);
        File secret = new File(destDir, "secretid");
        File sdops = new File(destDir, "sdops.rec");
        byte[] config = policy.getServerConfiguration();
        if (config == null)
        {
            config = new byte[0];
        }
        File sdconf = new File(destDir, "sdconf.rec");

        // Create directory if not exists
        if (destDir.exists() == false)
        {
            destDir.mkdirs();
        }

        // Write sdconf.rec if missing or changed
        if (sdconf.exists() == false
                || Arrays.equals(config, FileUtils2.readBytes(sdconf)) == false)
        {
            // Wipe directory first
            FileUtils2.deleteRecursively(destDir);
            destDir.mkdirs();

            FileUtils2.writeBytes(sdconf, config, false);

            byte[] secretData = policy.getNodeSecret();
            if (secretData != null && secretData.length > 0)
            {
                FileUtils2.writeBytes(secret, secretData, false);
            }
        }

        // Rewrite sdops.rec if absent or changed
        byte[] sdopsData = policy.getSdopts();
        // A null sdopts value is written as an empty file, so the file always exists after this
        // step.
        if (sdopsData == null)
        {
            sdopsData = new byte[0];
        }
        if (sdops.exists() == false
                || Arrays.equals(sdopsData, FileUtils2.readBytes(sdops)) == false)
        {
            FileUtils2.writeBytes(sdops, sdopsData, false);
        }

        File config_file = new File(destDir, "rsa_api.properties");
        // rsa_api.properties is rebuilt on every call from the current policy values.
        if (config_file.exists())
        {
            config_file.delete();
        }

        File status_file = new File(destDir, "JAStatus.1");

        File logFile = new File(destDir, "rsa_api.log");
        File debugFile = new File(destDir, "rsa_api_debug.log");

        boolean isDebugEnabled = policy.isDebugEnabled();
        // With debug off, old agent logs are removed so no earlier debug output is kept.
        if (!isDebugEnabled)
        {
            debugFile.delete();
            logFile.delete();
        }

        FastProperties properties = createAgentProperties(isDebugEnabled);
        properties.setProperty("SDCONF_LOC", sdconf.getCanonicalPath());
        properties.setProperty("SDOPTS_LOC", sdops.getCanonicalPath());
        properties.setProperty("SDSTATUS_LOC", status_file.getCanonicalPath());
        properties.setProperty("RSA_LOG_FILE", logFile.getCanonicalPath());
        properties.setProperty("SDNDSCRT_LOC", secret.getCanonicalPath());
        properties.setProperty("RSA_DEBUG_FILE", debugFile.getCanonicalPath());

        String agentHost = policy.getRsaAgentHost();
        if (StringUtils.isEmpty((CharSequence) agentHost))
        {
            agentHost = "";
        }
        properties.setProperty("RSA_AGENT_HOST", agentHost);

        try (FileOutputStream out = new FileOutputStream(config_file))
        {
            properties.store(out, null);
        }

        // Size limits are checked after the properties are written, so an oversized log is dropped
        // before the agent next writes to it.
        if (logFile.exists() && logFile.length() > LOG_SIZE_LIMIT)
        {
            logFile.delete();
        }
        if (debugFile.exists() && debugFile.length() > LOG_SIZE_LIMIT)
        {
            debugFile.delete();
        }

        return config_file;
    }

    private static FastProperties createAgentProperties(boolean isDebugEnabled)
    {
        // One flag drives every console and debug switch; file logging stays on either way, at
        // FINEST or OFF.
        String on = isDebugEnabled ? "YES" : "NO";
        String level = isDebugEnabled
                ? Level.FINEST.getName()
                : Level.OFF.getName();
        FastProperties properties = new FastProperties();
        // 10 minutes gives "600" seconds.
        properties.setProperty("RSA_CONFIG_READ_INTERVAL", String.valueOf(TimeUnit.MINUTES.toSeconds(10L)));
        properties.setProperty("SDCONF_TYPE", "FILE");
        properties.setProperty("SDSTATUS_TYPE", "FILE");
        properties.setProperty("SDOPTS_TYPE", "FILE");
        properties.setProperty("SDNDSCRT_TYPE", "FILE");
        properties.setProperty("RSA_LOG_TO_CONSOLE", on);
        properties.setProperty("RSA_LOG_TO_FILE", "YES");
        properties.setProperty("RSA_LOG_LEVEL", level);
        properties.setProperty("RSA_ENABLE_DEBUG", on);
        properties.setProperty("RSA_DEBUG_TO_CONSOLE", on);
        properties.setProperty("RSA_DEBUG_TO_FILE", on);
        properties.setProperty("RSA_DEBUG_ENTRY", on);
        properties.setProperty("RSA_DEBUG_EXIT", on);
        properties.setProperty("RSA_DEBUG_FLOW", on);
        properties.setProperty("RSA_DEBUG_NORMAL", on);
        properties.setProperty("RSA_DEBUG_LOCATION", on);
        return properties;
    }

    /**
     * Verifies whether the specified PIN is valid according to the PIN rules of the session.
     *
     * @param pin         New PIN
     * @param authSession an object of type AuthSession
     * @return whether the PIN is valid
     * @throws AuthAgentException if the PIN rules cannot be read from the session
     */
    public static boolean isPinValid(String pin, AuthSession authSession) throws AuthAgentException
    {
        boolean pinValid = true;

        PinData pinData = authSession.getPinData();

        // Bounds are inclusive: with min 4 and max 8, "123" fails and "12345678" passes. A null
        // pin throws; an empty pin passes only if the minimum is 0.
        int pinLength = pin.length();
        int minPinLength = pinData.getMinPinLength();
        int maxPinLength = pinData.getMaxPinLength();
        if (pinLength < minPinLength || pinLength > maxPinLength)
        {
            pinValid = false;
        }
        else
        {
            boolean isAlphanumeric = pinData.isAlphanumeric();
            // A non-alphanumeric rule allows digits only. isLetterOrDigit and isDigit accept
            // Unicode letters and digits, not only ASCII.
            boolean isNumeric = !isAlphanumeric;
            for (char c : pin.toCharArray())
            {
                if (isAlphanumeric && !Character.isLetterOrDigit(c))
                {
                    pinValid = false;
                    break;
                }
                if (isNumeric && !Character.isDigit(c))
                {
                    pinValid = false;
                    break;
                }
            }
        }

        return pinValid;
    }

    public static void clearNodeSecret(RsaPolicy policy) throws ManagerException
    {
        // An empty array counts as "no secret" in loadNodeSecret, so a secretid file written later
        // is picked up again.
        policy.setNodeSecret(new byte[0]);
        File destDir = getPolicyDir(policy);
        File secret = new File(destDir, "secretid");
        if (secret.exists())
        {
            secret.delete();
        }
        RsaAuthManager.getInstance().modifyRsaPolicy(policy);
    }

    public static void loadNodeSecret(RsaPolicy policy) throws ManagerException, IOException
    {
        byte[] secretData = policy.getNodeSecret();
        // The file is read only when the policy holds no secret, so a stored secret always wins
        // over the file.
        if (secretData == null || secretData.length == 0)
        {
            File destDir = getPolicyDir(policy);
            File secret = new File(destDir, "secretid");
            if (secret.exists())
            {
                policy.setNodeSecret(FileUtils2.readBytes(secret));
                RsaAuthManager.getInstance().updateRsaPolicy(policy);
            }
        }
    }

    public static byte[] readDebugLog(RsaPolicy policy) throws IOException
    {
        File destDir = getPolicyDir(policy);
        File debugFile = new File(destDir, "rsa_api_debug.log");
        // A missing debug file yields an empty array, never null.
        byte[] debug = new byte[0];
        if (debugFile.exists())
        {
            debug = FileUtils2.readBytes(debugFile);
        }
        return debug;
    }

}
