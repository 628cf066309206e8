/*
 * Wraps nCipher SDK calls behind static methods for checking keystore types, running module and
 * Security World lifecycle operations, building text reports from enquiry and statistics commands,
 * and handling the kmdata world file. Each HSM operation opens its own NFConnection, refreshes a
 * SecurityWorld or sends a marshalled command through sendCommand, checks the reply status, and
 * closes the connection at once in a finally block. SDK and connection exceptions come back as
 * NfastException. Most HSM entry points are static synchronized, so they take turns on the class
 * monitor. That same lock guards the lazily filled cachedHknso, the only mutable static state.
 */
package com.ralreza.server.security.hsm.nfast;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.security.crypto.JceProvider;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HexUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ncipher.jutils.HexFunctions;
import com.ncipher.km.nfkm.MInitialiseParams;
import com.ncipher.km.nfkm.Module;
import com.ncipher.km.nfkm.SWInitialiseParams;
import com.ncipher.km.nfkm.SecurityWorld;
import com.ncipher.km.nfkm.Slot;
import com.ncipher.nfast.NFException;
import com.ncipher.nfast.NFUtils;
import com.ncipher.nfast.connect.ClientException;
import com.ncipher.nfast.connect.CommandTooBig;
import com.ncipher.nfast.connect.ConnectionClosed;
import com.ncipher.nfast.connect.ConnectionFailed;
import com.ncipher.nfast.connect.HaveOutstandingRequests;
import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.marshall.M_Cmd_Args_ClearUnit;
import com.ncipher.nfast.marshall.M_Cmd_Args_NewEnquiry;
import com.ncipher.nfast.marshall.M_Cmd_Args_StatEnumTree;
import com.ncipher.nfast.marshall.M_Cmd_Args_StatGetValues;
import com.ncipher.nfast.marshall.M_Cmd_Reply_NewEnquiry;
import com.ncipher.nfast.marshall.M_Cmd_Reply_StatEnumTree;
import com.ncipher.nfast.marshall.M_Cmd_Reply_StatGetValues;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_EnqVer;
import com.ncipher.nfast.marshall.M_EnqVer_Data_Five;
import com.ncipher.nfast.marshall.M_EnqVer_Data_Four;
import com.ncipher.nfast.marshall.M_EnqVer_Data_One;
import com.ncipher.nfast.marshall.M_EnqVer_Data_Six;
import com.ncipher.nfast.marshall.M_EnqVer_Data_Three;
import com.ncipher.nfast.marshall.M_EnqVer_Data_Two;
import com.ncipher.nfast.marshall.M_EnquiryDataFive;
import com.ncipher.nfast.marshall.M_EnquiryDataFour;
import com.ncipher.nfast.marshall.M_EnquiryDataOne;
import com.ncipher.nfast.marshall.M_EnquiryDataSix;
import com.ncipher.nfast.marshall.M_EnquiryDataThree;
import com.ncipher.nfast.marshall.M_EnquiryDataTwo;
import com.ncipher.nfast.marshall.M_FeatureInfo;
import com.ncipher.nfast.marshall.M_ImpathKXGroup;
import com.ncipher.nfast.marshall.M_KMLType;
import com.ncipher.nfast.marshall.M_KeyType;
import com.ncipher.nfast.marshall.M_ModuleID;
import com.ncipher.nfast.marshall.M_Reply;
import com.ncipher.nfast.marshall.M_SEEMachineType;
import com.ncipher.nfast.marshall.M_StatID;
import com.ncipher.nfast.marshall.M_StatInfo;
import com.ncipher.nfast.marshall.M_StatNodeTag;
import com.ncipher.nfast.marshall.M_Word;
import com.ncipher.nfast.marshall.M_wrap_vec_ASCIIString;
import com.ncipher.nfast.marshall.MarshallTypeError;
import com.ncipher.provider.FirmwareAutodetect;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.zip.ZipOutputStream;

/**
 * Hides the details of interaction with the nCipher SDK.
 */
public final class SecurityWorldManager {

    public static final int SMALL_BUFFER_SIZE = 512;
    public static final int LARGE_BUFFER_SIZE = 4096;
    /**
     * Used as the module number: commands build M_ModuleID(UNIT_SIZE) and worlds call
     * getModule(UNIT_SIZE), so every operation here targets module 1, and the enquiry report
     * header prints "Module #1".
     */
    public static final int UNIT_SIZE = 1;
    public static final int SMALL_CHUNK_SIZE = 512;
    public static final int LARGE_CHUNK_SIZE = 4096;

    /**
     * The path is built with File.separator from the file-system root, so with '/' it reads
     * /forum/nfast; the bin, sbin, init script and kmdata paths below all extend this prefix.
     */
    public static final String NFAST_HOME      = File.separator + "forum" + File.separator + "nfast";
    public static final String NFAST_BIN_DIR   = NFAST_HOME + File.separator + "bin";
    public static final String NFAST_SBIN_DIR  = NFAST_HOME + File.separator + "sbin";
    public static final String INIT_SCRIPT_DIR = NFAST_SBIN_DIR + File.separator + "init.d-ncipher";

    public static final String KEY_FILE_PREFIX = "key_jcecsp_";

    public static final String KMDATA_DIR_NAME  = "kmdata";
    public static final String KMDATA_DIR       = NFAST_HOME  + File.separator + KMDATA_DIR_NAME;
    public static final String LOCAL_DIR_NAME   = "local";
    public static final String LOCAL_DIR        = KMDATA_DIR  + File.separator + LOCAL_DIR_NAME;
    public static final String WORLD_DIR_NAME   = "world";
    /**
     * WORLD_DIR is the full path of the world file that readWorldFile and writeWorldFile use,
     * while LOCAL_WORLD_PATH holds the same kmdata/local/world tail as a relative path without
     * NFAST_HOME.
     */
    public static final String WORLD_DIR        = LOCAL_DIR   + File.separator + WORLD_DIR_NAME;
    public static final String LOCAL_WORLD_PATH = KMDATA_DIR_NAME + File.separator + LOCAL_DIR_NAME + File.separator + WORLD_DIR_NAME;


    public static final String TMP_DIR            = File.separator  + "tmp";
    public static final String IMPORT_WORLD_NAME  = "IMPORTWORLD";
    /**
     * Resolves to the IMPORTWORLD entry under the root-level tmp directory, built with the
     * platform separator in the same way as the paths above.
     */
    public static final String IMPORT_WORLD_DIR   = TMP_DIR         + File.separator + IMPORT_WORLD_NAME;

    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * Internal state codes returned by getSecurityWorldState, with -1 for an unrecognised pattern;
     * they are not the hardware flag bits, which use the FLAG_BIT_* masks below.
     */
    private static final int MODE_OPERATIONAL = 0x00;
    private static final int MODE_MAINTENANCE = 0x01;
    private static final int MODE_INITIALISED = 0x02;

    /**
     * ORed together, these give the mask 4|8|16|32 = 60, which isolates the mode bits of the
     * level-one enquiry flags in describeModuleMode and getSecurityWorldState.
     */
    private static final int FLAG_BIT_4  = 4;
    private static final int FLAG_BIT_8  = 8;
    private static final int FLAG_BIT_16 = 16;
    private static final int FLAG_BIT_32 = 32;

    /**
     * Column width for stat descriptions: a 12-character description gets its one separating space
     * plus 8 padding spaces, so values line up; descriptions of 20 characters or more get only the
     * single space.
     */
    private static final int PAD_WIDTH = 20;

    /**
     * isProtectionEnabled reports false only when the system property "protect" equals "module";
     * an unset property or any other value counts as protected.
     */
    private static final String PROTECT_PROPERTY = "protect";
    private static final String MODULE_PROPERTY  = "module";

    /**
     * Each half of the split check-in time is padded to 8 hex digits, the width of a 32-bit value,
     * so high and low print side by side as one 16-digit number.
     */
    private static final int HEX_DIGITS_PER_LONG = 8;

    /**
     * Shift amount for the 16.16 fixed-point stat values; applied twice, it moves the check-in
     * time's high word up 32 bits.
     */
    private static final int COUNT_16           = 16;
    private static final int MILLIS_PER_SECOND  = 1000;

    /**
     * These match the enquiry reply version numbers that buildEnquiryReport switches on to pick
     * the right data class.
     */
    private static final int ENUM_ONE   = 1;
    private static final int ENUM_TWO   = 2;
    private static final int ENUM_THREE = 3;
    private static final int ENUM_FOUR  = 4;
    private static final int ENUM_FIVE  = 5;
    private static final int ENUM_SIX   = 6;
    private static final int ENUM_SEVEN = 7;

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Entries are stored in lower case and lookups lower-case their input, so type matching
     * ignores case: "NCIPHER.SWORLD" and "nCipher.sworld" both match.
     */
    private static final Set<String> SUPPORTED_KEYSTORE_TYPES = new HashSet<>();
    static {
        SUPPORTED_KEYSTORE_TYPES.add("nCipher.sworld".toLowerCase());
    }

    /**
     * Preference key that markInitialised writes under the ConfigurationManager node.
     */
    private static final String SW_INITIALIZED_KEY = "SW-Initialized";

    /**
     * Assigned only in getHknso, and only with a value that has a non-zero byte; once set, it
     * lasts as long as the class and every later getHknso call returns it without talking to the
     * module.
     */
    private static byte[] cachedHknso;

    // Prevent instantiation
    private SecurityWorldManager() {
        // Only static members exist; the private constructor stops instances from being made.
        super();
    }

    /**
     * Check whether the default keystore type is supported.
     * @return true if the default keystore type is supported, otherwise false
     */
    public static boolean isDefaultKeyStoreProtected() {
        // Relies on KeyStore.getDefaultType, which comes from the keystore.type security property,
        // so the result changes with JVM security configuration, not with HSM state.
        return isSupportedKeyStoreType(KeyStore.getDefaultType());
    }

    /**
     * Get whether the nCipher provider is installed.
     * <p>
     * Note: the presence of the nCipher provider does not guarantee that the
     * hardware is functioning.
     *
     * @return true if the nCipher provider is installed, otherwise false.
     */
    public static boolean isNCipherProviderInstalled() {
        // Looks the provider up by the registered name held in JceProvider.NCIPHER; a null lookup
        // means the provider is not registered in this JVM.
        return Security.getProvider(JceProvider.NCIPHER.getProviderName()) != null;
    }

    /**
     * Check whether a keystore is protected through the SecurityWorld.
     * @param keyStore Reference to a KeyStore instance
     * @throws IllegalArgumentException if the keystore type is not supported
     * @return true if the keystore is protected, otherwise false if it is not
     */
    public static boolean isProtectionEnabled(final KeyStore keyStore) {
        // Rejects unsupported types before the property check, so a protection answer is only ever
        // given for a Security World keystore.
        if (!supportsKeyStore(keyStore)) {
            throw new IllegalArgumentException("Unsupported KeyStore type: " + keyStore.getType());
        }
        return !MODULE_PROPERTY.equals(System.getProperty(PROTECT_PROPERTY));
    }

    /**
     * Check whether a KeyStore instance is of a supported type.
     * @param keyStore Reference to a KeyStore instance
     * @return true if the keystore type is supported, otherwise false
     */
    public static boolean supportsKeyStore(final KeyStore keyStore) {
        return isSupportedKeyStoreType(keyStore.getType());
    }

    /**
     * Check whether a keystore type is supported.
     * @param type Keystore type
     * @return true if the keystore type is supported, otherwise false
     */
    public static boolean isSupportedKeyStoreType(final String type) {
        // The lookup lower-cases its argument first, so a null type throws NullPointerException
        // instead of returning false.
        return SUPPORTED_KEYSTORE_TYPES.contains(type.toLowerCase());
    }

    /**
     * Check whether a keystore type is supported
     * @param type Keystore type
     * @return always false
     * @throws IllegalArgumentException if the keystore type is not supported
     */
    public static boolean requireSupportedKeyStoreType(final String type) {
        if (!isSupportedKeyStoreType(type)) {
            throw new IllegalArgumentException("Unsupported KeyStore type: " + type);
        }
        return false;
    }

    /**
     * getSecurityWorldState folds both the initialisation and pre-initialisation flag patterns
     * into MODE_INITIALISED, so both make this true.
     */
    public static synchronized boolean isInitialised() throws NfastException {
        return getSecurityWorldState() == MODE_INITIALISED;
    }

    /**
     * True for maintenance, for initialised, and for the -1 code an unrecognised flag pattern
     * produces, so any unknown state counts as not operational.
     */
    public static synchronized boolean isModuleNotOperational() throws NfastException {
        return getSecurityWorldState() != MODE_OPERATIONAL;
    }

    /**
     * Sends a raw command with code 70 for module 1 over a fresh default connection, instead of
     * going through the nfkm Module API.
     */
    public static synchronized void clearUnit() throws NfastException {
        final NFConnection connection = openDefaultConnection();

        try {
            final M_Cmd_Args_ClearUnit clearUnitArgs = new M_Cmd_Args_ClearUnit();
            clearUnitArgs.module = new M_ModuleID(UNIT_SIZE);
            final M_Command command = new M_Command();
            command.cmd   = 70L;
            command.args  = clearUnitArgs;
            command.flags = 0;

            final M_Reply reply = sendCommand(connection, command);

            // Status 0 and status 21 both count as success; any other status raises NfastException
            // with the SDK's error text for that status and error info.
            if ((reply.status != 0) && (reply.status != 21)) {
                throw new NfastException(ResourceBundleWrapper.LOGGING.getString("NFU_ERROR_DURING_CLEARUNIT", NFUtils.errorString(reply.status, reply.errorinfo)));
            }
        } finally {
            try {
                // Closes immediately; HaveOutstandingRequests is swallowed so a close problem
                // never replaces the method's result or the exception already being thrown. Every
                // method below uses the same close pattern.
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * The world is loaded and module 1 is refreshed with update before erase, so erase works on
     * current module state; the callback is given both to the world and to erase.
     */
    public static synchronized void eraseModule(final HsmCallback callback) throws NfastException {
        final NFConnection connection = openDefaultConnection();
        try {
            final SecurityWorld securityWorld = loadSecurityWorld(callback, connection);
            final Module        module        = securityWorld.getModule(UNIT_SIZE);
            module.update();
            module.erase(callback);
        } catch (final NFException e) {
            throw new NfastException(e);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * Every operation uses connection argument 3 except getModuleDescription, which opens with 2.
     */
    private static NFConnection openDefaultConnection() throws NfastException {
        return openConnection(3);
    }

    /**
     * Turns the two connection-creation exceptions into NfastException so callers handle a single
     * exception type.
     */
    private static NFConnection openConnection(final int i) throws NfastException {
        try {
            return new NFConnection(i);
        } catch (final ConnectionFailed | ClientException e) {
            throw new NfastException(e);
        }
    }

    /**
     * The threshold is used twice: as the KM threshold and as the quorum in setSharingParameters,
     * so threshold 2 with totalShares 3 gives a 2-of-3 card set. Key recovery is switched on;
     * passphrase recovery, SEE debug, FIPS and the four optional keys are all off. Module
     * parameters forbid remote shares.
     */
    public static synchronized void initialiseSecurityWorld(final int threshold, final int totalShares, final HsmCallback callback) throws NfastException {
        final NFConnection connection = openDefaultConnection();

        try {
            final SecurityWorld  securityWorld  = loadSecurityWorld(callback, connection);
            final Module         module         = securityWorld.getModule(UNIT_SIZE);
            module.update();

            final SWInitialiseParams securityWorldInitParams = new SWInitialiseParams();
            securityWorldInitParams.allowKeyRecovery(true);
            securityWorldInitParams.allowPPRecovery(false);
            securityWorldInitParams.allowSeeDebugAlways(false);
            securityWorldInitParams.createFTOKey(false, UNIT_SIZE);
            securityWorldInitParams.createNVRamKey(false, UNIT_SIZE);
            securityWorldInitParams.createRTCKey(false, UNIT_SIZE);
            securityWorldInitParams.createSeeDebugKey(false, UNIT_SIZE);
            securityWorldInitParams.setFips(false);
            securityWorldInitParams.setKMThreshold(threshold);
            securityWorldInitParams.setSharingParameters(threshold, totalShares);
            securityWorldInitParams.setProtectionMode(M_KeyType.toString(30L));
            final MInitialiseParams moduleInitParams   = new MInitialiseParams();
            moduleInitParams.allowRemoteShares(false);

            securityWorld.initialise(module, securityWorldInitParams, moduleInitParams, callback);

        } catch (final NFException e) {
            throw new NfastException(e);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * The world is refreshed with update before it is returned, so callers can query modules and
     * slots at once; SDK failures from construction or update propagate as NFException for the
     * caller to wrap.
     */
    private static SecurityWorld loadSecurityWorld(final HsmCallback callback, final NFConnection connection) throws NFException {
        final SecurityWorld securityWorld = new SecurityWorld(connection, callback);
        securityWorld.update();
        return securityWorld;
    }

    /**
     * Reinitialises module 1 in the current world with remote shares forbidden, after refreshing
     * the module with update.
     */
    public static synchronized void initialiseModule(final HsmCallback callback) throws NfastException {
        final NFConnection connection = openDefaultConnection();

        try {
            final SecurityWorld securityWorld = loadSecurityWorld(callback, connection);
            final Module        module        = securityWorld.getModule(UNIT_SIZE);
            module.update();
            final MInitialiseParams mInitialiseParams = new MInitialiseParams();
            mInitialiseParams.allowRemoteShares(false);
            module.initialise(mInitialiseParams, callback);
        } catch (final NFException e) {
            throw new NfastException(e);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * Works on the first slot of the first module; an empty module or slot array throws
     * ArrayIndexOutOfBoundsException. The callback is asked for an admin card for "changepp"
     * before changePP runs on the same slot.
     */
    public static synchronized void changePassphrase(final HsmCallback callback) throws NfastException {
        final NFConnection connection = openDefaultConnection();
        try {
            final SecurityWorld securityWorld = loadSecurityWorld(callback, connection);
            final Slot slot = securityWorld.getModules()[0].getSlots()[0];
            callback.reqCardCallBack("admin", "changepp", 0, slot);
            securityWorld.changePP(slot, callback);
        } catch (final NFException e) {
            throw new NfastException(e);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * Same slot choice as changePassphrase, but the card request names the "load" action and
     * checkPP only checks the passphrase.
     */
    public static synchronized void verifyPassphrase(final HsmCallback callback) throws NfastException {
        final NFConnection connection = openDefaultConnection();

        try {
            final SecurityWorld securityWorld = loadSecurityWorld(callback, connection);
            final Slot slot = securityWorld.getModules()[0].getSlots()[0];
            callback.reqCardCallBack("admin", "load", 0, slot);
            securityWorld.checkPP(slot, callback);
        } catch (final NFException e) {
            throw new NfastException(e);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }


    /**
     * The card request uses "any" instead of "admin", so the callback is told any card may be
     * presented for erasing. The world here is built from the callback alone and refreshed with
     * update.
     */
    public static synchronized void eraseCard(final HsmCallback callback) throws NfastException {
        final NFConnection connection = openDefaultConnection();

        try {
            final SecurityWorld securityWorld = new SecurityWorld(callback);
            securityWorld.update();
            final Slot slot = securityWorld.getModules()[0].getSlots()[0];
            callback.reqCardCallBack("any", "erase", 0, slot);
            securityWorld.eraseCard(slot);
        } catch (final NFException e) {
            throw new NfastException(e);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * No card request is sent before replaceAdminCardSet here, unlike the passphrase methods; the
     * callback is passed straight to the SDK call.
     */
    public static synchronized void replaceAdminCards(final HsmCallback callback) throws NfastException {
        final NFConnection connection = openDefaultConnection();

        try {
            final SecurityWorld securityWorld = loadSecurityWorld(callback, connection);
            final Slot slot = securityWorld.getModules()[0].getSlots()[0];
            securityWorld.replaceAdminCardSet(slot, callback);
        } catch (final NFException e) {
            throw new NfastException(e);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * Builds the world with a null callback, so no operator interaction is set up; if module 1 is
     * missing, ready stays false, and SDK failures raise NfastException instead of returning
     * false.
     */
    public static synchronized boolean isModuleUsable() throws NfastException {
        boolean ready    = false;
        final  NFConnection connection = openDefaultConnection();

        try {
            final SecurityWorld securityWorld = new SecurityWorld(connection, null);
            securityWorld.update();
            final Module module = securityWorld.getModule(UNIT_SIZE);
            if (module != null) {
                module.update();
                ready = module.isUsable();
            }
        } catch (final NFException e) {
            throw new NfastException(e);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
        return ready;

    }

    public static synchronized String getModuleDescription() throws NfastException {
        // Opens with connection argument 2, not the default 3, and hands the connection to
        // buildEnquiryReport, which does all of the work.
        final NFConnection connnection = openConnection(2);
        try {
            return buildEnquiryReport(connnection);
        } finally {
            try {
                connnection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * Walks three root stat nodes, tags 1, 2 and 3, over one shared connection. Each root prints a
     * "+name:" header with no indent, followed by its subtree from enumerateStatTree. A root whose
     * command returns status 4 adds only its header line.
     */
    public static synchronized String getStatisticsReport() throws NfastException {
        final StringBuilder buffer = new StringBuilder();
        final NFConnection connection = openDefaultConnection();
        final M_Word[] nodeTags = {
                new M_Word(1L),
                new M_Word(2L),
                new M_Word(3L)
        };
        try {
            for (final M_Word nodeTag : nodeTags) {
                final M_Word[] path = new M_Word[1];
                path[0] = nodeTag;
                buffer.append("+").append(M_StatNodeTag.toString(path[0].value)).append(":\n");
                buffer.append(enumerateStatTree(connection, path));
            }
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
        return buffer.toString();
    }

    /**
     * Recursively discover a portion of the SDK stat tree and accumulate
     * descriptions in the values in a StringBuilder.
     *
     * @param connection NFastConnection reference
     * @param path M_Word array describing a node in the stat tree
     * @return String
     *
     * @throws NfastException
     */
    private static String enumerateStatTree(final NFConnection connection, final M_Word[] path) throws NfastException {

        // Works by depth-first recursion: command 80 lists the subnodes under path, and each
        // subnode gets a path one element longer. A node without subnodes is a leaf, and its
        // values come from readStatValues. Indentation is three spaces per element of the parent
        // path, so children of a root are indented by 3 and grandchildren by 6.
        final StringBuilder buffer = new StringBuilder();

        final M_Cmd_Args_StatEnumTree args = new M_Cmd_Args_StatEnumTree();
        final M_Command  command      = new M_Command();
        args.flags        = 0;
        args.path_tags    = path;
        command.cmd   = 80L;
        command.args  = args;
        command.flags = 0;

        final M_Reply reply = sendCommand(connection, command);

        if (reply.status == 0) {

            M_Cmd_Reply_StatEnumTree enumTree;

            enumTree = (M_Cmd_Reply_StatEnumTree) reply.reply;

            if ((enumTree.subnodetags != null) && (enumTree.subnodetags.length != 0)) {

                final M_Word[] subtags  = enumTree.subnodetags;
                // When reply flag bit 4 is set, subnode tags are plain numbers and print as "#5"
                // instead of a name looked up through M_StatNodeTag.
                final boolean  numeric = ((enumTree.flags & 4L) != 0);

                for (final M_Word subtag : subtags) {
                    final M_Word[] subPath = new M_Word[(path.length+1)];
                    // The parent path is copied into a new array, not changed in place, so each
                    // sibling in the loop starts from the same prefix.
                    System.arraycopy(path, 0, subPath, 0, path.length);
                    subPath[path.length] = subtag;

                    for (final M_Word aPath : path) {
                        buffer.append("   ");
                    }

                    buffer.append("+");

                    if (numeric) {
                        buffer.append("#").append(subtag.value);
                    } else {
                        buffer.append(M_StatNodeTag.toString(subtag.value));
                    }

                    buffer.append(":\n");

                    buffer.append(enumerateStatTree(connection, subPath));
                }
            } else {
                buffer.append(readStatValues(connection, path));
            }
        } else if (reply.status != 4) {
            throw new NfastException(ResourceBundleWrapper.LOGGING.getString("NFU_ERROR_DURING_STATNUMTREE", NFUtils.errorString(reply.status, reply.errorinfo)));
        }

        return buffer.toString();
    }

    /**
     * Retrieves the statistics for a given node in the stats tree.
     *
     * @param connection NFastConnection reference
     * @param path Path (prefix) containing statistics
     * @return String containing formatted values
     * @throws NfastException
     */
    private static String readStatValues(final NFConnection connection, final M_Word[] path) throws NfastException {

        // Sends command 81 with argument flags 1 for the leaf path, then prints one line per
        // returned stat. values[i] is read alongside statinfos[i], so the two arrays are expected
        // to match in length. Each value is formatted by its stat flags: fixed-point, IP address,
        // index into a strings table, or plain number.
        final StringBuilder buffer = new StringBuilder();
        final M_Cmd_Args_StatGetValues args    = new M_Cmd_Args_StatGetValues();
        final M_Command command = new M_Command();

        args.flags      = 1L;
        args.path_tags  = path;
        command.cmd     = 81L;
        command.args    = args;
        command.flags   = 0;

        final M_Reply reply     = sendCommand(connection, command);

        if (reply.status == 0) {

            final M_Cmd_Reply_StatGetValues statValues    = (M_Cmd_Reply_StatGetValues) reply.reply;
            final M_StatInfo[]              statInfos;
            final M_Word[]                  values;
            final M_wrap_vec_ASCIIString    strings;
            final boolean hasStringsTable;

            statInfos = statValues.statinfos;
            values    = statValues.values;
            strings   = statValues.strings;

            // The strings table is used only if reply flag bit 1 is set and both the wrapper and
            // its array are present; otherwise bit 0x20 values print as raw numbers.
            hasStringsTable =
                    (statValues.flags & 1) != 0  &&
                            strings != null && strings.v != null;

            for (int i = 0; i < statInfos.length; i++) {

                final String desc = M_StatID.toString(statInfos[i].id);
                final long   flags = statInfos[i].flags;
                final long   value = values[i].value;

                for (final M_Word aPath : path) {
                    buffer.append("   ");
                }

                buffer.append("-").append(desc).append(" ");

                // Pads up to PAD_WIDTH; when the description is 20 characters or longer the bound
                // is zero or negative and the loop adds nothing.
                for (int ch = 0; ch < (PAD_WIDTH - desc.length()); ch++) {
                    buffer.append(" ");
                }

                if ((flags & 2) != 0) {
                    //
                    //  Fixed-point value with 16 fractional bits, shown with two decimals
                    //
                    buffer.append(value >> COUNT_16).append(".");
                    // The integer part is value >> 16 and the fraction is the low 16 bits scaled
                    // to hundredths: 0x18000 prints as "1.50", since 0x8000 * 100 >> 16 = 50.
                    buffer.append(String.format("%02d", (((value & 0xFFFF) * 100) >> COUNT_16)));
                } else if ((flags & 0x10) != 0) {
                    //
                    //  Special case - it's an IP address
                    //
                    if (value == 0) {
                        buffer.append("(local)");
                    } else {
                        // A zero address prints as "(local)"; any other value is cast to int and
                        // formatted by AddressValidator.intToIp.
                        buffer.append(AddressValidator.intToIp((int) value));
                    }
                } else if (((flags & 0x20) != 0) && hasStringsTable &&
                        (value < strings.v.length) &&
                        (strings.v[(int) value] != null) &&
                        (strings.v[(int) value].s != null)) {
                    //
                    //  It's a value where item number indexes into
                    //  the "strings" table in the reply.
                    //
                    buffer.append(strings.v[(int) value].s);
                } else {
                    // Fallback for values with none of the handled flags, and for string-indexed
                    // values whose index is out of range or whose entry is missing.
                    buffer.append(value);
                }

                buffer.append("\n");
            }
        } else if (reply.status != 4) {
            // As in enumerateStatTree, status 4 yields an empty string instead of an error.
            throw new NfastException(ResourceBundleWrapper.LOGGING.getString("NFU_ERROR_DURING_STATGETVALUES", NFUtils.errorString(reply.status, reply.errorinfo)));
        }

        return buffer.toString();
    }

    /**
     * Only marshalling, closed-connection, client and command-size exceptions are wrapped; the
     * reply status is not checked here, so each caller must test reply.status itself.
     */
    public static M_Reply sendCommand(final NFConnection connection, final M_Command command) throws NfastException {

        M_Reply reply;
        try {
            reply = connection.transact(command);
        } catch (final MarshallTypeError | ConnectionClosed | ClientException | CommandTooBig e) {
            throw new NfastException(e);
        }
        return reply;
    }

    /**
     * Sends enquiry command 53 asking for reply level 6 from module 1, then prints each data level
     * the reply actually carries. The reply version decides which data blocks exist: the switch
     * casts enquiry.data to the matching class and takes levels one up to that version. An unknown
     * version leaves all blocks null, so only the header, reply flags and level lines appear.
     */
    private static String buildEnquiryReport(final NFConnection connection) throws NfastException {

        final StringBuilder buffer = new StringBuilder();

        buffer.append("\n");
        buffer.append("Module #").append(UNIT_SIZE).append(":\n");

        final M_Command command = new M_Command(53L,
                0, new M_Cmd_Args_NewEnquiry(0L, 6, new M_ModuleID(UNIT_SIZE)));

        final M_Reply reply = sendCommand(connection, command);

        // Unlike the stat commands, any non-zero status here, status 4 included, raises
        // NfastException.
        if (reply.status != 0) {
            throw new NfastException(ResourceBundleWrapper.LOGGING.getString("NFU_ERROR_DURING_NEWENQUIRY", NFUtils.errorString(reply.status, reply.errorinfo)));
        }

        final M_Cmd_Reply_NewEnquiry enquiry = (M_Cmd_Reply_NewEnquiry) reply.reply;

        buffer.append(formatFlags(" enquiry reply flags ", enquiry.flags, M_Cmd_Reply_NewEnquiry.class));
        buffer.append(describeEnquiryVersion(enquiry.version));

        M_EnquiryDataOne   enquiryOne   = null;
        M_EnquiryDataTwo   enquiryTwo   = null;
        M_EnquiryDataThree enquiryThree = null;
        M_EnquiryDataFour  enquiryFour  = null;
        M_EnquiryDataFive  enquiryFive  = null;
        M_EnquiryDataSix   enquirySix   = null;

        switch ((int) enquiry.version) {
            case ENUM_SIX :
                final M_EnqVer_Data_Six sixData = (M_EnqVer_Data_Six) enquiry.data;
                enquiryOne   = sixData.one;
                enquiryTwo   = sixData.two;
                enquiryThree = sixData.three;
                enquiryFour  = sixData.four;
                enquiryFive  = sixData.five;
                enquirySix   = sixData.six;
                break;

            case ENUM_FIVE :
                final M_EnqVer_Data_Five fiveData = (M_EnqVer_Data_Five) enquiry.data;
                enquiryOne   = fiveData.one;
                enquiryTwo   = fiveData.two;
                enquiryThree = fiveData.three;
                enquiryFour  = fiveData.four;
                enquiryFive  = fiveData.five;
                break;

            case ENUM_FOUR :
                final M_EnqVer_Data_Four fourData = (M_EnqVer_Data_Four) enquiry.data;
                enquiryOne   = fourData.one;
                enquiryTwo   = fourData.two;
                enquiryThree = fourData.three;
                enquiryFour  = fourData.four;
                break;

            case ENUM_THREE :
                final M_EnqVer_Data_Three threeData = (M_EnqVer_Data_Three) enquiry.data;
                enquiryOne   = threeData.one;
                enquiryTwo   = threeData.two;
                enquiryThree = threeData.three;
                break;

            case ENUM_TWO :
                final M_EnqVer_Data_Two twoData = (M_EnqVer_Data_Two) enquiry.data;
                enquiryOne = twoData.one;
                enquiryTwo = twoData.two;
                break;

            case ENUM_ONE :
                final M_EnqVer_Data_One oneData = (M_EnqVer_Data_One) enquiry.data;
                enquiryOne = oneData.one;
                break;

            default :
                // nothing to do

        }

        // Each level block prints only if the reply version reaches it and its data was filled in
        // by the switch above.
        if ((enquiry.version >= 1) && enquiryOne != null) {
            buffer.append(" serial number        ").append(enquiryOne.hardwareserial.s).append("\n");
            buffer.append(" mode                 ").append(describeModuleMode(enquiryOne.flags)).append("\n");
            buffer.append(" version              ").append(enquiryOne.releasemajor.value).append(".");
            buffer.append(enquiryOne.releaseminor.value).append(".").append(enquiryOne.releasepatch.value).append("\n");
            buffer.append(" speed index          ").append(enquiryOne.speedindex.value).append("\n");
            buffer.append(" rec. queue           ").append(enquiryOne.recommendedminq.value).append("..");
            buffer.append(enquiryOne.recommendedmaxq.value).append("\n");
            buffer.append(formatFlags(" level one flags     ", enquiryOne.flags, M_EnquiryDataOne.class));

            // Rebuilds the 64-bit check-in time in seconds by shifting the high word left 32 bits
            // and ORing in the low word: high 1 and low 2 give 0x100000002. It is multiplied by
            // 1000 for Date, which takes milliseconds.
            final long checkInTime =
                    (enquiryOne.checkintimehigh.value << COUNT_16 << COUNT_16) |
                            enquiryOne.checkintimelow.value;

            buffer.append(" version string       ").append(enquiryOne.softwaredetails.s).append("\n");
            // Both halves are printed as padded hex with no separator, so high 1 and low 2 print
            // as 0000000100000002.
            buffer.append(" checked in           ").append(toPaddedHex(enquiryOne.checkintimehigh.value));
            buffer.append(toPaddedHex(enquiryOne.checkintimelow.value)).append(" ");
            buffer.append(new Date(checkInTime * MILLIS_PER_SECOND)).append("\n");
        }

        if ((enquiry.version >= 2) && enquiryTwo != null) {
            buffer.append(formatFlags(" level two flags     ", enquiryTwo.flags, M_EnquiryDataTwo.class));
            buffer.append(" max. write size      ").append(enquiryTwo.maxwrite.value).append("\n");
        }

        if ((enquiry.version >= 3) && enquiryThree != null) {
            buffer.append(formatFlags(" level three flags   ", enquiryThree.flags, M_EnquiryDataThree.class));
        }

        if ((enquiry.version >= ENUM_FOUR) && enquiryFour != null) {
            buffer.append(formatFlags(" level four flags    ", enquiryFour.flags, M_EnquiryDataFour.class));
        }

        if ((enquiry.version >=  ENUM_FIVE) && enquiryFive != null) {
            buffer.append(" module type code     ").append(enquiryFive.moduletype).append("\n");
            buffer.append(" product name         ").append(enquiryFive.productname.s).append("\n");
            buffer.append(" device name          ").append(enquiryFive.devicename.s).append("\n");
        }

        // Called even when the reply is below level six; the method checks the version itself
        // before touching enquirySix.
        appendEnquirySixDetails(buffer, enquiry, enquirySix);

        return buffer.toString();
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    public static void appendEnquirySixDetails(final StringBuilder buffer, final M_Cmd_Reply_NewEnquiry enquiry, final M_EnquiryDataSix enquirySix) {
        // Each inner block is guarded by the EnquirySix sub-version v, so newer fields print only
        // when the module reports them; v of 7 or more also adds a note after all known fields.
        if (enquiry.version >= 6) {
            buffer.append(" EnquirySix version   ").append(enquirySix.v).append("\n");

            final M_Word[] grps = enquirySix.supportedgroups.v;

            buffer.append(" impath kx groups    ");
            // Lists every supported key-exchange group by name, each after a single space, on one
            // line.
            for (int i = 0; i < grps.length; ++i) {
                buffer.append(' ').append(M_ImpathKXGroup.toString(grps[i].value));
            }
            buffer.append("\n");

            if (enquirySix.v >= 1) {
                buffer.append(" feature ctrl flags   ").append(NFUtils.flagsToString(enquirySix.features.ctrl, M_FeatureInfo.class, "ctrl_")).append("\n");
                buffer.append(" features enabled     ").append(NFUtils.flagsToString(enquirySix.features.features, M_FeatureInfo.class, "features_")).append("\n");
            }

            if (enquirySix.v >= 2) {
                buffer.append(" version serial       ");
                // A version serial of zero prints as "(unavailable)" instead of the number.
                if (enquirySix.vsn.value != 0) {
                    buffer.append(enquirySix.vsn.value);
                } else {
                    buffer.append("(unavailable)");
                }
                buffer.append("\n");
            }

            if (((enquirySix.v >= 3)) && 0 != (enquirySix.flags & 0x1L)) {  // connection info valid
                buffer.append(" connection status    ");
                buffer.append(NFUtils.errorString(enquirySix.rmdata.stinfo.st, enquirySix.rmdata.stinfo.einfo));
                buffer.append("\n");
                buffer.append(" connection info      ");
                buffer.append(NFUtils.RemoteModuleToString(enquirySix.rmdata.rm, 0)).append("\n");
            }

            if (enquirySix.v >= 4) {
                // From sub-version 4 on, the port and client-count lines are skipped when their
                // value is zero, and the hash line needs flag bit 0x10000 and a non-null value.
                if (enquirySix.impathport.value != 0) {
                    buffer.append(" remote server port   ").append(enquirySix.impathport.value).append("\n");
                }

                if (enquirySix.maxnumclients.value != 0) {
                    buffer.append(" max exported modules ").append(enquirySix.maxnumclients.value).append("\n");
                }

                if ((0 != (enquirySix.flags & 0x10000L)) && enquirySix.kneti != null) { // kneti hash valid
                    buffer.append(" kneti hash           ");
                    buffer.append(HexFunctions.byte2hex(enquirySix.kneti.value)).append("\n");
                }
            }

            if (enquirySix.v >= 5) {
                buffer.append(" rec. LongJobs queue  ").append(enquirySix.reclongqueue.value).append("\n");
                buffer.append(" SEE machine type     ");
                buffer.append(M_SEEMachineType.toString(enquirySix.seemachtype)).append("\n");

            }

            if (enquirySix.v >= 6) {
                buffer.append(" supported KML types  ");
                buffer.append(NFUtils.vectorEnumToString(enquirySix.kmltypes.v, M_KMLType.class)).append("\n");

                // The group in use prints only when its value is above zero.
                if (enquirySix.usedkxgroup.value > 0) {
                    buffer.append(" using impath kx grp  ");
                    buffer.append(M_ImpathKXGroup.toString(enquirySix.usedkxgroup.value)).append("\n");
                }
            }

            if (enquirySix.v >= 7) {
                buffer.append("<This version ").append(enquirySix.v).append(" not fully understood>").append("\n");
            }
        }
    }

    /**
     * Left-pads with zeros to at least 8 hex digits and never truncates: 0xabc becomes "00000abc",
     * while a value needing more than 8 digits keeps them all.
     */
    private static String toPaddedHex(final long value) {
        final StringBuilder result = new StringBuilder(Long.toHexString(value));
        while (result.length() < HEX_DIGITS_PER_LONG) {
            result.insert(0, "0");
        }
        return result.toString();
    }

    /**
     * Keeps only bits 4, 8, 16 and 32 and names the combination: flags 0x18 give 16|8,
     * "pre-initialisation", and bits outside the mask are ignored. A combination not listed, such
     * as 4|8, gives "unknown!".
     */
    private static String describeModuleMode(final long flags) {
        String result;

        switch ((int) (flags & (FLAG_BIT_32 | FLAG_BIT_16 | FLAG_BIT_8 | FLAG_BIT_4))) {
            case MODE_OPERATIONAL :
                result = "operational";
                break;

            case FLAG_BIT_4 :
                result = "maintenance";
                break;

            case FLAG_BIT_8 :
                result = "initialisation";
                break;

            case (FLAG_BIT_16 | FLAG_BIT_4) :
                result = "pre-maintenance";
                break;

            case (FLAG_BIT_16 | FLAG_BIT_8) :
                result = "pre-initialisation";
                break;

            case FLAG_BIT_32 :
                result = "uninitialised";
                break;

            default :
                result = "unknown!";
        }

        return result;
    }

    private static String describeEnquiryVersion(final long enquiryVersion) {
        // The level name comes from converting the reply version through the M_EnqVer enum.
        return " enquiry reply level  " + NFUtils.convertEnumValue(enquiryVersion, M_EnqVer.class) + "\n";
    }

    /**
     * Flag bit names are looked up on the given marshall class through NFUtils.flagsToString with
     * the prefix "flags_"; the label is followed by one extra space.
     */
    private static String formatFlags(final String label, final long flags, final Class<?> forClass) {
        final StringBuilder output = new StringBuilder();
        output.append(label).append(' ').append(NFUtils.flagsToString(flags, forClass, "flags_")).append("\n");
        return output.toString();
    }

    /**
     * Retrieves the state of the Security World as reported by the SDK.
     *
     * @return 0 (operational), 1 (maintenance), 2 (initialised) or -1 for an unrecognised mode
     * @throws NfastException
     */
    private static int getSecurityWorldState() throws NfastException {
        // Sends enquiry command 53 for module 1 at request level 1 and reads the mode bits from
        // the level-one flags. Pre-maintenance folds into MODE_MAINTENANCE and pre-initialisation
        // into MODE_INITIALISED. Callers depend on this folding: isInitialised and getStateCode.
        final NFConnection connection = openDefaultConnection();
        try {
            final M_Cmd_Args_NewEnquiry args = new M_Cmd_Args_NewEnquiry();
            args.module  = new M_ModuleID(UNIT_SIZE);
            args.flags   = 0L;
            args.version = new M_Word(1L);
            final M_Command   command   = new M_Command();
            command.cmd  = 53L;
            command.args = args;

            final M_Reply reply = sendCommand(connection, command);

            if (reply.status != 0) {
                throw new NfastException("" + NFUtils.errorString(reply.status, reply.errorinfo));
            }

            final M_Cmd_Reply_NewEnquiry res = (M_Cmd_Reply_NewEnquiry) reply.reply;

            // A reply below level 1 has no level-one flags to read, so it is rejected before the
            // cast below.
            if (res.version < 1) {
                throw new NfastException(ResourceBundleWrapper.LOGGING.getString("NFU_ERROR_DURING_NEWENQUIRY", "res.version < 1 (" + res.version + ")"));
            }

            switch ((int) (((M_EnqVer_Data_One) res.data).one.flags & (FLAG_BIT_32 | FLAG_BIT_16 | FLAG_BIT_8 | FLAG_BIT_4))) {
                case MODE_OPERATIONAL :
                    return MODE_OPERATIONAL;

                case FLAG_BIT_4 :
                    return MODE_MAINTENANCE;

                case FLAG_BIT_8 :
                    return MODE_INITIALISED;

                case (FLAG_BIT_16 | FLAG_BIT_4) :
                    // Pre-maintenance
                    return MODE_MAINTENANCE;

                case (FLAG_BIT_16 | FLAG_BIT_8) :
                    // Pre-initialisation
                    return MODE_INITIALISED;

                case FLAG_BIT_32 :
                    return MODE_OPERATIONAL;
                default :
                    return -1;

            }
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * Opens its own connection, refreshes the world without a callback, and returns the hknso
     * bytes from the world data as the SDK gives them.
     */
    private static synchronized byte[] fetchHknso() throws NfastException {
        final NFConnection connection = openDefaultConnection();
        try {
            final SecurityWorld securityWorld = new SecurityWorld(connection, null);
            securityWorld.update();
            return securityWorld.getData().hknso.value;
        } catch (final NFException nfe) {
            throw new NfastException(nfe);
        } finally {
            try {
                connection.close(true /* now */);
            } catch (final HaveOutstandingRequests e) { }
        }
    }

    /**
     * A fetched value of all zero bytes, or a null one, is returned without being cached, so the
     * next call asks the module again; only a value with a non-zero byte is stored in cachedHknso
     * and reused.
     */
    public static synchronized byte[] getHknso() throws NfastException {
        if (cachedHknso == null) {
            final byte[] hknso = fetchHknso();
            if (isAllZero(hknso)) {
                return hknso;
            }
            cachedHknso = hknso;
        }
        return cachedHknso;
    }

    public static String getSecurityWorldId() {
        try {
            // The hknso bytes are rendered as spaced hex by encodeHex; any failure falls back to a
            // localized "unknown" text after a warning is logged.
            return encodeHex(getHknso());
        } catch (final Throwable be) {  // Catch Errors and Exceptions being thrown by NCipher
            LOGGER.warning("NFU_ERROR_SW_ID", be);
            return ResourceBundleWrapper.LOGGING.getString("NFU_SW_ID_UNKNOWN");
        }
    }

    /**
     * Thin delegate to HexUtils.toSpacedHex so the id format is set in one place.
     */
    public static String encodeHex(final byte[] data) {
        return HexUtils.toSpacedHex(data);
    }

    /**
     * Returns null, not an empty array, when the world file does not exist, so callers must test
     * for null.
     */
    public static synchronized byte[] readWorldFile() throws IOException {
        final File file = new File(WORLD_DIR);

        if (file.exists()) {
            return FileUtils2.readBytes(file);
        } else {
            return null;
        }
    }

    /**
     * The current world file is copied to a temp file before the overwrite, so if the write throws
     * an IOException or RuntimeException the old contents can be copied back and the exception
     * rethrown. The temp copy is deleted on every path.
     */
    public static synchronized void writeWorldFile(final byte[] worldData) throws IOException {
        final File worldFile = new File(WORLD_DIR);
        final File worldTemp = FileUtils2.createTempFile("world", ".tmp");

        FileUtils2.copyFile(worldFile, worldTemp);

        try {
            FileUtils2.writeBytes(worldFile, worldData, false);
        } catch (IOException | RuntimeException ioe) {
            FileUtils2.copyFile(worldTemp, worldFile);
            throw ioe;
        } finally {
            worldTemp.delete();
        }
    }

    /**
     * Zips the kmdata directory under NFAST_HOME, with entry names starting at "kmdata". finish
     * writes the zip trailer but does not close the caller's stream, so the caller still owns it
     * and must close it.
     */
    public static void exportKmData(final OutputStream cannotClose) throws IOException {
        final ZipOutputStream zipOutputStream = new ZipOutputStream(cannotClose);
        FileUtils2.addEntry(
                zipOutputStream,
                NFAST_HOME,
                KMDATA_DIR_NAME);
        zipOutputStream.finish();
    }

    /**
     * Writes the flag into the preferences node of ConfigurationManager; if syncStore fails, the
     * failure is only logged, and the caller gets no sign that the value may not have been stored.
     */
    public static void markInitialised(final boolean initialished) {
        final PreferencesWrapper preferences = new PreferencesWrapper(ConfigurationManager.class);
        preferences.putBoolean(SW_INITIALIZED_KEY, initialished);
        try {
            preferences.syncStore();
        } catch (final BackingStoreException e) {
            LOGGER.warning("SYSTEM_UTIL_COULD_NOT_MARK_HSM_INITED", e);
        }
    }

    /**
     * Attempts to detect the actual availability of the HSM. The nCipher provider
     * may be installed even though the hardware is not usable.
     *
     * @return True if the module can be reached and is usable, else false
     */
    public static boolean isHardwareReady() {
        // The provider check runs first, so no HSM connection is attempted when the provider is
        // absent; an NfastException from the usability check is printed and the result stays
        // false.
        boolean result = false;
        if (isNCipherProviderInstalled()) {
            try {
                result = isModuleUsable();
            } catch (final NfastException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Null and empty arrays both count as all zero, because allZero starts true and only a
     * non-zero byte clears it.
     */
    private static boolean isAllZero(final byte[] bytes) {
        boolean allZero = true;
        if (bytes != null) {
            for (final byte b : bytes) {
                if (b != 0) {
                    allZero = false;
                    break;
                }
            }
        }
        return allZero;
    }

    /**
     * Maps the state to one letter, O, M or I; both the -1 state and any NfastException give
     * "n/a", so callers never see an exception.
     */
    public static String getStateCode() {
        try {
            switch (getSecurityWorldState()) {
                case MODE_OPERATIONAL:
                    return "O";
                case MODE_MAINTENANCE:
                    return "M";
                case MODE_INITIALISED:
                    return "I";
                default:
                    return "n/a";
            }
        } catch (final NfastException e) {
            return "n/a";
        }
    }

    /**
     * Asks the provider's firmware autodetection about the "KeyFactory.EC" service; no connection
     * is opened here.
     */
    public static boolean isEcKeyFactorySupported() {
        // Checks whether the installed firmware fully supports EC key factories
        return FirmwareAutodetect.isFullySupported("KeyFactory.EC");
    }
}
