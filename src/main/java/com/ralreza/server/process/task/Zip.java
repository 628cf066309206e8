/*
 * Rewrites a zip archive carried in the message body or in a single SwA MIME part by running each
 * entry through a configured task list group, optionally replacing entries with the processed
 * output. Before that pass it can decrypt a packaged archive (metadata file, wrapped content key
 * and encrypted payload) into the plain payload zip, and after it can wrap the rebuilt zip into
 * such a package. execute picks a ZipSource, then processZip drives decrypt, the entry loop and
 * encrypt in that order. Each stage reopens the source and replaces its content, so the next stage
 * reads the previous stage's output. Archives above LARGE_SIZE are built in a DocumentWrapper file
 * instead of memory.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestHandlerType;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.MimeBodyPartEditor;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.DocumentWrapper;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ZipReader;
import com.ralreza.server.process.ZipWriter;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.KeyResolver;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SoapEncryptor;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.MessagingException;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Task to process a zip of documents.
 */
@TaskLink(url = Zip.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public final class Zip extends AbstractTask {
    /**
     * Logging config installed while nested task lists run for entries, unless debug is on; the
     * static block enables it and sets it to the WARNING level.
     */
    private static final PolicyLogConfig WARNING_LOG_CONFIG = new PolicyLogConfig();
    /**
     * Default cap on archive entries, counting directories and a skipped metadata entry.
     */
    private static final int DEFAULT_MAX_ZIP_ENTRIES = 10;

    /**
     * Size threshold. Archives above it are written to a DocumentWrapper file, entries reaching it
     * are handed to the nested task list as a wrapper instead of a byte array, and it caps the
     * metadata read.
     */
    private static final long LARGE_SIZE = IdpManager.LARGE_DOCUMENT_SIZE;
    /**
     * Upper bound for reading the wrapped key entry: 8 kilobytes, passed as the copy limit.
     */
    private static final long MAX_ENCRYPTED_KEY = BinaryDataUnit.KILOBYTES.toBytes(8L);

    /**
     * Namespaces and child element names read from the metadata root: the FATCA pair for the
     * default package type, the CTS pair for the CBC types. The sender value becomes the base name
     * and the receiver value the key base name.
     */
    private static final String NS_FATCA_METADATA = "urn:fatca:idessenderfilemetadata";
    private static final String FATCA_SENDER_ID = "FATCAEntitySenderId";
    private static final String FATCA_RECEIVER_ID = "FATCAEntityReceiverId";
    private static final String NS_CTS_METADATA = "urn:oecd:ctssenderfilemetadata";
    private static final String CTS_SENDER = "CTSSenderCountryCd";
    private static final String CTS_RECEIVER = "CTSReceiverCountryCd";

    private static final String BINARY = "binary";

    public static final String LINK_URL = "/showTaskZip.do?taskListReferenceName=%s&index=%s";

    /**
     * Names of state attributes that, when both are non-blank, supply the base and key base names
     * directly and skip parsing the metadata XML.
     */
    private static final String ZIP_FILE_PREFIX = "ZIP_FILE_PREFIX";
    private static final String ZIP_KEY_PREFIX = "ZIP_KEY_PREFIX";

    /**
     * UTC timestamp used in encrypted package names. SimpleDateFormat is not thread-safe, so every
     * use is synchronized on this instance.
     */
    private static final SimpleDateFormat DATE_FORMAT;

    /**
     * Fixed to TASK_LIST_GROUP; referencesTaskListGroup and the nested run in processZipEntry both
     * use this type.
     */
    private final ProcessType _processType = ProcessType.TASK_LIST_GROUP;
    private String _processName = "";
    private boolean _replaceDocument;
    private boolean _encrypt;
    private String _encryptionPolicy = "";
    private boolean _decrypt;
    private String _decryptionPolicy = "";
    /**
     * Checked in processZip; an archive with more entries than this fails.
     */
    private int _maxEntries = DEFAULT_MAX_ZIP_ENTRIES;
    /**
     * Selects the older key layout: ECB mode with no IV, and a wrapped key holding only the
     * content key bytes. Otherwise CBC is used and the IV is appended to the content key before
     * wrapping.
     */
    private boolean _fatcaV1Compatible;
    private boolean _debug;

    static {
        WARNING_LOG_CONFIG.setEnabled(true);
        WARNING_LOG_CONFIG.setPolicyLogLevel(Level.WARNING.getName());
        DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS'Z'");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public ProcessType getProcessType() {
        return _processType;
    }

    public Class<? extends ManagedObject> getProcessTypeClass() {
        return _processType.getProcessTypeClass();
    }

    @DependsOn(accessor = "getProcessTypeClass")
    public String getProcessName() {
        return _processName;
    }

    public void setProcessName(String processName) {
        _processName = processName;
    }

    public boolean isReplaceDocument() {
        return _replaceDocument;
    }

    public void setReplaceDocument(boolean replaceDocument) {
        _replaceDocument = replaceDocument;
    }

    public boolean isEncrypt() {
        return _encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        _encrypt = encrypt;
    }

    /**
     * Encryption policy.
     * 
     * @return encryption policy
     */
    @DependsOn(type = EncryptionPolicy.class, methodName = "isEncrypt")
    public String getEncryptionPolicy() {
        return _encryptionPolicy;
    }

    public void setEncryptionPolicy(String encryptionPolicy) {
        _encryptionPolicy = encryptionPolicy;
    }

    public boolean isDecrypt() {
        return _decrypt;
    }

    public void setDecrypt(boolean decrypt) {
        _decrypt = decrypt;
    }

    /**
     * Decryption policy.
     * 
     * @return decryption policy
     */
    @DependsOn(type = DecryptionPolicy.class, methodName = "isDecrypt")
    public String getDecryptionPolicy() {
        return _decryptionPolicy;
    }

    public void setDecryptionPolicy(String decryptionPolicy) {
        _decryptionPolicy = decryptionPolicy;
    }

    public int getMaxEntries() {
        return _maxEntries;
    }

    public void setMaxEntries(int maxEntries) {
        _maxEntries = maxEntries;
    }

    public boolean isDebug() {
        return _debug;
    }

    public void setDebug(boolean debug) {
        _debug = debug;
    }

    @Override
    public Zip clone() {
        return (Zip) super.clone();
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> map = super.getDisplayParameterMap();
        // Policy names are shown blank when their flag is off, so a policy name left in the
        // configuration is not displayed for a disabled step.
        String encryptionPolicy;
        if (isEncrypt()) {
            encryptionPolicy = getEncryptionPolicy();
        } else {
            encryptionPolicy = "";
        }
        String decryptionPolicy;
        if (isDecrypt()) {
            decryptionPolicy = getDecryptionPolicy();
        } else {
            decryptionPolicy = "";
        }

        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
                ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
        ProcessDisplay.addProcessEntry(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_TASK_LIST_GROUP"),
                getProcessName(), getProcessType(), map);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_REPLACE_DOCUMENT"),
                LogUtils.yesNo(isReplaceDocument()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_ENCRYPT"), LogUtils.yesNo(isEncrypt()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_ENCRYPT_POLICY"), encryptionPolicy);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_DECRYPT"), LogUtils.yesNo(isDecrypt()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_DECRYPT_POLICY"), decryptionPolicy);
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_DEBUG"), LogUtils.enabledText(isDebug()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_MAX_ENTRIES"), Integer.toString(getMaxEntries()));
        return map;
    }

    /**
     * Executes a process defined in the task, and updates the funnel.
     * 
     * @param funnel DataFunnel holding the zip document
     * @param state the ProcessState to execute
     * @throws ProcessException If an error occurs during the execution of this task.
     * @throws ConstraintException If a constraint check fails.
     */
    @Override
    public void execute(DataFunnel funnel, ProcessState state) throws ProcessException, ConstraintException {
        AttachmentList list = funnel.getMimeContent();
        LicenseManager lm = LicenseManagerFactory.getLicenseManagerInstance();
        ZipSource source = null;
        RequestHandler handler = getHandler(state);

        // Each error call throws, so the first failing check ends execute; the license check runs
        // before the empty-body check.
        if (!lm.supportsFeature(Feature.ZIP)) {
            error("TASK_ZIP_NOT_LICENSED");
        } else if (funnel.isEmpty()) {
            error("TASK_ZIP_EMPTY_DOCUMENT");
        }

        // A missing filter counts as SIMPLE, where the funnel body itself is the archive.
        RequestHandlerType type = handler == null ? RequestHandlerType.SIMPLE : handler.getType();
        // An SwA message must carry exactly one attachment, which is taken as the archive; zero or
        // several parts fail.
        if (type == RequestHandlerType.SWA) {
            if ((list == null) || (list.size() < 1)) {
                error("TASK_ZIP_NOT_FOUND");
            } else if (list.size() > 1) {
                error("TASK_ZIP_MULTIPLE_PARTS");
            }

            source = new MimePartSource((MimePart) list.getParts().get(0));
        } else if (type == RequestHandlerType.SIMPLE) {
            source = new DataFunnelSource(funnel, state);
        } else {
            // Any other filter type is rejected. Because error throws, source is never null when
            // processZip runs.
            error("TASK_ZIP_WRONG_FILTER");
        }

        processZip(state, source);
    }

    /**
     * Uses the request filter for requests, or when no direction is set, and the response filter
     * otherwise; processZipEntry makes the same choice for the nested state.
     */
    private static RequestHandler getHandler(ProcessState state) {
        RequestHandler handler;
        if (state.isRequestOrNone()) {
            handler = state.getRequestFilter();
        } else {
            handler = state.getResponseFilter();
        }
        return handler;
    }

    /**
     * Order matters here. Decryption must replace the source content before the archive is opened
     * for the entry loop, and encryption runs after setDocument has stored the rebuilt zip,
     * because each step reads the source through a new openStream.
     */
    private void processZip(ProcessState state, ZipSource source) throws ProcessException, ConstraintException {
        ZipPackage pkg = null;

        // When decrypting, pkg comes from decrypt, which also validates the package. When only
        // encrypting, the metadata is read here so its entry can be left out of the loop and
        // re-added by encrypt.
        if (isDecrypt()) {
            pkg = decrypt(state, source, getDecryptionPolicy());
        } else if (isEncrypt()) {
            pkg = getMetadata(state, source);
        }

        InputStream inStream = source.openStream();
        ZipReader zis = new ZipReader(inStream);
        ZipEntry entry;
        int max = getMaxEntries();
        // Read after any decryption, so this is the size of the plain payload zip.
        long size = source.getSize();
        boolean big = size > LARGE_SIZE;
        boolean replace = isReplaceDocument();
        ByteArrayOutputStream baos = null;
        ZipWriter zos = null;
        DocumentWrapper wrapper = null;
        int entries = 0;

        try {
            // A new archive is built only when an option can change it. Otherwise entries are just
            // run through the task list, and the source is left as it was because setDocument is
            // never reached.
            if (replace || isEncrypt() || isDecrypt()) {
                OutputStream os;
                if (big) {
                    wrapper = new DocumentWrapper(size);
                    os = new FileOutputStream(wrapper.getDocumentFile());
                } else {
                    baos = new ByteArrayOutputStream();
                    os = baos;
                }

                zos = new ZipWriter(os);
            }

            // on decryption the metadata entry is written first
            if ((pkg != null) && isDecrypt()) {
                // zos is non-null here because isDecrypt forces its creation above.
                zos.putNextEntry(new ZipEntry(pkg.getEntryName()));
                zos.setMethod(ZipEntry.DEFLATED);
                zos.write(pkg.getBytes());
                zos.closeEntry();
            }

            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Every entry counts, including directories and a skipped metadata entry. With the
                // default maximum of 10, the eleventh entry fails.
                entries++;
                if (entries > max) {
                    error("TASK_ZIP_TOO_MANY_ENTRIES");
                }

                // the metadata file is skipped when encrypting
                if (!isEncrypt() || entry.isDirectory() || !isMetadataFile(name)) {
                    // Directories get an empty entry in the new archive. Files get theirs from
                    // processZipEntry, which adds the entry header before or after the task list
                    // run depending on replace.
                    if ((zos != null) && entry.isDirectory()) {
                        zos.putNextEntry(new ZipEntry(name));
                        zos.setMethod(ZipEntry.DEFLATED);
                    }

                    if (!entry.isDirectory()) {
                        processZipEntry(name, zis, zos, replace, state);
                    }

                    // Closes the entry opened in either branch; with no writer nothing is
                    // recorded.
                    if (zos != null) {
                        zos.closeEntry();
                    }
                }
            }

            // An archive with no entries at all fails.
            if (entries == 0) {
                error("TASK_ZIP_NO_ENTRIES");
            }

            // The archive is finished and closed before setDocument swaps it into the source. The
            // second close in the finally block ignores its IOException.
            if (zos != null) {
                zos.finishArchive();
                zos.closeArchive();
                setDocument(source, big, baos, wrapper);
            }
        } catch (ConstraintException | ProcessException ex) {
            cleanup(wrapper);
            throw ex;
        } catch (Throwable ex) {
            cleanup(wrapper);
            throw new ProcessException(ex);
        } finally {
            try {
                zis.closeArchive();
            } catch (IOException e) {
                // ignore
            }

            if (zos != null) {
                try {
                    zos.closeArchive();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // pkg was set earlier in this method, either by decrypt or by getMetadata.
        if (isEncrypt()) {
            // wrap the resulting document into an encrypted package
            encrypt(source, pkg, getEncryptionPolicy(), state);
        }
    }

    /**
     * Stores the new archive in the source: big selects the file-backed wrapper, otherwise the
     * in-memory bytes. Every caller creates only the matching holder from the same flag, so the
     * other argument is null.
     */
    private static void setDocument(ZipSource source, boolean big, ByteArrayOutputStream baos,
            DocumentWrapper wrapper)
            throws ProcessException {
        if (big) {
            wrapper.syncDocument();
            wrapper.setBodyResource(wrapper.getDocumentResource());
            source.setExportedContent(wrapper);
        } else {
            source.setContent(baos.toByteArray());
        }
    }

    /**
     * Resets a wrapper created for a large output when a step fails; wrapper is null for in-memory
     * outputs.
     */
    private static void cleanup(DocumentWrapper wrapper) {
        if (wrapper != null) {
            wrapper.reset();
        }
    }

    /**
     * Runs one entry through the configured task list group in a fresh ProcessState. When zos is
     * given it also writes the entry there: the original bytes before processing when replace is
     * off, or the processed output afterwards when replace is on. zis must be positioned on the
     * entry and is read to its end.
     */
    private void processZipEntry(String name, InputStream zis, OutputStream zos, boolean replace,
            ProcessState state) throws ProcessException, ConstraintException {
        ProcessState zipState = new ProcessState();
        String processName = getProcessName();
        DataFunnel localFunnel = new DataFunnel(new byte[0], null, true);
        // Reads at most LARGE_SIZE bytes into memory first, to decide how the entry is held.
        LimitedInputStream limited = new LimitedInputStream(zis, LARGE_SIZE);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        RequestHandler handler = getHandler(state);

        try {
            try (InputStream inStream = limited;
                    OutputStream outStream = byteOut) {
                StreamUtils.copy(inStream, outStream);
            }

            byte[] bytes = byteOut.toByteArray();
            // If fewer than LARGE_SIZE bytes were consumed, the whole entry fit in memory.
            // Otherwise the bytes read so far plus the rest of zis back a DocumentWrapper.
            boolean small = limited.getConsumed() < LARGE_SIZE;

            if (small) {
                localFunnel.setBytes(bytes);
            } else {
                LimitedInputStream limStream = new LimitedInputStream(zis);
                DocumentWrapper wrapper = new DocumentWrapper(bytes, limStream);
                wrapper.setUseDocument(true);
                localFunnel.setSource(wrapper);
                localFunnel.setStream(wrapper.openBodyStream());
            }

            // Without replace, the original entry is copied to the new archive before the task
            // list runs, so changes the task list makes to the content do not reach the archive.
            if ((zos != null) && !replace) {
                addZipEntry(name, zos);// add original name header
                localFunnel.setOutput(zos);
                localFunnel.writeOut();
            }

            // The nested state inherits request attributes, user, request id, process-as identity
            // and the same filter direction. The output target starts as the entry name; with
            // replace, a task list that changes it renames the entry.
            zipState.setRequestAttributes(state.getRequestAttributes());
            zipState.setAccessUser(state.getAccessUser());
            zipState.setOutputTarget(name);
            zipState.setRequestId(state.getRequestId());
            zipState.setProcessAs(state.getProcessAs());
            if (state.isRequestOrNone()) {
                zipState.setRequestFilter(handler);
            } else {
                zipState.setResponseFilter(handler);
            }

            // With no process name configured, the entry is only copied.
            if (!StringUtils.isEmpty(processName)) {
                PolicyLogConfig oldConfig = TypedLogger.getPolicyConfig();
                if (isDebug() && SYSTEM_LOG.isFineEnabled()) {
                    SYSTEM_LOG.fine("TASK_ZIP_PROCESSING",
                            new Object[] { name, RequestProcessor.getBodyText(localFunnel, zipState) });
                }

                // Unless debugging, nested logging is lowered to warnings. The previous policy
                // config is restored in finally even if the task list fails.
                try {
                    if (!isDebug()) {
                        TypedLogger.setPolicyConfig(WARNING_LOG_CONFIG);
                    }

                    DocIdentificationManager.runTaskList(processName, getProcessType(), localFunnel, zipState,
                            DebugProcessContext.ZIP);
                    // Attributes set by the nested run are copied back to the outer state, so
                    // later entries and tasks see them.
                    state.setRequestAttributes(zipState.getRequestAttributes());
                } finally {
                    TypedLogger.setPolicyConfig(oldConfig);
                }

                if (isDebug() && SYSTEM_LOG.isFineEnabled() && replace) {
                    SYSTEM_LOG.fine("TASK_ZIP_UPDATING",
                            new Object[] { name, RequestProcessor.getBodyText(localFunnel, zipState) });
                }
            }

            // The processed output is written under the output target left by the nested run.
            if ((zos != null) && replace) {
                addZipEntry(zipState.getOutputTarget(), zos);

                localFunnel.setOutput(zos);
                localFunnel.writeOut();
            }
        } catch (IOException | DataFunnelExportException ex) {
            throw new ProcessException(ex);
        } finally {
            // The per-entry funnel content is released on every path.
            localFunnel.clearContent();
        }
    }

    /**
     * Only a ZipWriter gets an entry header; any other stream, such as the buffer from
     * processMetadata, receives the bytes as they are.
     */
    private static void addZipEntry(String name, OutputStream out) throws IOException {
        if (out instanceof ZipWriter) {
            ZipWriter zos = (ZipWriter) out;
            zos.putNextEntry(new ZipEntry(name));
            zos.setMethod(ZipEntry.DEFLATED);
        }
    }

    /**
     * Package kinds that decide the suffix buildName inserts: _CBC, _CBCStatus, or none for FATCA
     * and custom names.
     */
    private enum PackageType {
        TYPE_FATCA,
        TYPE_CBC,
        TYPE_CBC_STATUS,
        TYPE_CUSTOM;
    }

    /**
     * Decrypts a packaged archive in place and returns its ZipPackage. getMetadata validates the
     * metadata entry, getEncryptedKey checks the layout and reads the wrapped key, and getCipher
     * unwraps it. Every entry that is not a directory, key or metadata file is then decrypted into
     * the new content. The source ends up holding the plain payload zip, named through
     * Content-Disposition after the payload zip name.
     */
    private ZipPackage decrypt(ProcessState state,
            ZipSource source, String decryptionPolicy) throws ProcessException, ConstraintException {
        ZipPackage pkg = getMetadata(state, source);
        String name = pkg.getPayloadZipName();
        byte[] encryptedKey = getEncryptedKey(source, pkg);
        Cipher cipher = getCipher(decryptionPolicy, encryptedKey);
        InputStream inStream = source.openStream();
        ZipReader zis = new ZipReader(inStream);
        ZipEntry entry;
        long size = source.getSize();
        boolean big = size > LARGE_SIZE;
        OutputStream os = null;
        ByteArrayOutputStream baos = null;
        DocumentWrapper wrapper = null;

        try {
            if (big) {
                wrapper = new DocumentWrapper(size);
                os = new FileOutputStream(wrapper.getDocumentFile());
            } else {
                baos = new ByteArrayOutputStream();
                os = baos;
            }

            while ((entry = zis.getNextEntry()) != null) {
                String image = entry.getName();
                // getEncryptedKey has already required exactly one payload entry, so only that
                // entry passes this filter.
                if (entry.isDirectory() || isEncryptedKeyFile(image)
                        || isMetadataFile(image)) {
                    continue;
                }

                try (InputStream decryptedStream = new CipherInputStream(zis, cipher);
                        OutputStream outStream = os) {
                    StreamUtils.copy(decryptedStream, outStream);
                }
            }

            // os is closed before setDocument so all decrypted bytes are in the file or buffer.
            os.close();
            setDocument(source, big, baos, wrapper);

            if (!StringUtils.isEmpty(name)) {
                setContentDisposition(source, name);
            }
        } catch (ProcessException ex) {
            cleanup(wrapper);
            throw ex;
        } catch (Throwable ex) {
            cleanup(wrapper);
            throw new ProcessException(ex);
        } finally {
            try {
                zis.closeArchive();
            } catch (IOException e) {
                // ignore
            }

            if (os != null) {
                try {
                    os.close(); // could be redundant
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return pkg;
    }

    /**
     * Builds the content cipher from a decryption policy. The policy's key wrapping algorithm
     * selects either the policy's symmetric key or the private key of its key pair, and that key
     * unwraps encryptedKey. The unwrapped bytes hold the content key followed, outside V1 mode, by
     * an IV one cipher block long.
     */
    private Cipher getCipher(String policy, byte[] encryptedKey) throws ProcessException {
        DecryptionPolicy dp = SecurityPolicyManager.getInstance().getDecryptionPolicy(policy);
        ConvertXmlNode.checkPolicyNull(dp, policy);

        // Policies that allow any algorithm are rejected, since the algorithms are read from the
        // policy below.
        checkAllowAny(dp.isAllowAnyKeyWrappingAlgorithm());
        checkAllowAny(dp.isAllowAnyAlgorithm());
        String algorithm = dp.getKeyWrappingAlgorithm();
        String skey = dp.getSymmetricKey();
        String encAlgorithm = dp.getAlgorithm();
        int keySize = ConvertXmlNode.getKeySize(encAlgorithm, false);
        String transformation = getJceEncryptionAlgorithm(encAlgorithm);
        String jceAlgorithm = KeyResolver.toJceKeyAlgorithm(encAlgorithm);
        Key key;

        if (KeyResolver.isSymmetricAlgorithm(algorithm)) {
            key = KeyResolver.createSecretKey(skey, algorithm);
        } else {
            key = ConvertXmlNode.getKeyPair(dp).getPrivateKey();
        }

        try {
            byte[] dkeyBytes = decryptKey(encryptedKey, algorithm, key);
            // keySize is in bits. For example, 256 bits gives 32 key bytes; with a 16-byte block
            // cipher in CBC mode, the unwrapped data must be 48 bytes: 32 for the key and 16 for
            // the IV.
            int keyNumBytes = (int) BinaryDataUnit.BITS.toBytes(keySize);
            byte[] keyBytes = new byte[keyNumBytes];
            Cipher aesCipher = Cipher.getInstance(transformation);
            int encNumBytes;
            if (_fatcaV1Compatible) {
                encNumBytes = 0;
            } else {
                encNumBytes = aesCipher.getBlockSize();
            }

            // A length mismatch fails with TASK_ZIP_WRONG_KEY_SIZE, giving the expected key and IV
            // lengths and the actual length.
            if (keyNumBytes + encNumBytes != dkeyBytes.length) {
                error(new Object[] { keyNumBytes, encNumBytes, dkeyBytes.length });
            }

            System.arraycopy(dkeyBytes, 0, keyBytes, 0, keyNumBytes);
            SecretKeySpec contentKey = new SecretKeySpec(keyBytes, jceAlgorithm);

            if (_fatcaV1Compatible) {
                aesCipher.init(Cipher.DECRYPT_MODE, contentKey);
            } else {
                byte[] kiv = new byte[encNumBytes];
                System.arraycopy(dkeyBytes, keyNumBytes, kiv, 0, encNumBytes);
                IvParameterSpec ps = new IvParameterSpec(kiv);
                aesCipher.init(Cipher.DECRYPT_MODE, contentKey, ps);
            }

            return aesCipher;
        } catch (GeneralSecurityException ex) {
            throw new ProcessException(ex);
        }
    }

    /**
     * Unwraps the content key with the policy's key wrapping algorithm. RSA-OAEP gets explicit
     * OAEP parameters, the same ones encryptKey uses.
     */
    private static byte[] decryptKey(byte[] encryptedKey, String policyAlgorithm, Key key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher encCipher = Cipher.getInstance(ConvertXmlNode.getJceKeyWrappingAlgorithm(policyAlgorithm));

        if ("RSA-OAEP".equals(policyAlgorithm)) {
            encCipher.init(Cipher.DECRYPT_MODE, key, ConvertXmlNode.oaepParameters());
        } else {
            encCipher.init(Cipher.DECRYPT_MODE, key);
        }

        return encCipher.doFinal(encryptedKey);
    }

    /**
     * Scans the package once to check its layout and read the wrapped key. Key entries must match
     * the expected key name, ignoring case, when one is set, and a second matching key fails.
     * Every other file must be metadata or match the payload name. After the scan, a key, exactly
     * one payload and exactly one metadata entry are required, checked in that order.
     */
    private static byte[] getEncryptedKey(ZipSource source, ZipPackage pkg) throws ProcessException {
        String docName = pkg.getPayloadName();
        String keyName = pkg.getKeyName();
        InputStream inStream = source.openStream();
        ZipReader zis = new ZipReader(inStream);
        ZipEntry entry;
        byte[] encryptedKey = null;
        int docs = 0;
        int meta = 0;
        int keys = 0;

        try {
            while ((entry = zis.getNextEntry()) != null) {
                String image = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }

                // Key names are tested before metadata names, so an entry matching both counts as
                // a key.
                if (isEncryptedKeyFile(image)) {
                    keys++;
                    if (StringUtils.isEmpty(keyName) || keyName.equalsIgnoreCase(image)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        if (encryptedKey != null) {
                            error("TASK_ZIP_MULTIPLE_KEYS");
                        }

                        try (InputStream keyStream = zis;
                                OutputStream outStream = baos) {
                            StreamUtils.copy(keyStream, outStream, MAX_ENCRYPTED_KEY);
                        }

                        encryptedKey = baos.toByteArray();
                    }
                } else if (isMetadataFile(image)) {
                    // the metadata has already been validated
                    meta++;
                } else if (StringUtils.isEmpty(docName) || docName.equalsIgnoreCase(image)) {
                    docs++;
                } else {
                    error("TASK_ZIP_BAD_ENCRYPTED_DOCUMENT");
                }
            }
        } catch (IOException ex) {
            throw new ProcessException(ex);
        } finally {
            try {
                zis.closeArchive();
            } catch (IOException e) {
                // ignore
            }
        }

        if (keys < 1) {
            error("TASK_ZIP_ENCRYPTED_KEY_NOT_FOUND");
        } else if (encryptedKey == null) {
            error("TASK_ZIP_BAD_ENCRYPTED_KEY");
        } else if (docs < 1) {
            error("TASK_ZIP_ENCRYPTED_DOCUMENT_NOT_FOUND");
        } else if (docs > 1) {
            error("TASK_ZIP_MULTIPLE_DOCUMENTS");
        } else if (meta < 1) {
            error("TASK_ZIP_METADATA_NOT_FOUND");
        } else if (meta > 1) {
            error("TASK_ZIP_MULTIPLE_METADATA");
        }

        return encryptedKey;
    }

    /**
     * Case-insensitive match on _key or -key anywhere in the name; for example, YY_CBC_Key and
     * abc-key.bin both match.
     */
    private static boolean isEncryptedKeyFile(String imageName) {
        String lowerName = imageName.toLowerCase();
        return lowerName.contains("_key") || lowerName.contains("-key");
    }

    /**
     * Finds the single non-directory metadata entry and reads at most LARGE_SIZE bytes of it. It
     * runs those bytes through processMetadata and builds the ZipPackage from the result. A second
     * metadata entry, or none at all, fails, so the returned value is never null.
     */
    private ZipPackage getMetadata(ProcessState state, ZipSource source) throws ProcessException, ConstraintException {
        InputStream inStream = source.openStream();
        ZipReader zis = new ZipReader(inStream);
        ZipEntry entry;
        byte[] metadata = null;
        ZipPackage zp = null;

        try {
            while ((entry = zis.getNextEntry()) != null) {
                String image = entry.getName();
                boolean found = !entry.isDirectory() && isMetadataFile(image);

                if (found) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    if (zp != null) {
                        error("TASK_ZIP_MULTIPLE_METADATA");
                    }

                    try (InputStream metadataStream = zis;
                            OutputStream outStream = baos) {
                        StreamUtils.copy(metadataStream, outStream, LARGE_SIZE);
                    }

                    metadata = baos.toByteArray();
                    metadata = processMetadata(state, image, metadata);
                    zp = ZipPackage.fromMetadata(state, image, metadata);
                }
            }
        } catch (IOException ex) {
            throw new ProcessException(ex);
        } finally {
            try {
                zis.closeArchive();
            } catch (IOException e) {
                // ignore
            }
        }

        if (zp == null) {
            error("TASK_ZIP_METADATA_NOT_FOUND");
        }

        return zp;
    }

    /**
     * Runs the metadata through the nested task list like any entry. With replace on, the
     * processed bytes are collected in baos and returned; otherwise the input is returned
     * unchanged. The buffer is not a ZipWriter, so no zip entry header is written into it.
     */
    private byte[] processMetadata(ProcessState state, String name, byte[] metadata) throws ProcessException, ConstraintException {
        byte[] newMetadata = metadata;
        boolean replace = isReplaceDocument();
        ByteArrayInputStream bais = new ByteArrayInputStream(metadata);
        ByteArrayOutputStream baos;

        if (replace) {
            baos = new ByteArrayOutputStream();
        } else {
            baos = null;
        }

        processZipEntry(name, bais, baos, replace, state);
        if (replace) {
            newMetadata = baos.toByteArray();
        }

        return newMetadata;
    }

    private static void setContentDisposition(ZipSource source, String name) throws ProcessException {
        source.setDisposition(WebUtils.getContentDispositionValueForFilename(name));
    }

    /**
     * Case-insensitive substring test, so both XX_CBC_Metadata.xml and abc_metadata match.
     */
    private static boolean isMetadataFile(String image) {
        return image.toLowerCase().contains("_metadata");
    }

    /**
     * Describes a package built from its metadata entry. The entry name and bytes are written back
     * as the package's metadata entry, and the two base names derive the payload, key and metadata
     * names.
     */
    private static final class ZipPackage {
        private final String entryName;
        private final byte[] bytes;
        private final PackageType type;
        private String baseName;
        private String keyBaseName;

        private ZipPackage(String entryName, byte[] bytes, PackageType type,
                String baseName, String keyBaseName) {
            this.entryName = entryName;
            this.bytes = bytes;
            this.type = type;
            this.baseName = baseName;
            this.keyBaseName = keyBaseName;
        }

        public String getEntryName() {
            return entryName;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public String getPayloadZipName() {
            return buildName(baseName, "_Payload.zip");
        }

        public String getMetadataName() {
            return buildName(baseName, "_Metadata.xml");
        }

        public String getPayloadName() {
            return buildName(baseName, "_Payload");
        }

        public String getKeyName() {
            return buildName(keyBaseName, "_Key");
        }

        /**
         * Appends the type suffix, then the ending. Base XX with TYPE_CBC and _Payload gives
         * XX_CBC_Payload; base ABC with TYPE_FATCA gives ABC_Payload.
         */
        private String buildName(String base, String ending) {
            StringBuilder fn = new StringBuilder();
            fn.append(base);

            switch (type) {
            case TYPE_CBC:
                fn.append("_CBC");
                break;

            case TYPE_CBC_STATUS:
                fn.append("_CBCStatus");
                break;

            default:
                // no action
                break;
            }

            fn.append(ending);
            return fn.toString();
        }

        /**
         * Create new Zip name used when encrypting, based on current time stamp
         * and archive type.
         * 
         * @return new zip archive name
         */
        public String createDocumentName() {
            // FATCA puts the timestamp first: base ABC yields TS_ABC.zip. Other types put it last,
            // after the suffix: base XX with TYPE_CBC yields XX_CBC_TS.zip. TS is the formatted
            // UTC time.
            StringBuilder name = new StringBuilder();
            Date date = new Date();

            String sdate;
            synchronized (DATE_FORMAT) {
                sdate = DATE_FORMAT.format(date);
            }

            String base;
            String end;

            if (type == PackageType.TYPE_FATCA) {
                base = name.append(sdate).append("_").append(baseName).toString();
                end = ".zip";
            } else {
                base = baseName;
                end = name.append("_").append(sdate).append(".zip").toString();
            }

            return buildName(base, end);
        }

        /**
         * Builds and validates a package. If both prefix attributes are set in state, the type is
         * TYPE_CUSTOM and nothing is parsed. Otherwise the entry name picks CBC, CBCStatus or
         * FATCA, and the names come from the metadata XML's sender and receiver elements. The
         * entry name must then equal the derived metadata name, ignoring case; for example, sender
         * XX in a CBC package requires XX_CBC_Metadata.xml.
         */
        public static ZipPackage fromMetadata(ProcessState state, String name, byte[] bytes) throws ProcessException {
            // ZIP_FILE_PREFIX, ZIP_KEY_PREFIX
            String baseName = getStateString(state, ZIP_FILE_PREFIX);
            String keyBase = getStateString(state, ZIP_KEY_PREFIX);
            PackageType type;

            if (!StringUtils.isBlank(baseName) && !StringUtils.isBlank(keyBase)) {
                type = PackageType.TYPE_CUSTOM;
            } else {
                DocumentBuilderPool dbp = DocumentBuilderPool.getInstance();
                DocumentBuilder db = null;

                // _CBCStatus_ does not contain _CBC_, so the two tests never both match.
                if (name.contains("_CBC_")) {
                    type = PackageType.TYPE_CBC;
                } else if (name.contains("_CBCStatus_")) {
                    type = PackageType.TYPE_CBC_STATUS;
                } else {
                    type = PackageType.TYPE_FATCA;
                }

                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    // The pooled builder is released in finally whether parsing succeeds or not;
                    // any parse failure becomes a ProcessException.
                    db = dbp.acquire();
                    Document doc = db.parse(bais);
                    Element root = doc.getDocumentElement();

                    if (type == PackageType.TYPE_FATCA) {
                        baseName = getFatcaValue(root, FATCA_SENDER_ID);
                        keyBase = getFatcaValue(root, FATCA_RECEIVER_ID);
                    } else {
                        baseName = getCtsValue(root, CTS_SENDER);
                        keyBase = getCtsValue(root, CTS_RECEIVER);
                    }
                } catch (Exception ex) {
                    throw new ProcessException(ex);
                } finally {
                    if (db != null) {
                        dbp.release(db);
                    }
                }
            }

            ZipPackage pkg = new ZipPackage(name, bytes, type, baseName, keyBase);

            if (StringUtils.isBlank(baseName) || StringUtils.isBlank(keyBase)
                    || !name.equalsIgnoreCase(pkg.getMetadataName())) {
                error("TASK_ZIP_BAD_METADATA");
            }

            return pkg;
        }

        /**
         * Returns null when the attribute is absent; a present value is converted to a string
         * through Identify.
         */
        private static String getStateString(ProcessState state, String name) {
            Object object = state.getAttributeValue(name);
            String rv = null;

            if (object != null) {
                rv = Identify.convertAttributeToString(name, object);
            }

            return rv;
        }

        private static String getFatcaValue(Element root, String name) {
            return getChildText(root, NS_FATCA_METADATA, name);
        }

        private static String getCtsValue(Element root, String name) {
            return getChildText(root, NS_CTS_METADATA, name);
        }

        /**
         * Text of the first child with this namespace and name, or null when there is none. A null
         * here makes fromMetadata fail with TASK_ZIP_BAD_METADATA.
         */
        private static String getChildText(Element root, String namespace, String name) {
            Element element = XmlUtils.firstChildNamespaced(root, namespace, name);
            String rv = null;

            if (element != null) {
                rv = element.getTextContent();
            }

            return rv;
        }
    }

    /** Used internally to contain source and exported zip data. */
    private interface ZipSource {
        /**
         * Callers open a new stream for each pass over the archive (metadata, key, decryption,
         * entries, encryption). The set methods replace the content that the next openStream
         * returns.
         */
        long getSize() throws ProcessException;

        InputStream openStream() throws ProcessException;

        void setContent(byte[] bytes) throws ProcessException;

        void setDisposition(String disposition) throws ProcessException;

        void setExportedContent(DocumentWrapper wrapper) throws ProcessException;
    }

    /**
     * Archive held in a single MIME attachment. New content is stored with binary transfer
     * encoding, and Content-Disposition becomes a header of the part.
     */
    private static final class MimePartSource implements ZipSource {

        private final MimePart part;
        private final String ENCODING = BINARY;

        /**
         * Constructor.
         *
         * @param part Source MimePart
         */
        public MimePartSource(MimePart part) {
            this.part = part;
        }

        @Override
        public long getSize() {
            return part.getSize();
        }

        @Override
        public InputStream openStream() throws ProcessException {
            try {
                return part.getRawStream();
            } catch (MessagingException | IOException ex) {
                throw new ProcessException(ex);
            }
        }

        @Override
        public void setContent(byte[] bytes) throws ProcessException {
            try {
                part.setEncoding(ENCODING);
                part.setBytes(bytes);
            } catch (MessagingException | IOException ex) {
                throw new ProcessException(ex);
            }
        }

        @Override
        public void setDisposition(String disposition) throws ProcessException {
            try {
                part.setHeader("Content-Disposition", disposition);
            } catch (MessagingException ex) {
                throw new ProcessException(ex);
            }
        }

        @Override
        public void setExportedContent(DocumentWrapper wrapper) throws ProcessException {
            try {
                // Large output is loaded into the part from the wrapper's document stream, and the
                // wrapper becomes the part's handler.
                MimeBodyPartEditor editor = part.getMimePart();
                editor.setTransferEncoding(ENCODING);
                editor.loadFromStream(wrapper.openDocumentStream(), ENCODING);
                part.setHandler(wrapper);
            } catch (MessagingException | IOException ex) {
                throw new ProcessException(ex);
            }
        }
    }

    /**
     * Archive held in the funnel body. Content-Disposition goes to the state's writable headers,
     * since there is no part to carry it.
     */
    private static final class DataFunnelSource implements ZipSource {

        private final DataFunnel funnel;
        private final ProcessState state;

        /**
         * Constructor.
         *
         * @param funnel Source DataFunnel
         * @param state Source ProcessState
         */
        public DataFunnelSource(DataFunnel funnel, ProcessState state) {
            this.funnel = funnel;
            this.state = state;
        }

        @Override
        public long getSize() throws ProcessException {
            try {
                return funnel.getSize();
            } catch (DataFunnelExportException ex) {
                throw new ProcessException(ex);
            }
        }

        @Override
        public InputStream openStream() throws ProcessException {
            try {
                return funnel.getStream();
            } catch (DataFunnelExportException ex) {
                throw new ProcessException(ex);
            }
        }

        @Override
        public void setContent(byte[] bytes) {
            funnel.setBytes(bytes);
        }

        @Override
        public void setDisposition(String disposition) {
            state.getHeadersForWrite().replace("Content-Disposition", disposition);
        }

        @Override
        public void setExportedContent(DocumentWrapper wrapper) throws ProcessException {
            try {
                // Existing content is cleared before the funnel is pointed at the wrapper and its
                // body stream.
                funnel.clearContent();
                funnel.setSource(wrapper);
                funnel.setStream(wrapper.openBodyStream());
            } catch (IOException ex) {
                throw new ProcessException(ex);
            }
        }
    }

    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_ZIP");
    }

    /**
     * Returns if this process supports streaming
     *
     * @return true if process supports streaming
     */
    @Override
    public boolean supportsStreaming() {
        // No streaming: the task reopens and reads the whole source several times.
        return false;
    }

    /**
     * Does this task reference the specified task list group.
     * 
     * @param processName the name of the task list group
     * @return true if the task list group is referenced, otherwise false.
     */
    @Override
    public boolean referencesTaskListGroup(String processName) {
        return _processType == ProcessType.TASK_LIST_GROUP && processName.equals(_processName);
    }

    /**
     * Builds the JCE transformation from the policy algorithm, with ECB in V1 mode and CBC
     * otherwise, and PKCS5Padding in both cases; getCipher and getEncryptHelper share it, so both
     * sides agree on the mode.
     */
    private String getJceEncryptionAlgorithm(String encAlgorithm) {
        String jceEncAlgo = ConvertXmlNode.getJceEncryptionAlgorithm(encAlgorithm);
        String mode;
        if (_fatcaV1Compatible) {
            mode = "ECB";
        } else {
            mode = "CBC";
        }
        return ConvertXmlNode.updateAlgorithm(jceEncAlgo, mode, "PKCS5Padding");
    }

    /**
     * Wraps the current source content, the zip rebuilt by processZip without its metadata entry,
     * into a package. The entries are the wrapped key, then the metadata, then the payload, which
     * is encrypted as it is copied. The result replaces the source and is named through
     * Content-Disposition with createDocumentName.
     */
    private void encrypt(ZipSource source, ZipPackage pkg, String encryptionPolicy,
            ProcessState state) throws ProcessException {
        String docName = pkg.createDocumentName();
        EncryptionContext helper = getEncryptHelper(encryptionPolicy, state);
        InputStream inStream = source.openStream();
        long size = source.getSize();
        boolean big = size > LARGE_SIZE;
        ZipWriter zos = null;
        ByteArrayOutputStream baos = null;
        DocumentWrapper wrapper = null;

        try {
            OutputStream os;

            if (big) {
                wrapper = new DocumentWrapper(size);
                os = new FileOutputStream(wrapper.getDocumentFile());
            } else {
                baos = new ByteArrayOutputStream();
                os = baos;
            }

            zos = new ZipWriter(os);
            // Entry names come from pkg, so the key entry uses the receiver-based name and the
            // payload the sender-based name; for example, YY_CBC_Key and XX_CBC_Payload.
            zos.putNextEntry(new ZipEntry(pkg.getKeyName()));
            zos.setMethod(ZipEntry.DEFLATED);
            zos.write(helper.getEncodedKey());
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry(pkg.getEntryName()));
            zos.setMethod(ZipEntry.DEFLATED);
            zos.write(pkg.getBytes());
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry(pkg.getPayloadName()));
            zos.setMethod(ZipEntry.DEFLATED);
            // The plain zip is encrypted on the fly as it is read into the payload entry.
            inStream = new CipherInputStream(inStream, helper.getCipher());

            try (InputStream payloadStream = inStream;
                    OutputStream outStream = zos) {
                StreamUtils.copy(payloadStream, outStream);
            }

            zos.closeEntry();
            zos.finishArchive();
            zos.closeArchive();
            setDocument(source, big, baos, wrapper);

            if (!StringUtils.isEmpty(docName)) {
                setContentDisposition(source, docName);
            }
        } catch (ProcessException ex) {
            cleanup(wrapper);
            throw ex;
        } catch (Throwable ex) {
            cleanup(wrapper);
            throw new ProcessException(ex);
        } finally {
            try {
                inStream.close(); // inputstream could be the cipher
            } catch (IOException e) {
                // ignore
            }

            if (zos != null) {
                try {
                    zos.closeArchive();
                } catch (IOException e) {
                    // ignore
                }
            }

        }
    }

    /**
     * Generates a fresh content key and initializes the content cipher with it; in CBC mode JCE
     * picks a random IV at init. The key bytes, followed outside V1 mode by that IV, are wrapped
     * with the policy's symmetric key or with a public key resolved for the state. This is the
     * layout getCipher expects when unwrapping.
     */
    private EncryptionContext getEncryptHelper(String encryptionPolicy, ProcessState state)
            throws ProcessException {
        EncryptionPolicy policy =
                SecurityPolicyManager.getInstance().getEncryptionPolicy(encryptionPolicy);
        ConvertXmlNode.checkPolicyNull(policy, encryptionPolicy);
        String algorithm = policy.getKeyWrappingAlgorithm();
        String skey = policy.getSymmetricKey();
        String encAlgorithm = policy.getAlgorithm();
        String encTransformation = getJceEncryptionAlgorithm(encAlgorithm);
        Key key;

        if (KeyResolver.isSymmetricAlgorithm(algorithm)) {
            key = KeyResolver.createSecretKey(skey, algorithm);
        } else {
            key = KeyResolver.resolvePublicKey(policy, state);
        }

        try {
            Key contentKey = ConvertXmlNode.generateKey(encAlgorithm);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Cipher aesCipher = Cipher.getInstance(encTransformation);
            aesCipher.init(Cipher.ENCRYPT_MODE, contentKey);
            baos.write(contentKey.getEncoded());
            if (!_fatcaV1Compatible) {
                baos.write(aesCipher.getIV());
            }

            byte[] encryptedKey = encryptKey(baos.toByteArray(), algorithm, key);
            return new EncryptionContext(aesCipher, encryptedKey);
        } catch (GeneralSecurityException | IOException ex) {
            throw new ProcessException(ex);
        }
    }

    /**
     * Wraps the raw key with the policy's key wrapping algorithm, using a SecureRandom borrowed
     * from SoapEncryptor and returned in finally.
     */
    private static byte[] encryptKey(byte[] rawKey,
            String algorithm, Key key) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SoapEncryptor encryptor = SoapEncryptor.getInstance();
        Cipher encCipher = Cipher.getInstance(ConvertXmlNode.getJceKeyWrappingAlgorithm(algorithm));
        SecureRandom rand = null;

        try {
            rand = encryptor.borrowSecureRandom();
            if ("RSA-OAEP".equals(algorithm)) {
                encCipher.init(Cipher.ENCRYPT_MODE, key, ConvertXmlNode.oaepParameters(), rand);
            } else {
                encCipher.init(Cipher.ENCRYPT_MODE, key, rand);
            }

            return encCipher.doFinal(rawKey);
        } finally {
            encryptor.returnSecureRandom(rand);
        }
    }

    /**
     * Fails when the policy allows any algorithm; getCipher calls it for both the key wrapping
     * flag and the content algorithm flag.
     */
    private static void checkAllowAny(boolean allowAny) throws ProcessException {
        if (allowAny) {
            error("TASK_ZIP_NO_ALGORITHM");
        }
    }

    /**
     * Always throws, so an error call ends the calling method.
     */
    private static void error(String key) throws ProcessException {
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString(key));
    }

    private static void error(Object[] values) throws ProcessException {
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_ZIP_WRONG_KEY_SIZE", values));
    }

    /**
     * Pairs the initialized content cipher with the wrapped key bytes written as the key entry.
     */
    private static final class EncryptionContext {

        private final Cipher cipher;
        private final byte[] encryptedKey;

        public EncryptionContext(Cipher cipher, byte[] encryptedKey) {
            this.cipher = cipher;
            this.encryptedKey = encryptedKey;
        }

        public Cipher getCipher() {
            return cipher;
        }

        public byte[] getEncodedKey() {
            return encryptedKey;
        }
    }
}
